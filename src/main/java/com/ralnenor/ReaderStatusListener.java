package com.ralnenor;

import java.util.HashMap;

/**
 * Adds the start of an EMV transaction, with its amount and options, and the go-ahead to process
 * it, to the connection events.
 */
public interface ReaderStatusListener extends ConnectionListener {

    void beginEmvTransaction(int amount, HashMap<String, Object> options);

    void processEmvTransaction(boolean proceed);
}
