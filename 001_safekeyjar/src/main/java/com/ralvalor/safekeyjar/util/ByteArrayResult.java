package com.ralvalor.safekeyjar.util;

/**
 * The error code of a call (0: success) and the bytes it produced.
 */
public class ByteArrayResult {
    private int errorCode;
    /**
     * The array is kept as passed, not copied, so later changes by the caller show through.
     */
    private byte[] result;

    public ByteArrayResult(int errorCode, byte[] result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public byte[] getResult() {
        return result;
    }
}
