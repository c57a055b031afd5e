package com.ralnenor;

/**
 * Finds the reader's signal in the microphone samples: feed reports the sample where a signal
 * starts, isSignalEnd the one where it ends, and takeBuffer the samples held from before the
 * start. The detection is written by the A200 issue.
 */
final class SignalDetector {
    enum State { SILENCE, SIGNAL }

    private State state;
    private final int threshold;
    private final int sampleRate;
    private final int window;
    private final int offset;

    SignalDetector(State state, int threshold, int sampleRate, int window, Object listener, int offset) {
        this.state = state;
        this.threshold = threshold;
        this.sampleRate = sampleRate;
        this.window = window;
        this.offset = offset;
    }

    boolean feed(short sample) {
        return false;
    }

    byte[] takeBuffer() {
        return new byte[0];
    }

    boolean isSignalEnd() {
        return false;
    }
}
