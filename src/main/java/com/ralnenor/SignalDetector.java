package com.ralnenor;

/**
 * Finds the reader's signal in the microphone samples: feed reports the sample where a signal
 * starts, isSignalEnd the one where it ends, and takeBuffer the samples held from before the
 * start. A signal is present while the mean level over the last window samples, less the offset,
 * is above the threshold.
 */
final class SignalDetector {
    enum State { SILENCE, SIGNAL }

    private State state;
    private final int threshold;
    private final int sampleRate;
    private final int window;
    private final int offset;
    /** The last window samples, oldest at next. */
    private final short[] held;
    private int next;
    private long sum;
    private boolean ended;

    SignalDetector(State state, int threshold, int sampleRate, int window, Object listener, int offset) {
        this.state = state;
        this.threshold = threshold;
        this.sampleRate = sampleRate;
        this.window = window;
        this.offset = offset;
        this.held = new short[window];
    }

    boolean feed(short sample) {
        sum += Math.abs(sample - offset) - Math.abs(held[next] - offset);
        held[next] = sample;
        next = (next + 1) % window;
        boolean loud = sum > (long) threshold * window;
        if (state == State.SILENCE && loud) {
            state = State.SIGNAL;
            return true;
        }
        if (state == State.SIGNAL && !loud) {
            state = State.SILENCE;
            ended = true;
        }
        return false;
    }

    /**
     * The held samples, oldest first, as 16-bit little-endian bytes.
     */
    byte[] takeBuffer() {
        byte[] bytes = new byte[2 * window];
        for (int i = 0; i < window; i++) {
            short s = held[(next + i) % window];
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        return bytes;
    }

    /**
     * True once for each signal that ended.
     */
    boolean isSignalEnd() {
        boolean end = ended;
        ended = false;
        return end;
    }
}
