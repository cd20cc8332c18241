/*
 * Prints each test event to standard output, tagging each line with the name of the thread that
 * delivers it, and remembers whether any exception was reported. Callbacks run on the test's own
 * thread, and the synchronized blocks on this listener keep one callback's output from
 * interleaving with another's when several tests share the listener.
 */
package com.milator.jonnie;

/**
 * A simple implementation of TestEventListener that just outs information
 * to SysOut and logs the opening and ending event for the test.
 *
 */
public class TestEventListenerImpl implements TestEventListener {

    /**
     * Set by testExceptionEvent and never cleared, so once true it stays true for every later
     * test.
     */
    private boolean bException = false;

    /* (non-Javadoc)
     * @see com.milator.jonnie.TestEventListener#testBegin(com.milator.jonnie.JonnieTest)
     */
    @Override
    public void testBegin(JonnieTest t) {
        synchronized (this) {
            log("Beginning test with " + t.getClass().getName());
        }
    }

    /* (non-Javadoc)
     * @see com.milator.jonnie.TestEventListener#testComplete(com.milator.jonnie.JonnieTest)
     */
    @Override
    public void testComplete(JonnieTest t) {
        // Holding the lock across the whole loop keeps the completion line and all result lines
        // together.
        synchronized (this) {
            log("Test " + t.getClass().getName() + " completed.");
            TestResult[] trs = t.getResults();
            int i = 0;
            while(trs != null && i < trs.length) {
                // One line per result, with name, value and units separated by tabs.
                log(trs[i].getName() + "\t\t\t" 
                		+ trs[i].getValue() + "\t" + trs[i].getUnits());
                i++;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.milator.jonnie.TestEventListener#testEnd(com.milator.jonnie.JonnieTest)
     */
    @Override
    public void testEnd(JonnieTest t) {
        synchronized (this) {
            log("Ending test for " + t.getClass().getName());
        }
    }

    /* (non-Javadoc)
     * @see com.milator.jonnie.TestEventListener#testExceptionEvent(java.lang.Exception, com.milator.jonnie.JonnieTest)
     */
    @Override
    public void testExceptionEvent(Exception e, JonnieTest t) {
        // Set before the lock is taken, so it is true even while the message waits for the lock.
        bException = true;
        synchronized (this) {
            log(t.getClass().getName() + " threw Exception " + e);
        }
    }

    /* (non-Javadoc)
     * @see com.milator.jonnie.TestEventListener#wasExceptionThrown()
     */
    @Override
    public boolean wasExceptionThrown() {
        return bException;
    }

    /* (non-Javadoc)
     * @see com.milator.jonnie.TestEventListener#log(java.lang.String)
     */
    @Override
    public void log(String sMessage) {
        // Not synchronized itself, so callers that reach it directly are not serialized with the
        // callbacks.
        System.out.println("Thread [" + Thread.currentThread().getName()
            + "] " + sMessage);
    }

}
