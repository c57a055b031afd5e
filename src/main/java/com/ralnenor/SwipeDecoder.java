package com.ralnenor;

/**
 * Decodes the A100 reader's signal, fed one 16-bit microphone sample at a time, into frames.
 */
final class SwipeDecoder {
    private final SampleSource source;
    private final int threshold;
    private final int sampleRate;
    private final SampleSink sink;
    private final int deviceBufferSize;
    private DecoderState.Status state = DecoderState.Status.IDLE;

    SwipeDecoder(SampleSource source, int threshold, int sampleRate, SampleSink sink, Object tag,
                 int deviceBufferSize) {
        this.source = source;
        this.threshold = threshold;
        this.sampleRate = sampleRate;
        this.sink = sink;
        this.deviceBufferSize = deviceBufferSize;
    }

    /**
     * @return true when the sample completes a frame, which getFrame then returns
     */
    boolean feed(short sample) {
        return false;
    }

    byte[] getFrame() {
        return new byte[0];
    }

    DecoderState.Status getState() {
        return state;
    }

    /**
     * @return true when a decoded byte is waiting for readByte
     */
    boolean hasData() {
        return false;
    }

    byte readByte() {
        return 0;
    }

    /**
     * Where the decoder's samples come from.
     */
    static class SampleSource {
    }

    /**
     * Where the decoder's frames go.
     */
    static class SampleSink {
    }
}
