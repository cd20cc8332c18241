package com.milator.jonnie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Random;

/**Test to see how fast we can do random Read/Write's.
 *
 */
public class RandomIOTest extends JonnieTest
{
    /**
     * Shared by initFile, the write and read tests, and corruptFile. run reseeds it before the
     * writes and again before the reads, so each of those phases starts from lSeed.
     */
    private Random rand;
    private long lSeed;

    /**
     * Write a file with nothing but random data. iLength blocks of the
     * buffer's size are written.
     * @param f The file to write.
     * @param buf The buffer used for writing.
     * @param iLength The number of blocks to write.
     * @param rand The source of the random data.
     * @throws IOException
     */
    private void initFile(File f, ByteBuffer buf, long iLength, Random rand)
            throws IOException
    {
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel fc = fos.getChannel();
        long iWritten = 0;
        // An interrupt leaves the file shorter than iLength blocks.
        while(!isPendingInterrupt() && iWritten < iLength) {
            BlockDataGenerator.fillBufferRandom(buf, rand);
            fc.write(buf);
            // write moves the position to the limit. rewind restores it for the next block, since
            // the fill leaves the position alone.
            buf.rewind();
            iWritten++;
        }
        fos.close();
    }

    /** This method reads each of the blocks in the file and makes sure that
     *  the blocks that were NOT written randomly still hold the data the
     *  file was initialized with.
     *  @param f The file to verify.
     *  @param buf The buffer to compare to for verification. The buffer is not
     *         visible to other users before or after this method.
     *  @param iBlockSize The size of the buffer to use when reading.
     *  @param iLength The length of the file in blocks.
     *  @param rand Verify using this Random object.
     *  @throws IOException
     */
    private void verifyBlocksNotWrittenRandomly(File f, ByteBuffer buf,
            int iBlockSize, long iLength, Random rand)
            throws IOException
    {
        // sort so the block list can be binary searched.
        Arrays.sort(aBlocks);
        // Open the file and read through ALL the data.
        FileInputStream fis = new FileInputStream(f);
        FileChannel fc = fis.getChannel();

        ByteBuffer bufVerify = ByteBuffer.allocateDirect(iBlockSize);
        // Data is generated for every block, written or not, so rand stays in step with the
        // sequence initFile used; rand must be a fresh Random(lSeed). Only blocks absent from
        // aBlocks are compared.
        for(long iBlockNum = 0; !isPendingInterrupt() && iBlockNum < iLength; iBlockNum++)
        {
            // fill our verification buffer with what was written to this block
            // which was generated from the starting seed.
            BlockDataGenerator.fillBufferRandom(buf, rand);
            // read the block of data
            fc.read(bufVerify);
            // reset pos and limit for verification
            bufVerify.flip();

            // only compare blocks that were not overwritten by the
            // random write test.
            if(Arrays.binarySearch(aBlocks, iBlockNum) < 0
                    && ! buf.equals(bufVerify))
            {
                DataVerificationError dve = new DataVerificationError(
                    "Data Verify Failure. Random IO NonWritten Area Read Test."
                    + " File Name: " + f.getName() + " Block=" + iBlockNum
                    + " Block Size=" + iBlockSize
                );
                reportException(dve);
                throw dve;
            }
        }

        fis.close();
    }

    /**
     * Block numbers written, in write order. performReadTests replays rand in this order, and
     * verifyBlocksNotWrittenRandomly sorts the array in place, so that method must run after the
     * reads.
     */
    private long[] aBlocks;

    /** Generate a list of blocks to write to a file.
     *  @param rand A random object to do the work.
     *  @param iBlockCount Number of blocks to obtain.
     *  @param iFileLength The number of total blocks.
     *  @return A list of the blocks in this file.
     */
    private long[] generateBlockList(Random rand, int iBlockCount, long iFileLength)
    {
        // Needs iBlockCount no greater than iFileLength, or the loop never ends, and iFileLength
        // above 0 for the modulo. The duplicate check is a linear scan, so 32,768 blocks cost up
        // to about 537 million comparisons.
        long[] aBlocks = new long[iBlockCount];
        int iBlockIndex = 0;
        long iBlock;
        TRYNEWBLOCK:
        while(iBlockIndex < iBlockCount)
        {
            // Negative draws are rejected, so the remainder lies in 0 to iFileLength-1.
            do {
                iBlock = rand.nextLong();
            } while(iBlock < 0);
            iBlock %= iFileLength;

            // verify that we don't have this block already
            for(int iCheckBlock = 0; iCheckBlock < iBlockIndex; iCheckBlock++)
            {
                // A repeated block would let a later write overwrite an earlier one. Reading it
                // back would then not match the data replayed for the first write.
                if(aBlocks[iCheckBlock] == iBlock)
                {
                    // we have this block already, try again
                    continue TRYNEWBLOCK;
                }
            }
            // our block is valid.
            aBlocks[iBlockIndex++] = iBlock;
        }

        return aBlocks;
    }

