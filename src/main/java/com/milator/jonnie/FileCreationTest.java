package com.milator.jonnie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Random;

/** This class will create a large number of files and then
 *  delete them.
 *  The time to create the files will be measured.
 */
public class FileCreationTest extends JonnieTest {
    private long lSeed = Long.MIN_VALUE;

    private void corruptFile(String sPath, int FileCount, int iFileSize)
        throws IOException {
        // Unseeded, so the file and offset differ on each run. The file index is 0 to FileCount-1
        // and the offset is 0 to iFileSize-1.
        int iFile = (int) (Math.random() * FileCount);
        int iPos = (int) (Math.random() * iFileSize);
        String sFile = sPath + iFile + ".tmp";
        RandomAccessFile raf = new RandomAccessFile(new File(sFile), "rw");
        raf.seek(iPos);
        byte cTemp = raf.readByte();
        System.err.println("Corrupting File [" + sFile + "] at offset " + iPos
                + " changing " + Byte.toString(cTemp) + " to "
                + Byte.toString((byte) (cTemp ^ Byte.MAX_VALUE)));
        raf.seek(iPos);
        // XOR with 0x7F flips the low seven bits, so the byte always changes; for example 0
        // becomes 127.
        raf.writeByte(cTemp ^ Byte.MAX_VALUE);
        raf.close();
    }

    @Override
    /** begin the test.
     *  <b>Thread Contract:</b> when this method is called the test will
     *  be started. This method should not return until the test is completed.
     *  The caller will spawn a thread.
     *  This method should call the {@link #preRun} and
     *  {@link #postRun} to set some internal variables.
     *  Periodically check the {@link #isPendingInterrupt} method to make sure that
     *  this test hasn't been interrupted prematurely. */
    public void run() {
        IOException fpe = null;
        int FileCount = (int) TestUtil.getPowerOf2Value(
                getProperty("FileCount", "1k"));
        int iFileSize = (int) TestUtil.getPowerOf2Value(
                getProperty("FileSize", "1k"));
        boolean bVerifyData = "true".equalsIgnoreCase(
                getProperty("VerifyData", "true"));

        // we need a unique path for this thread
        String sPath = getProperty("TestPath", ".") + File.separator +
                Thread.currentThread().getName() + "-file";

        // The verify step replays this seed and reads the files in the order they were written, so
        // each regenerated buffer matches its file.
        lSeed = System.currentTimeMillis();
        Random rand = new Random(lSeed);
        ByteBuffer bufWrite = ByteBuffer.allocateDirect(iFileSize);
        preRun();
        try {
            // first write out all of our test files.
            int iFile;
            for(iFile = 0; iFile < FileCount && ! isPendingInterrupt();
                        iFile++) {
                // The fill leaves the position at 0, so the whole buffer is written.
                BlockDataGenerator.fillBufferRandom(bufWrite, rand);
                FileOutputStream fos = new FileOutputStream(sPath + iFile + ".tmp");
                FileChannel fc = fos.getChannel();
                fc.write(bufWrite);
                fos.close();
                // write moves the position to the limit, and rewind resets it for the next file.
                bufWrite.rewind();
            }

            // Corrupting after all writes and before the verify step puts the changed byte in
            // front of verification.
            if (testCorruption()) {
                corruptFile(sPath, FileCount, iFileSize);
            }

            if (!isPendingInterrupt()) {
                // now verify that they have the data we wrote
                Random randRead = new Random(lSeed);
                ByteBuffer bufRead = ByteBuffer.allocateDirect(iFileSize);
                for(int iRead = 0; iRead < FileCount && ! isPendingInterrupt();
                        iRead++) {
                    File fRead = new File(sPath + iRead + ".tmp");
                    FileInputStream fis = new FileInputStream(fRead);
                    FileChannel fc = fis.getChannel();
                    // read advances the position, so clear before each file.
                    bufRead.clear();
                    fc.read(bufRead);
                    if (bVerifyData) {
                        // randRead advances only when verifying. bVerifyData is fixed for the
                        // whole loop, so randRead stays in step with the write order.
                        BlockDataGenerator.fillBufferRandom(bufWrite, randRead);
                        // flip limits the comparison to the bytes actually read, so a short read
                        // fails it.
                        bufRead.flip();
                        if (! bufWrite.equals(bufRead)) {
                            DataVerificationError dve = new DataVerificationError(
                                    "Failure verifying read data! File[" +
                                    fRead.getName() + "]");
                            reportException(dve);
                            throw dve;
                        }
                    }
                    fis.close();
                    fc.close();

                    // Files are deleted as they are verified, so an interrupt or error leaves the
                    // remaining files on disk.
                    if (! fRead.delete()) {
                        throw new IOException("Error deleting file " + fRead);
                    }
                }
            }

            // Elapsed time covers writing, verifying and deleting. For example, 1,024 files in
            // 2,000 ms give 512 Files/Second.
            double dFilesPerSecond = FileCount / (getElapsedTimeMillis() / 1000.0);

            NumberFormat nf = NumberFormat.getInstance();
            addResult(new TestResult("Files Creation",
                    nf.format(dFilesPerSecond), "Files/Second"));

        } catch(IOException ioe) {
            fpe = ioe;
            reportException(ioe);
        }

        // Leaves through the throw, so postRun is not reached on this path.
        if (fpe != null) {
            DataVerificationError dve = new DataVerificationError(
                    "FileCreationTest.run()", fpe);
            reportException(dve);
            throw dve;
        }

        postRun();
    }
}
