package com.ralnenor;

/**
 * Transaction events plus a notification that the reader connection failed.
 */
public interface CardReaderListener extends TransactionListener {

    void onConnectionFailed();
}
