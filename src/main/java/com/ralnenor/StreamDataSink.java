/*
 * Writes each whole byte array to an OutputStream and flushes after every send, so nothing waits
 * in a buffer; IOExceptions are only printed.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.OutputStream;

final class StreamDataSink extends DataSink {
    private OutputStream stream;

    protected StreamDataSink(OutputStream stream) {
        this.stream = stream;
    }

    @Override
    protected final void send(byte[] data) {
        try {
            stream.write(data, 0, data.length);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void finish() {
    }
}
