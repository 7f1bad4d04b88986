package com.ralvalor.safekeyjar.util;

import android.content.Context;

/**
 * The context of the process the library runs in, for callers that have none to give.
 */
public class GetContext {
    /**
     * The process's application context, taken from the framework's ActivityThread; null when the
     * process has no application (yet).
     */
    public static Context getSelfContext() {
        try {
            // ActivityThread is hidden from apps, so it is reached by reflection; any failure
            // yields null.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
