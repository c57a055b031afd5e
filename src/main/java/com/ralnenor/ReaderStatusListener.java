package com.ralnenor;

import java.util.HashMap;

/**
 * Adds status changes with an info map, and enabled changes, to the connection events.
 */
public interface ReaderStatusListener extends ConnectionListener {

    void onStatusChanged(int status, HashMap<String, Object> info);

    void onEnabledChanged(boolean enabled);
}
