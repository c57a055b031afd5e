// Stands in for the vendor Shuttle reader SDK (playing the reader too, later): its connection.
package com.ralnenor;

import android.content.Context;

/**
 * The connection to a Shuttle reader; events go to the listener.
 */
public class ReaderConnection {
    private final ReaderListener2 listener;
    private final Context context;
    private boolean debugEnabled;
    private int swipeTimeout;
    private String configFilePath;

    public ReaderConnection(ReaderListener2 listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void setSwipeTimeout(int seconds) {
        swipeTimeout = seconds;
    }

    public void register() {
    }

    public void unregister() {
    }

    public void release() {
    }

    public void setConfigFilePath(String path) {
        configFilePath = path;
    }

    public boolean loadConfig(boolean enabled) {
        return true;
    }

    public void connect() {
    }

    /**
     * Loads a stored profile and connects with it.
     */
    public void loadProfile(AudioConfig profile) {
    }

    public void startSwipe() {
    }

    public void stopSwipe() {
    }
}
