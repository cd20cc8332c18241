/*
 * Exercises the jobs from outside: config builds a tests.xml in the JUnit temporary folder,
 * runMain passes it to TestRunner.main and returns the captured standard output, and one case
 * starts a child JVM to read the exit status. Other cases drive JonnieTest subclasses, TestUtil
 * and XMLBase directly, wiring properties and listeners by hand. The TemporaryFolder rule and
 * SMALL_SIZES are the only state the cases share.
 */
package com.milator.jonnie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

/**
 * Tests of Jonnie's jobs, run through TestRunner.main as a user starts it.
 * Each test writes only into its own temporary folder.
 */
public class JonnieJobsTest {

    /** Small sizes, as property name and value pairs, so a run ends quickly. */
    private static final String[] SMALL_SIZES = {
        "FileSize", "256k", "BlockSize", "4k", "BlockCount", "16", "FileCount", "16"
    };

    /**
     * JUnit makes a fresh folder before each case and deletes it afterwards, so files left by one
     * case never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String property(String sName, String sValue) {
        // Values are joined into the markup as given, so names and values must not hold XML
        // special characters.
        return "<Property><Name>" + sName + "</Name><Value>" + sValue + "</Value></Property>";
    }

    /** Write tests.xml into the temporary folder: the global properties
     *  and the small sizes, then one Test per class with its own TestPath. */
    private File config(String sGlobals, String... asClassNames) throws Exception {
        StringBuilder sb = new StringBuilder("<Jonnie>").append(sGlobals);
        // The array alternates name and value, so it steps by two and reads each value at i + 1.
        for (int i = 0; i < SMALL_SIZES.length; i += 2) {
            sb.append(property(SMALL_SIZES[i], SMALL_SIZES[i + 1]));
        }
        for (String sClassName : asClassNames) {
            sb.append("<Test><ClassName>com.milator.jonnie.").append(sClassName).append("</ClassName>")
              .append(property("TestPath", tmp.getRoot().getPath())).append("</Test>");
        }
        // The config sits in the same root the tests write into, which is why the whole-run case
        // expects it to be the only file left.
        File f = new File(tmp.getRoot(), "tests.xml");
        Files.writeString(f.toPath(), sb.append("</Jonnie>"));
        return f;
    }

    /** Run TestRunner.main on the file and return what it printed. */
    private static String runMain(File fConfig) throws Exception {
        // The original stream is restored in finally, so a throwing main cannot leave later output
        // going into this buffer.
        PrintStream psOut = System.out;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before toString reads it.
        System.setOut(new PrintStream(baos, true));
        try {
            TestRunner.main(new String[] {fConfig.getPath()});
        } finally {
            System.setOut(psOut);
        }
        return baos.toString();
    }

    /** A whole run of all three tests; the global TestPath does not exist,
     *  so the run completes only if each test's own TestPath overrides it. */
    @Test
    public void wholeRunReportsEveryResultAndCleansUp() throws Exception {
        // The global TestPath names a "none" subfolder that is never created; only each Test's own
        // TestPath points at a real directory.
        String sOut = runMain(config(property("TestPath", tmp.getRoot() + File.separator + "none")
                + property("IterationCount", "2"),
                "SequentialIOTest", "RandomIOTest", "FileCreationTest"));

        assertTrue(sOut, sOut.contains("Beginning test cycle 2 of 2."));
        for (String sName : new String[] {"Sequential Write Throughput", "Sequential Read Throughput",
                "Random Access Reads", "Random Access Read Throughput", "Random Access Writes",
                "Random Access Write Throughput", "Files Creation"}) {
            // The leading "] " and trailing tab match a result label printed after a thread tag
            // such as "[Thread-0]", not the name appearing inside other text.
            assertTrue(sName, sOut.contains("] " + sName + "\t"));
        }
        // Only tests.xml may remain, so every test must have deleted the files it made.
        assertArrayEquals(new String[] {"tests.xml"}, tmp.getRoot().list());
    }

    @Test
    public void corruptionIsReportedByEveryTest() {
        JonnieTest[] aTests = {new SequentialIOTest(), new RandomIOTest(), new FileCreationTest()};
        for (int i = 0; i < aTests.length; i++) {
            // A new listener per test keeps wasExceptionThrown about that test alone.
            TestEventListenerImpl listener = new TestEventListenerImpl();
            for (int j = 0; j < SMALL_SIZES.length; j += 2) {
                aTests[i].addProperty(SMALL_SIZES[j], SMALL_SIZES[j + 1]);
            }
            aTests[i].addProperty("TestPath", tmp.getRoot().getPath());
            // The first test gets "true" and the others "yes", so both spellings must switch
            // corruption checking on.
            aTests[i].addProperty("TestCorruption", i == 0 ? "true" : "yes");
            aTests[i].addEventListener(listener);
            try {
                aTests[i].run();
                // Reached only when run returns without a DataVerificationError.
                fail(aTests[i].getClass().getName() + " missed the corruption");
            } catch (DataVerificationError dve) {
                // The listener must have been told about the error as well as the caller.
                assertTrue(listener.wasExceptionThrown());
            }
        }
    }

