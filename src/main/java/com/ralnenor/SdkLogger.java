/*
 * Filters log lines by level and passes them to one static listener shared by the whole process;
 * log drops every line until setListener has been called with a non-null listener.
 */
package com.ralnenor;

import android.util.Log;

/**
 * The log hub of the reader layer: lines go to the listener that CardFlight sets.
 */
public class SdkLogger {
    private static LogListener listener;
    private static boolean debugEnabled;
    private static boolean verboseEnabled;

    public static void setListener(LogListener logListener) {
        listener = logListener;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
    }

    public static void log(int level, String message) {
        // Levels above DEBUG always pass; DEBUG needs debugEnabled, and VERBOSE or any lower level
        // needs verboseEnabled.
        boolean enabled = level > Log.DEBUG || (level == Log.DEBUG ? debugEnabled : verboseEnabled);
        if (enabled && listener != null) {
            listener.onLog(message, level);
        }
    }
}
