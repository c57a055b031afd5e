package com.ralnenor;

/**
 * Transaction events plus a notification that the reader has started.
 */
public interface CardReaderListener extends TransactionListener {

    void onStarted();
}