    private long performWriteTests(File f, ByteBuffer buf, long iFileLength)
            throws IOException
    {
        // generate our write test
        // no more distinct blocks than the file holds
        int iWriteRounds = (int)Math.min(TestUtil.getPowerOf2Value(
                getProperty("BlockCount", "32k")), iFileLength);
        // A separate Random with the same seed, so choosing blocks draws nothing from rand, the
        // source of block data.
        aBlocks = generateBlockList(new Random(lSeed), iWriteRounds, iFileLength);

        // perform our random write
        long iStart = getElapsedTimeMillis();

        String sMode = "rw";
        // "rwd" makes each write of file content reach the device before returning.
        if("true".equalsIgnoreCase(getProperty("SyncOnWrite", "false")))
            sMode += "d";

        RandomAccessFile raf = new RandomAccessFile(f, sMode);
        FileChannel fc = raf.getChannel();
        int iBlockSize = buf.capacity();
        for(int iWriteBlock = 0; !isPendingInterrupt() && iWriteBlock < iWriteRounds;
        iWriteBlock++)
        {
            // long times int is computed in long, so offsets past 2 GB do not overflow. For
            // example, block 70,000 at 32,768 bytes is offset 2,293,760,000.
            fc.position(aBlocks[iWriteBlock]*iBlockSize);
            // The k-th write takes the k-th block of rand's sequence; performReadTests regenerates
            // the blocks in the same order.
            BlockDataGenerator.fillBufferRandom(buf, rand);
            fc.write(buf);
            buf.rewind();
        }
        raf.close();

        return getElapsedTimeMillis() - iStart;
    }

    private long performReadTests(File f, ByteBuffer bufBlock, boolean bVerifyRead)
            throws IOException
    {
        // read random blocks from the file
        long iStart = getElapsedTimeMillis();

        RandomAccessFile raf = new RandomAccessFile(f, "r");
        FileChannel fc = raf.getChannel();
        int iBlockSize = bufBlock.capacity();
        ByteBuffer bufVerify = ByteBuffer.allocateDirect(iBlockSize);
        // Reads follow the write order in aBlocks.
        for(int iReadBlock = 0, len = aBlocks.length; !isPendingInterrupt() && iReadBlock < len;
        iReadBlock++)
        {
            long iPosToRead = aBlocks[iReadBlock]*iBlockSize;
            fc.position(iPosToRead);
            // read the data into our verification buffer
            fc.read(bufVerify);

            // Generated even without verification, so rand stays in step and timed reads include
            // the same generation cost either way.
            BlockDataGenerator.fillBufferRandom(bufBlock, rand);
            if(bVerifyRead)
            {
                bufVerify.flip();
                if(! bufBlock.equals(bufVerify))
                {
                    DataVerificationError dve = new DataVerificationError(
                            "Data Verify Failure. RandomIO Read Test File Name: "
                            + f.getName() + " Position=" + iPosToRead
                            + " Block Size=" + iBlockSize);
                    reportException(dve);
                    throw dve;
                }
            }
            // Reset after the flip, so the next read fills the whole block.
            bufVerify.clear();
        }
        raf.close();

        return getElapsedTimeMillis() - iStart;
    }

    /** place a bogus byte into the file.
     * @param f The file to corrupt
     * @param iLength The length of the file to corrupt
     */
    private void corruptFile(File f, long iLength)
        throws IOException
    {
        long iBlockPos = 0;
        do {
            // Uses the shared rand; run reseeds it afterwards, so the reads still replay the write
            // data.
            iBlockPos = rand.nextLong();
        } while(iBlockPos < 0);
        // A byte offset in 0 to iLength-1, not a block number.
        iBlockPos %= iLength;
        System.err.println("Corrupting File " + f + " at position " + iBlockPos);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.seek(iBlockPos);
        byte cTemp = raf.readByte();
        raf.seek(iBlockPos);
        // XOR with 0x7F flips the low seven bits, so the byte always changes.
        raf.writeByte(cTemp ^ Byte.MAX_VALUE);
        raf.close();
    }

