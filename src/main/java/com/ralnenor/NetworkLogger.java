package com.ralnenor;

import com.ralnenor.util.Logging;

/**
 * The request and response log of ApiClient, written through util.Logging.
 */
public class NetworkLogger {
    public enum LogLevel {
        REQUEST, RESPONSE
    }

    public static void log(LogLevel level, String message) {
        Logging.logVerbose(level + " " + message);
    }

    public static void logDebug(LogLevel level, String message) {
        Logging.logDebug(level + " " + message);
    }
}
