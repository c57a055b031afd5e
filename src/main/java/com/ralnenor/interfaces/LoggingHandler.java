/*
 * Logging callback offering three message methods, each taking one string.
 */
package com.ralnenor.interfaces;

public interface LoggingHandler {
    void Log(String message);
    void debug(String message);
    void info(String message);
}
