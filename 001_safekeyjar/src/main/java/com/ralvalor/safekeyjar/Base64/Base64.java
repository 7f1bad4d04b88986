package com.ralvalor.safekeyjar.Base64;

/**
 * Base64 text of a byte range, handed on to android.util.Base64.
 */
public class Base64 {
    /** Breaks the output into lines of 76 characters. */
    private static final int DO_BREAK_LINES = 8;

    public static String encodeBytes(byte[] source, int off, int len, int options) {
        // DEFAULT breaks lines at 76 characters. NO_WRAP gives a single line. Other option bits
        // are ignored.
        int flags = (options & DO_BREAK_LINES) != 0 ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP;
        return android.util.Base64.encodeToString(source, off, len, flags);
    }
}
