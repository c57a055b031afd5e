// Stand-in for the B500/B550 vendor reader SDK (and, later, the reader device).
package com.ralnenor;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the one reader connection. Connection events go to the listener on the main looper.
 */
public class ConnectionManager {
    private static ConnectionManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Connection connection = new Connection();
    private ReaderMessages messages;
    private String deviceName;
    private SdkEventListener listener;
    private ResponseCallback responseCallback;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Never null; disconnecting a connection that is not open does nothing.
     */
    public IConnection getConnection() {
        return connection;
    }

    /**
     * Sets up the next connection: its message layer, the reader's name, the event listener and
     * the callback for every frame the reader sends.
     */
    public void sendMessage(ReaderMessages messages, String deviceName, SdkEventListener listener,
                            ResponseCallback responseCallback) {
        this.messages = messages;
        this.deviceName = deviceName;
        this.listener = listener;
        this.responseCallback = responseCallback;
    }

    public void connectDevice(final BluetoothDevice device) {
        connection.device = device;
        connection.connected = device != null;
        final SdkEventListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (device != null) {
                    l.onConnected();
                } else {
                    l.onReaderActive(false);
                }
            }
        });
    }

    public ReaderMessages getMessages() {
        return messages;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SdkEventListener getListener() {
        return listener;
    }

    public ResponseCallback getResponseCallback() {
        return responseCallback;
    }

    private class Connection implements IConnection {
        private BluetoothDevice device;
        private boolean connected;

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void disconnect() {
            if (!connected) {
                return;
            }
            connected = false;
            device = null;
            final SdkEventListener l = listener;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onDisconnected();
                    }
                }
            });
        }
    }
}
