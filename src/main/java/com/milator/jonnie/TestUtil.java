package com.milator.jonnie;

public class TestUtil {

    private TestUtil() {
    }


    /**
     * Converts string such as 1K, 2M, 1G into the actual byte count for
     * the approriate power of 2.
     */
    public static long getPowerOf2Value(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        long ret = Long.MIN_VALUE; // not a valid value.

        // terminator so a plain number without a suffix is still parsed
        s = s + '\0';

        // Parsing stops at the first character that is neither a digit nor whitespace. So "4K"
        // gives 4096, "2 M" 2097152, "12" 12 and "1K5" 1024. An unknown suffix leaves the number
        // unshifted, no digits throws NumberFormatException, and large values overflow without
        // error.
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            if ('0' <= ch && ch <= '9') {
                sb.append(ch);
            } else {
                if (!Character.isWhitespace(ch)) {
                    // assume if non-space that it is a multiplier.

                    ret = Long.parseLong(sb.toString());

                    if (ch == 'k' || ch == 'K') {
                        ret <<= 10;
                    } else if (ch == 'm' || ch == 'M') {
                        ret <<= 20;
                    } else if (ch == 'g' || ch == 'G') {
                        ret <<= 30;
                    } else if (ch == 't' || ch == 'T') {
                        ret <<= 40;
                    }

                    break;
                }
            }
        } // for i

        return ret;
    } // getPowerOf2Value

    
} // class TestUtil
