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

/** Test sequential IO operations. Sequential is meant to determine how
 * the file system and disk cache handle transfering large amounts of
 * data sequentially.
 */
public class SequentialIOTest extends JonnieTest {
    private long lSeed;

    private long performReadTest(File f, ByteBuffer buf, long iLength,
        boolean bTestContent, Random rand) throws IOException {

        // a second buffer receives the data read from the file so it
        // can be compared against the expected data in buf.
        ByteBuffer bufReadVerify = ByteBuffer.allocateDirect(buf.capacity());

        // Timing includes opening and closing the file.
        long iMillis = getElapsedTimeMillis();
        FileInputStream fis = new FileInputStream(f);
        FileChannel fc = fis.getChannel();
        long iRead = 0;
        while(! isPendingInterrupt() && iRead < iLength) {
            // One read per block.
            fc.read(bufReadVerify);
            if(bTestContent) {
                // flip limits the comparison to the bytes actually read, so a short read fails it.
                bufReadVerify.flip();
                // With a null rand, buf is compared unchanged, so every block must equal its
                // current contents, as a write with a null rand produces.
                if(rand != null)
                    BlockDataGenerator.fillBufferRandom(buf, rand);
                if(! buf.equals(bufReadVerify)) {
                    DataVerificationError dve = new DataVerificationError(
                            "Failure verifying read data! File=" + f.getName()
                            + " Block=" + iRead
                            + " BlockSize=" + bufReadVerify.capacity());
                    reportException(dve);
                    throw dve;
                }
            }
            // Empties the buffer so the next read fills a whole block.
            bufReadVerify.clear();
            iRead++;
        }
        fis.close();
        return getElapsedTimeMillis() - iMillis;
    }

    private long performWriteTest(File f, ByteBuffer buf, long iLength,
        Random rand) throws IOException {

        long iMillis = getElapsedTimeMillis();
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel fc = fos.getChannel();
        long iWritten = 0;
        while(! isPendingInterrupt() && iWritten < iLength) {
            // With a null rand, the same buffer contents are written to every block.
            if(rand != null)
                BlockDataGenerator.fillBufferRandom(buf, rand);
            fc.write(buf);
            // write moves the position to the limit; rewind resets it so the next block is written
            // in full.
            buf.rewind();
            iWritten++;
        }
        fos.close();
        return getElapsedTimeMillis() - iMillis;
    }

    private void corruptFile(File f, long lFileLength, int iBlockSize)
        throws IOException
    {
        // Unseeded, so the offset differs on each run. For example, offset 40,000 with 16,384-byte
        // blocks lies in block 2.
        long iPos = (long)(Math.random()*lFileLength);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.seek(iPos);
        byte cTemp = raf.readByte();
        System.err.println( "Corrupting File ["
            + f.getName() + "] at offset " + iPos
            + " block (" + (iPos/iBlockSize) + ") "
            + "changing " + Byte.toString(cTemp)
            + " to " + Byte.toString((byte)(cTemp ^ Byte.MAX_VALUE)));
        raf.seek(iPos);
        // XOR with 0x7F flips the low seven bits, so the byte always changes.
        raf.writeByte(cTemp ^Byte.MAX_VALUE);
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

        // set up a seed that we will use to read data.
        lSeed = System.currentTimeMillis();
        // Consumed by the write. The read gets a fresh Random(lSeed), so it replays the same
        // blocks in the same order.
        Random rand = new Random(lSeed);

        // set up the block size that we are going to use
        int iBlockSize =
            (int)TestUtil.getPowerOf2Value(getProperty("BlockSize", "16k"));

        // get the length of the file
        long iFileLength =
            TestUtil.getPowerOf2Value(getProperty("FileSize", "1G"));

        boolean bVerifyRead = "true".equalsIgnoreCase(
                getProperty("VerifyRead", "true"));

        // calculate the number of blocks that need to be written
        long lWriteRounds = iFileLength / iBlockSize;

        // original buffer of data to be written and read
        ByteBuffer bufBlock = ByteBuffer.allocateDirect(iBlockSize);

        File f = new File(getProperty("TestPath", ".") + File.separator
                            + Thread.currentThread().getName()
                            + "-SequentialReadWrite.tmp");

        // Only IOException is caught. A DataVerificationError from the read leaves the file in
        // place and skips postRun.
        try {
            // just to make sure that the file isn't present already.
            if(f.exists() && ! f.delete())
                throw new IOException("Error Deleting file "+f);

            NumberFormat decf = NumberFormat.getInstance();

            // notify any listeners that we are beginning
            preRun();

            /*
             * Write a file with the data
             */
            long iWriteMillis = performWriteTest(f, bufBlock, lWriteRounds, rand);

            // Placed between the write and the read, so read verification meets the changed byte.
            if (testCorruption()) {
                corruptFile(f, iFileLength, iBlockSize);
            }

            // this is a sequential read to make sure the data was written right
            long iReadMillis = performReadTest(f, bufBlock, lWriteRounds,
                    bVerifyRead, new Random(lSeed));

            // delete the file
            if(! f.delete())
                throw new IOException("Error deleting file "+f);

            /*
             * Performance Measurements
             */
            String sPerf = decf.format((iFileLength >> 20)/(iWriteMillis/1000.0));
            // iFileLength >> 20 is the length in whole MB; for example, 1,073,741,824 >> 20 =
            // 1,024. Over 8,000 ms that is 128 MB/Sec. Bytes dropped by the block division or the
            // shift are not counted.
            addResult(new TestResult("Sequential Write Throughput",
                sPerf,
                "MB/Sec"));

            addResult(new TestResult("Sequential Read Throughput",
                decf.format((iFileLength>>20)/(iReadMillis/1000.0)),
                "MB/Sec"));

        } catch(IOException ioe) {
            fpe = ioe;
            reportException(ioe);
        }

        // Leaves through the throw, so postRun is not reached on this path.
        if (fpe != null) {
            DataVerificationError dve = new DataVerificationError(
                    "SequentialIOTest.run()", fpe);
            reportException(dve);
            throw dve;
        }

        // notify any listeners that we are done.
        postRun();
    }

}
