package com.ralnenor;

public interface ReaderListener {
	// the reader state change listener
    public void onStatus(int state);
    
    // the reader message listener
    public void onMessage(int messageID, String message);
    
    // the reader callback listener
    public void onData(int state, byte[] data);
    
    // the reader cmd response listener
    public void onCommand(int command);
    
    // the on ready listener indicating that the device is ready
    public void onReady();
    
    // the listener indicating that the connection has been lost.
    public void onConnectionLost();
}
