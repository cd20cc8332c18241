package com.milator.jonnie;

/**
 * <P>A TestEventListener gets events from a test as it performs. The
 * testBegin, testEnd and testComplete methods are intended to permit a
 * client to implement such features as displaying a progress monitor for
 * a test.</P>
 * <P>The exception event is designed to let the test pass an exception back
 * to the user if it wants to do so.</P>
 */
interface TestEventListener {

    /** Called when a test begins.
     * @param t The test that is about to run. */
    void testBegin(JonnieTest t);

    /** Called when a test ends.
     * @param t The test that ended. */
    void testEnd(JonnieTest t);

    /** Called after the test completes successfully. If the test stops
     * because it is interrupted or for any reason other than it completes
     * then this event will not fire.
     * @param t The test that completed. */
    void testComplete(JonnieTest t);

    /** Called when a test breaks because of an exception. At the same
     * time this should <b>NOT</b> cause an exception to be thrown.
     * If the test wants to relay an exception to the user, it will use
     * this method to do so.
     * @param e The exception to Report
     * @param t The test that threw the exception.
     */

    void testExceptionEvent(Exception e, JonnieTest t);

    /** Should be used to log an event from a test.
     * @param s The message to log.
     */
    void log(String s);

    /** Whether an exception was reported to this listener.
     * @return true if an exception was thrown.
     */
    boolean wasExceptionThrown();
}