    @Test
    public void threadsEachRunTheTestsAndAFailureExitsWithOne() throws Exception {
        // With two threads, each thread's name must prefix its own Files Creation result.
        String sOut = runMain(config(property("ThreadCount", "2"), "FileCreationTest"));
        assertTrue(sOut, sOut.contains("[Thread-0] Files Creation"));
        assertTrue(sOut, sOut.contains("[Thread-1] Files Creation"));

        for (String sThreadCount : new String[] {"1", "2"}) {
            File fConfig = config(property("ThreadCount", sThreadCount) + property("TestCorruption", "true"),
                    "FileCreationTest");
            // A child JVM on the same class path is used because the exit status can only be read
            // from a separate process; its output is discarded.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"),
                    TestRunner.class.getName(), fConfig.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // waitFor returns the child's exit status, which must be 1 with one thread and with
            // two.
            assertEquals("ThreadCount " + sThreadCount, 1, p.waitFor());
        }
    }

    /** A BlockCount above the file's 16 blocks writes each block once, and ends. */
    @Test(timeout = 20000)
    public void randomIOTestWithMoreBlocksThanTheFileEnds() {
        // 64k over 4k blocks gives 16 blocks, fewer than the 32 asked for; the timeout fails the
        // case if the run never ends.
        RandomIOTest test = new RandomIOTest();
        test.addProperty("TestPath", tmp.getRoot().getPath());
        test.addProperty("FileSize", "64k");
        test.addProperty("BlockSize", "4k");
        test.addProperty("BlockCount", "32");
        TestEventListenerImpl listener = new TestEventListenerImpl();
        test.addEventListener(listener);
        test.run();
        assertFalse(listener.wasExceptionThrown());
        // No config was written here, so an empty root means the test removed its file.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void sizesArePowersOf2() {
        // A number without a suffix is taken as it stands.
        assertEquals(512, TestUtil.getPowerOf2Value("512"));
        // A space before the suffix is allowed: 8 M is 8 << 20, which is 8388608.
        assertEquals(8L << 20, TestUtil.getPowerOf2Value("8 M"));
        String sSuffixes = "kKmMgGtT";
        for (int i = 0; i < sSuffixes.length(); i++) {
            // i / 2 pairs each lower- and upper-case letter, so k gives 3 << 10 = 3072, m gives 3
            // << 20, g 3 << 30 and t 3 << 40.
            assertEquals(3L << (10 * (i / 2 + 1)), TestUtil.getPowerOf2Value("3" + sSuffixes.charAt(i)));
        }
    }

    @Test
    public void configurationIsReadFromXML() throws Exception {
        try {
            // newFile makes a zero-byte file, which main must reject with
            // IllegalArgumentException.
            TestRunner.main(new String[] {tmp.newFile("empty.xml").getPath()});
            fail("an empty config file was accepted");
        } catch (IllegalArgumentException iae) {
            assertTrue(iae.getMessage().startsWith("Null or empty XML Document"));
        }

        Node n = XMLBase.parseXMLDocument("<Test Kind=\"disk\"><ClassName>x</ClassName></Test>");
        assertEquals("x", XMLBase.getElementText(n, "ClassName"));
        // A child element that is absent yields null rather than an exception.
        assertNull(XMLBase.getElementText(n, "Property"));
        assertEquals("disk", XMLBase.getAttributeValue(n, "Kind"));
        // The third argument is returned when the attribute is absent.
        assertEquals("none", XMLBase.getAttributeValue(n, "Size", "none"));
    }

    /** An interrupt from testBegin ends that test without testComplete,
     *  and the runner starts no further test and no further cycle. */
    @Test
    public void interruptStopsTheRun() {
        final TestRunner tr = new TestRunner();
        final List<String> lstEvents = new ArrayList<>();
        tr.setListener(new TestEventListenerImpl() {
            @Override
            public void testBegin(JonnieTest t) {
                lstEvents.add("begin");
                // The runner is interrupted from inside its own testBegin callback.
                tr.interrupt();
            }

            @Override
            public void testEnd(JonnieTest t) {
                lstEvents.add("end");
            }

            @Override
            public void testComplete(JonnieTest t) {
                lstEvents.add("complete");
            }

            @Override
            public void log(String sMessage) {
                lstEvents.add(sMessage);
            }
        });
        for (int i = 0; i < 2; i++) {
            JonnieTest test = new FileCreationTest();
            test.addProperty("TestPath", tmp.getRoot().getPath());
            // Each test reports through the runner's listener, so the overridden callbacks record
            // its events.
            test.addEventListener(tr.getListener());
            tr.addTest(test);
        }
        tr.setIterationCount(2);
        tr.run();
        // One cycle message, one begin and one end: no complete, no second test and no second
        // cycle.
        assertEquals(Arrays.asList("Beginning test cycle 1 of 2.", "begin", "end"), lstEvents);
    }
}
