package com.milator.jonnie;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Random;

/** Simple class to fill a buffer with random data. */
public class BlockDataGenerator {

    /** Private Constructor -- There are no instances allowed of this class. */
    private BlockDataGenerator() {}

    /** Fill a buffer with random data.
     * @param buffer The buffer to fill with random data.
     */
    public static void fillBufferRandom(ByteBuffer buffer) {
        // An unseeded Random makes the contents unrepeatable, so data filled this way cannot be
        // regenerated for verification.
        fillBufferRandom(buffer, new Random());
    }

    /** Fill a buffer with random data using a specific seed.
     * @param buffer The buffer to fill with random data.
     * @param rand The Random object to get random data from.
     *    The buffer will always have the same data if the same seed is used.
     */
    public static void fillBufferRandom(ByteBuffer buffer, Random rand) { 
        // The view covers the buffer's remaining bytes in the buffer's byte order and has its own
        // position. The buffer's position and limit are left unchanged, and bytes past the last
        // multiple of 8 are not filled.
        LongBuffer lbuffer = buffer.asLongBuffer();
        for(int i=0, len = lbuffer.capacity(); i<len; i++) {
            lbuffer.put(rand.nextLong());
        }
    }

    /** Fill a block of a LongBuffer with a specific value.
     * @param buffer The LongBuffer to fill with the specified value.
     * @param value The value to fill the buffer with.
     */
    public static void fillBuffer(LongBuffer buffer, long value) { 
        // Puts capacity() values from the current position, so the buffer must start at position
        // 0. It ends at position capacity.
        for(int i=0, len = buffer.capacity(); i<len; i++) {
            buffer.put(value);
        }
    }
}
