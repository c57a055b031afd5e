package com.ralnenor;

/**
 * Swipe start, swipe reset and disconnect requests for a reader connection.
 */
public interface ConnectionListener {
    void startSwipe();

    void resetTransaction();

    void disconnectReader();
}
