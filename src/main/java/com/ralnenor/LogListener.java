/*
 * Receives log lines as a message text and a numeric level.
 */
package com.ralnenor;

public interface LogListener {
    void onLog(String message, int level);
}
