package com.milator.jonnie;

/** Indicates that there was an error verifying the data of a read operation.
 */
public class DataVerificationError extends RuntimeException {
    /**
     * Unchecked, so it can leave run(), which declares no checked exceptions.
     */
    public DataVerificationError() {
        super();
    }

    public DataVerificationError(String sMsg) {
        super(sMsg);
    }

    public DataVerificationError(String sMsg, Throwable t) {
        super(sMsg, t);
    }

}
