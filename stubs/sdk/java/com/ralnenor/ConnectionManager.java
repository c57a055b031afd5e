// Stand-in for the B500/B550 vendor reader SDK, playing the reader device too.
package com.ralnenor;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the one reader connection. Connection events go to the listener on the main looper, and
 * every frame the reader sends goes to the response callback; events (mode 40) also go through
 * ResponseHandler to the listener.
 */
public class ConnectionManager {
    private static ConnectionManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Connection connection = new Connection();
    private SdkEventListener listener;
    private ResponseCallback responseCallback;
    private boolean refusing;

    static synchronized void reset() {
        instance = null;
    }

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
     * Sets up the next connection: the event listener and the callback for every frame the reader
     * sends.
     */
    public void sendMessage(ReaderMessages messages, String deviceName, SdkEventListener listener,
                            ResponseCallback responseCallback) {
        this.listener = listener;
        this.responseCallback = responseCallback;
    }

    public void connectDevice(final BluetoothDevice device) {
        connection.device = device;
        connection.connected = device != null && !refusing;
        final SdkEventListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (connection.connected) {
                    l.onConnected();
                } else {
                    l.onReaderActive(false);
                }
            }
        });
    }

    void refuseConnections(boolean refuse) {
        refusing = refuse;
    }

    /**
     * Reads one frame that the reader sent.
     */
    void receive(byte[] bytes) {
        ResponseFrame frame = ResponseFrame.parse(bytes);
        if (responseCallback != null) {
            responseCallback.onResponse(frame);
        }
        if (frame.isModeSixtyFour() && listener != null) {
            new ResponseHandler(frame, listener).handleResponse();
        }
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
