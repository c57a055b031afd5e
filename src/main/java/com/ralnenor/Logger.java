package com.ralnenor;

import android.util.Log;

/**
 * Log lines of the A200 engine, handed to the reader layer's log hub.
 */
final class Logger {

    static void init() {
    }

    static void log(String message) {
        SdkLogger.log(Log.VERBOSE, message);
    }

    /**
     * The engine logs each line as it goes, so nothing is held back.
     */
    static void flush() {
    }

    /**
     * Marks an outgoing frame; FrameCodec builds the frame's text but does not pass it.
     */
    static void trace() {
    }
}
