/*
 * Writes each byte array straight to the given OutputStream and only prints an IOException; finish
 * does nothing, and the stream is never closed here.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.OutputStream;

class LoggingStreamSink extends DataSink {
    private OutputStream stream;

    protected LoggingStreamSink(AudioCallback callback, OutputStream stream) {
        this.stream = stream;
    }

    @Override
    protected final void send(byte[] data) {
        try {
            stream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void finish() {
    }
}
