package com.ralvalor.safekeyjar.util;

/**
 * The error code of a call (0: success) and the text it produced.
 */
public class StringResult {
    /**
     * Set only by the constructor; there are no setters.
     */
    private int errorCode;
    private String result;

    public StringResult(int errorCode, String result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }
}
