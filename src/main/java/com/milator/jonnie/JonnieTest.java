package com.milator.jonnie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * <P>The base class for the tests used by this benchmark.</P>
 */
abstract class JonnieTest implements Cloneable
{
    private List<TestResult> lstResults = null;

    private List<TestEventListener> lstListeners = null;

    /** Properties that are used by this test.
     *  For instance where the temporary data is stored. */
    private Properties props = null;

    /** Does this test have an outstanding interrupt pending? */
    private boolean pendingInterrupt;

    /** Is this test currently running on a thread. */
    private boolean running = false;

    /** Set when an exception was reported; if true no testComplete event
     *  is posted. */
    private boolean dirtyShutdown = false;

    /** Time in Milliseconds when the test was started. Set by preRun. */
    private long lStart;

    /** Time in Milliseconds when the test completed. Set by preRun and
     *  postRun. */
    private long lEnd;




    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the clone shares props and lstListeners with this test. Only
        // the result list is replaced.
        JonnieTest rval = (JonnieTest)super.clone();
        // clean up some of the results
        rval.clearResults();

        return rval;

    }

    /** Listen for events. Events will be fired during the test
     *  execution process.
     *  @param  tel Listener to add.
     */
    public void addEventListener(TestEventListener tel)
    {
        // A null list means no listeners; reportException then prints to System.out.
        if (lstListeners == null)
            lstListeners = new ArrayList<>();

        this.lstListeners.add(tel);
    }

    public void addProperty(String sName, String sVal)
    {
        if (props == null)
        {
            props = new Properties();
        }

        props.setProperty(sName, sVal);
    }

    public void addProperties(Properties l)
    {
        if (props == null)
        {
            props = new Properties();
        }

        props.putAll(l);
    }

    public String getProperty(String sName, String sDefault)
    {
        if (props == null)
            return sDefault;

        return props.getProperty(sName, sDefault);
    }

    public String getProperty(String sName)
    {
        if (props == null)
            return null;

        return props.getProperty(sName);
    }

    public Properties getProperties()
    {
        // Created on demand, so the returned object is the live property set, and changes to it
        // affect this test.
        if (props == null)
            props = new Properties();

        return props;
    }

    public abstract void run();

    /** Is this test currently running?
     *  @return true if the test is running.
     */
    public boolean isRunning()
    {
        return running;
    }

    public void interrupt()
    {
        // Only sets a flag. Nothing stops until the running test next polls isPendingInterrupt.
        pendingInterrupt = true;
    }

    public boolean isPendingInterrupt()
    {
        return pendingInterrupt;
    }

    protected void addResult(TestResult tr)
    {
        if (lstResults == null)
        {
            lstResults = new ArrayList<>();
        }

        lstResults.add(tr);
    }

    /** Remove all previously recorded results.
     */
    public void clearResults()
    {
        lstResults = new ArrayList<>();
    }

    public boolean testCorruption() {
        // Accepts "true" or "yes" in any case. An absent property counts as false, because
        // equalsIgnoreCase(null) returns false.
        return "true".equalsIgnoreCase(getProperty("TestCorruption")) ||
               "yes".equalsIgnoreCase(getProperty("TestCorruption"));
    }

    /** Get the results for this test.
     * @return The results from this test.
     */
    public TestResult[] getResults()
    {
        // lstResults is null until addResult, clearResults, preRun or clone has run.
        TestResult trtemp[] = new TestResult[lstResults.size()];
        return lstResults.toArray(trtemp);
    }

    public long getElapsedTimeMillis()
    {
        // While running, this measures up to now; tests time a phase as the difference of two
        // calls.
        if (isRunning()) {
            return System.currentTimeMillis() - lStart;
        } else {
            return lEnd - lStart;
        }
    }

    /** Report an exception from the test to the listeners, or print it
     *  when there are none. Marks the run as a dirty shutdown.
     *  @param e The exception to report.
     */
    protected void reportException(Exception e)
    {
        // Checked by postRun to withhold testComplete.
        dirtyShutdown = true;
        if (lstListeners == null)
        {
            System.out.println(e);
        }
        else
        {
            Iterator<TestEventListener> itrl = lstListeners.iterator();
            while(itrl.hasNext())
                itrl.next ().testExceptionEvent(e, this);
        }
    }

    protected void preRun()
    {
        // Flags and results are reset first, so a second run on the same object starts clean. run
        // must call preRun before any addResult.
        pendingInterrupt = false;
        dirtyShutdown = false;
        running = true;
        clearResults();

        // let everyone know that we are beginning
        if (lstListeners != null)
        {
            Iterator<TestEventListener> itrl = lstListeners.iterator();
            TestEventListener tel = null;

            while(itrl.hasNext())
            {
                tel = itrl.next ();
                tel.testBegin(this);
            }
        }

        // Taken after the testBegin callbacks, so their time is not counted.
        lStart = System.currentTimeMillis();
        lEnd = lStart; // initialize so if test run twice, won't have negative
    }

    /** Record the end time and notify listeners that the test ended, and
     *  that it completed unless it was interrupted or reported an exception.
     */
    protected void postRun()
    {
        // Recorded before running is cleared, so getElapsedTimeMillis returns a fixed span from
        // here on.
        lEnd = System.currentTimeMillis();
        running = false;
        if(lstListeners != null)
        {
            Iterator<TestEventListener> itrl = lstListeners.iterator();
            TestEventListener tel = null;

            while(itrl.hasNext())
            {
                tel = itrl.next ();
                tel.testEnd(this);
                // Every listener gets testEnd. testComplete goes out only when the run was neither
                // interrupted nor reported an exception.
                if(!isPendingInterrupt() && !dirtyShutdown)
                    tel.testComplete(this);
            }
        }
        // Cleared only after the listeners were notified, so the testComplete check saw this run's
        // interrupt.
        pendingInterrupt = false;
    }
}
