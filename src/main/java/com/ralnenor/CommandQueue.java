package com.ralnenor;

import android.content.Context;

/**
 * The A200 engine's transmit queue: it holds the command whose answer is awaited and the status
 * records that arrive. Playing the frames to the reader is finished by the A200 issue.
 */
final class CommandQueue {
    private final CardReaderController controller;
    private final Context context;
    private SecureFrame current;

    CommandQueue(CardReaderController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    /**
     * Makes the frame the current command. False means the queue refused it.
     */
    synchronized boolean send(SecureFrame frame) {
        current = frame;
        return true;
    }

    synchronized void add(ResponseCommand response) {
    }

    /**
     * The code of the current command, -1 when none.
     */
    synchronized int currentType() {
        return current == null ? -1 : current.getCode();
    }

    synchronized void removeCurrent() {
        current = null;
    }

    synchronized void clear() {
        current = null;
    }

    void reset() {
        clear();
    }

    void start() {
    }

    void stop() {
        clear();
    }
}
