/*
 * Thin wrappers over android.util.Log at verbose, error and debug levels, using either the fixed
 * tag or a tag the caller passes in. The lower-case methods forward the message unchanged. The
 * upper-case methods prefix it with the name of the method that called them, read from the current
 * thread's stack trace.
 */
package com.ralvalor.safekeyjar.util;

import android.util.Log;

public class JarLog {
    /**
     * Default tag used by every overload that takes no tag argument.
     */
    final static String TAG = "safeKeyJarLog";
    public static void v(String stringLog) {
        Log.v(TAG, stringLog);
    }
    public static void v(String logTag, String stringLog) {
        Log.v(logTag, stringLog);
    }
    public static void V(String stringLog) {
        // Element 3 is read at a fixed depth, so calling V from a helper method logs the helper's
        // name instead of the name of the helper's caller.
        Log.v(TAG, Thread.currentThread().getStackTrace()[3].getMethodName() +"()  "+stringLog);
    }
    public static void V(String logTag, String stringLog) {
        Log.v(logTag, Thread.currentThread().getStackTrace()[3].getMethodName() +"()  "+stringLog);
    }


    public static void e(String stringLog) {
        Log.e(TAG, stringLog);
    }
    public static void e(String logTag, String stringLog) {
        Log.e(logTag, stringLog);
    }
    public static void E(String stringLog) {
        Log.e(TAG, Thread.currentThread().getStackTrace()[3].getMethodName() +"()  "+stringLog);
    }
    public static void E(String logTag, String stringLog) {
        Log.e(logTag, Thread.currentThread().getStackTrace()[3].getMethodName() +"()  "+stringLog);
    }


    public static void d(String stringLog) {
        Log.d(TAG, stringLog);
    }
    public static void d(String logTag, String stringLog) {
        Log.d(logTag, stringLog);
    }
    public static void D(String stringLog) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[3].getMethodName() +"()  "+stringLog);
    }
    public static void D(String logTag, String stringLog) {
        Log.d(logTag, Thread.currentThread().getStackTrace()[3].getMethodName() +"()  "+stringLog);
    }
}
