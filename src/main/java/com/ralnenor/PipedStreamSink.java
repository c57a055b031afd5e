/*
 * Writes each byte array to a PipedOutputStream, which blocks while the pipe buffer is full until
 * the connected reader drains it; IOExceptions are only printed.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.PipedOutputStream;

final class PipedStreamSink extends DataSink {
    private PipedOutputStream pipe;

    protected PipedStreamSink(AudioCallback callback, PipedOutputStream pipe) {
        this.pipe = pipe;
    }

    @Override
    protected final void send(byte[] data) {
        try {
            pipe.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void finish() {
    }
}