    @Override
    /** begin the test.
     *  <b>Thread Contract:</b> when this method is called the test will
     *  be started. This method should not return until the test is completed.
     *  Without creating a seperate thread.
     *  This method should call the {@link #preRun} and
     *  {@link #postRun} to set some internal variables.
     *  Periodically check the {@link #isPendingInterrupt} method to make sure that
     *  this test hasn't been interrupted prematurely. */
    public void run()
    {
        IOException fpe = null;

        // will be used when we initialize the file and during our writes,
        // and again to regenerate the same data for verification.
        lSeed = System.currentTimeMillis();

        /*
         * Step 1 initialization
         * This will prepare the files that we are going to use
         * throughout the test.
         */
        File f = new File(getProperty("TestPath", ".") + File.separator
            + Thread.currentThread().getName()
            + "-RandomReadWriteTest.tmp");
        // the length of the file in bytes
        long iLength = TestUtil.getPowerOf2Value(getProperty("FileSize", "1G"));

        // calculate the block size to use for reading and writing
        int iBlockSize =
            (int)TestUtil.getPowerOf2Value(getProperty("BlockSize", "32k"));

        // calculate the number of blocks in the file
        long iFileBlockLength = iLength / iBlockSize;

        // expected number of times to read and write, at most once a block
        long lWriteRounds = Math.min(TestUtil.getPowerOf2Value(
                getProperty("BlockCount", "32k")), iFileBlockLength);

        boolean bVerifyRead = "true".equalsIgnoreCase(
                getProperty("VerifyRead", "true"));

        NumberFormat decf = NumberFormat.getInstance();

        // allocate the buffer used for reading and writing blocks.
        ByteBuffer bufBlock = ByteBuffer.allocateDirect(iBlockSize);
        
        // initFile draws one long per 8 bytes of the file from this sequence.
        rand = new Random(lSeed);

        try{
            // notify any listeners that we are beginning
            preRun();
            /*
             * Initialize the file with random data
             * this lets us make sure that all reads return something.
             */
            initFile(f, bufBlock, iFileBlockLength, rand);

            // reinit the random number generator to it's initial state.
            // this prepares it our write test
            rand = new Random(lSeed);
            // rand was just reseeded, so the written blocks receive the start of the same sequence
            // initFile used.
            long iWriteTime = performWriteTests(f, bufBlock, iFileBlockLength);

            if (testCorruption()) {
                // we intentionall place a bogus byte in the file at this point.
                corruptFile(f, iLength);
            }

            // Now before we do the read tests, we set the seed back, this way
            // we should read the same data that we were supposed to write.
            rand = new Random(lSeed);
            // Reseeded again so the reads regenerate exactly the write data, in write order.
            long iReadTime = performReadTests(f, bufBlock, bVerifyRead);

            /*
             * Calculate the results from the test
             */
            // All times are in milliseconds
            double dWriteSecs = iWriteTime / 1000.0;
            double dReadSecs = iReadTime / 1000.0;

            // Rates use the planned count, not the count completed before an interrupt. For
            // example, 32,768 reads in 4,000 ms give 8,192 reads per second. At 32,768-byte blocks
            // that is 8,192 × 32,768 / 1,048,576 = 256 MB/Sec.
            double dReadsPerSec = lWriteRounds / dReadSecs;
            addResult(new TestResult("Random Access Reads",
                decf.format(dReadsPerSec), "Reads/Second"));

            double dReadThroughput = (dReadsPerSec * iBlockSize) / 1048576;
            addResult(new TestResult("Random Access Read Throughput",
                decf.format(dReadThroughput), "MB/Sec"));

            double dWritesPerSec = lWriteRounds / dWriteSecs;
            addResult(new TestResult("Random Access Writes",
                decf.format(dWritesPerSec), "Writes/Second"));
            double dWriteThroughput = (dWritesPerSec * iBlockSize) / 1048576;
            addResult(new TestResult("Random Access Write Throughput",
                decf.format(dWriteThroughput), "MB/Sec"));

            // we need to verify that all of the blocks that we didn't write to
            // still hold their initial data.
            if(bVerifyRead)
                verifyBlocksNotWrittenRandomly(f, bufBlock, iBlockSize,
                        iFileBlockLength, new Random(lSeed));

            // now, clean up. Get rid of the file
            if(! f.delete())
                throw new IOException("Error deleting file "+f);

        } catch (java.io.IOException ioe) {
            // Only IOException is caught here. A DataVerificationError passes straight out,
            // leaving the file on disk and skipping postRun.
            fpe = ioe;
            // notify any listeners that we had an IO Exception
            reportException(ioe);
        }

        // The IOException was already reported, and is wrapped and reported again; postRun is not
        // reached on this path.
        if (fpe != null) {
            DataVerificationError dve = new DataVerificationError(
                    "RandomIOTest.run()", fpe);
            reportException(dve);
            throw dve;
        }

        postRun();
    }
}
