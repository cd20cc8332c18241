/*
 * Reads an XML test configuration, creates each JonnieTest from its ClassName, and runs the list
 * of tests for a set number of cycles. main loads global Property elements and then each test's
 * own Property elements into that test, and gives every test one shared listener. It then runs
 * either one runner thread or ThreadCount clones in a ThreadGroup, and exits with status 1 once
 * the listener reports an exception. interrupt sets a flag that is checked between tests and
 * between cycles, and passes the interrupt on to any test that is running.
 */
package com.milator.jonnie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Node;

public class TestRunner implements Runnable, Cloneable {
    
    private List<JonnieTest> lstTests;
    /**
     * Checked before each test and each cycle, so a test that has already started finishes unless
     * it handles its own interrupt.
     */
    private boolean pendingInterrupt = false;
    /**
     * Cycles still to run; run decrements it after each full pass over the tests.
     */
    private long iterationCount = 1;
    /**
     * Fixed total, used only for the cycle number in the log message.
     */
    private long totalIterations;

    private TestEventListener listener;

    public void run() {

        // Needs setListener and at least one addTest beforehand, because run dereferences both
        // listener and lstTests.
        while (!pendingInterrupt && iterationCount > 0) {
            // The cycle number is total minus remaining plus one; with a total of 3 and 1
            // remaining this logs cycle 3.
            listener.log("Beginning test cycle " + (totalIterations-iterationCount+1) + 
                         " of " + totalIterations + ".");

            Iterator<JonnieTest> it = lstTests.iterator();
            while (it.hasNext() && !pendingInterrupt) {
                JonnieTest test = it.next();
                test.run();
            }

            iterationCount--;
        }

    } // run
    
    /**
     * super.clone is shallow, so ret starts out sharing this list. clearTests detaches it so the
     * cloned tests are not added to the original list. The listener and iteration counts stay
     * shared or copied.
     */
    public Object clone() throws CloneNotSupportedException {
        TestRunner ret = (TestRunner)super.clone();
        ret.clearTests();

        Iterator<JonnieTest> it = lstTests.iterator();
        while (it.hasNext()) {
            ret.addTest((JonnieTest)it.next().clone());
        }

        return ret;
    } // clone


    public List<JonnieTest> getTests() {
        return lstTests;
    } // getTests

    public void clearTests() {
        // Sets the list to null rather than emptying it; addTest creates a new list on the next
        // call.
        lstTests = null;
    } // clearTests

    public void addTest(JonnieTest newTest) {
        if (lstTests == null) {
            lstTests = new ArrayList<JonnieTest>();
        }
        lstTests.add(newTest);
    } // addTest

    public void interrupt() {
        pendingInterrupt = true;

        // if a test is running, let it know we have a pending interrupt.
        if (lstTests != null) {
            Iterator<JonnieTest> it = lstTests.iterator();
            while (it.hasNext()) {
                JonnieTest test = it.next();
                if (test.isRunning()) {
                    test.interrupt();
                }
            } // while
        }
    } // interrupt
    
    /**
     * A negative count means effectively endless (-1 becomes Long.MAX_VALUE). A count of 0 makes
     * run do no cycles at all.
     */
    public void setIterationCount(long newCount) {
        if (newCount < 0) {
            iterationCount = Long.MAX_VALUE;
        } else {
            iterationCount = newCount;
        }
        
        totalIterations = iterationCount;
    } // setIterationCount


    /**
     * Reads only direct Property children. A repeated Name overwrites the earlier value.
     */
    private static Properties getProperties(Node n) {
        Properties ret = new Properties();

        Node nodes[] = XMLBase.getElementNodes(n, "Property");
        for (int i=0; i<nodes.length; i++) {           
            ret.setProperty(XMLBase.getElementText(nodes[i], "Name"), 
                            XMLBase.getElementText(nodes[i], "Value"));
        }

        return ret;
    } // getProperties

    // displays usage info for the command line interface
    public static void usage() {
        System.out.println("\nJonnie - Java Disk IO Test Program\n");
        System.out.println("Copyright (C) 2008 Sample Corp.");
        System.out.println("This program comes with ABSOLUTELY NO WARRANTY;\n" +
                           "This is free software, and you are welcome to redistribute it\n" +
                           "under certain conditions; refer to the file LICENSE for complete\n" +
                           "details.");

        System.out.println("\n\nUsage: java -server -jar jonnie.jar tests.xml\n\n");
    } // usage

    public void setListener(TestEventListener newListener) {
        listener = newListener;
    } // setListener

    public TestEventListener getListener() {
        return listener;
    } // getListener


    // Main program entry point.
    //
    // This creates the TestRunner instance and parses the XML configuration
    // document.
    //
    // If the document specifies multiple threads to run then this creates
    // an instance of TestRunner for each thread to run, monitors them, then
    // exits when all of the work is complete.
    public static void main(String[] args) 
    throws InterruptedException, CloneNotSupportedException, 
           ClassNotFoundException, IllegalAccessException, InstantiationException {

        if (args.length != 1) {
            usage();
            return;
        }

        TestRunner tr = new TestRunner();
        tr.setListener(new TestEventListenerImpl());
        Node nData = XMLBase.parseXMLDocument(XMLBase.readXMLFile(args[0]));

        Properties p = getProperties(nData);

        Node nTests[] = XMLBase.getElementNodes(nData, "Test");

        // Parsed as an int, with 1 as the default when the property is absent.
        tr.setIterationCount(Integer.parseInt(p.getProperty("IterationCount", "1")));

        for (int i=0; i<nTests.length; i++) {
            JonnieTest test = 
                (JonnieTest)Class.forName(XMLBase.getElementText(nTests[i], 
                                                                 "ClassName")).newInstance();
            test.addProperties(p);
            // The test's own properties are added after the global ones.
            test.addProperties(getProperties(nTests[i]));
            test.addEventListener(tr.getListener());

            tr.addTest(test);
        }
        
        int threadCount = Integer.parseInt(p.getProperty("ThreadCount", "1"));
        if (threadCount > 1) {
            ThreadGroup tg = new ThreadGroup("TestRunner");
            for (int i=0; i<threadCount; i++) {
                // Each thread gets its own copies of the tests but the same listener, and it runs
                // the full iteration count.
                TestRunner threadTestRunner = (TestRunner)tr.clone();
                Thread t =  new Thread(tg, threadTestRunner, "Thread-" + i);
                System.out.println("Starting Thread - " + i);
                t.start();
            } // for

            // The first sleep gives the started threads time to register as active before
            // activeCount is polled.
            Thread.currentThread().sleep(1000);

            // Polls every 500 ms and exits early with status 1 as soon as any thread reports an
            // exception.
            while (tg.activeCount() > 0) {
                Thread.currentThread().sleep(500);
                if (tr.getListener().wasExceptionThrown()) {
                    System.exit(1);
                }
            }

            // threads that all ended before a check above still count
            if (tr.getListener().wasExceptionThrown()) {
                System.exit(1);
            }
        } else {
            Thread t =  new Thread(tr);
            t.start();
            // join waits until every cycle ends before the exception check.
            t.join();
            if (tr.getListener().wasExceptionThrown()) {
                System.exit(1);
            }
        }

    } // main
    
    
} // class TestRunner
