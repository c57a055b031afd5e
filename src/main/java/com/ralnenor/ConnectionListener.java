package com.ralnenor;

/**
 * Open, close and failure events for a reader connection.
 */
public interface ConnectionListener {
    void onOpen();

    void onClose();

    void onFailure();
}
