package com.ralnenor;

import java.io.ByteArrayOutputStream;

/**
 * Decodes the A100 reader's signal, fed one 16-bit microphone sample at a time, into frames.
 * <p>
 * The reader's wire format, both ways (the phone's commands, built by AudioCommand, and the
 * reader's replies):
 * <ul>
 * <li>Bit coding: F2F (Aiken bi-phase), the coding of a magnetic stripe. Every bit cell starts with
 * a level change; a 1 has a second change in the middle of its cell, a 0 has none. At 2000 bits/s
 * and 44100 Hz a cell is 22.05 samples. The polarity carries nothing.</li>
 * <li>Signal: at least 8 zero bits of preamble (senders use 16), one 1 bit as sync, the frame's
 * bytes most significant bit first, then two zero bits that close the last cell.</li>
 * <li>Frame: a format id byte, a length byte, that many payload bytes, and a check byte, the XOR
 * of all the bytes before it. SwipeParser.Format lists the ids; SwipeParser reads the payloads.</li>
 * </ul>
 * The decoder follows level changes with a hysteresis of {@link #LEVEL}, so noise below that does
 * not count. A gap of more than one and a half cells without a change ends the signal; a frame
 * cut off there is dropped and the decoder goes back to IDLE.
 */
final class SwipeDecoder {
    /** Half the hysteresis band, in sample units. */
    static final int LEVEL = 1024;
    private static final int PREAMBLE_BITS = 8;
    private final SampleSource source;
    private final SampleSink sink;
    private final double cell;
    private DecoderState.Status state = DecoderState.Status.IDLE;
    private int polarity;
    private int sinceEdge;
    private boolean halfCell;
    private int zeros;
    private int bits;
    private int bitCount;
    private int readPos;
    private byte[] frame = new byte[0];

    /**
     * @param bitRate bits per second of the signal
     * @param sampleRate samples per second fed
     */
    SwipeDecoder(SampleSource source, int bitRate, int sampleRate, SampleSink sink, Object tag,
                 int deviceBufferSize) {
        this.source = source;
        this.sink = sink;
        this.cell = (double) sampleRate / bitRate;
    }

    /**
     * @return true when the sample completes a frame, which getFrame then returns
     */
    boolean feed(short sample) {
        int level = source.next(sample);
        int sign = level > LEVEL ? 1 : level < -LEVEL ? -1 : polarity;
        sinceEdge++;
        boolean done = false;
        if (sign != polarity) {
            if (polarity != 0) {
                done = edge(sinceEdge);
            }
            polarity = sign;
            sinceEdge = 0;
        } else if (sinceEdge > 1.5 * cell && state != DecoderState.Status.IDLE) {
            reset();
        }
        return done;
    }

    /** Classifies the time since the last level change as half a cell, a cell, or a gap. */
    private boolean edge(int interval) {
        if (interval > 1.5 * cell) {
            reset();
            state = DecoderState.Status.PREAMBLE;
        } else if (interval < 0.75 * cell) {
            halfCell = !halfCell;
            if (!halfCell) {
                return bit(1);
            }
        } else if (halfCell) {
            // A cell that ends half way through: the signal is broken
            reset();
        } else {
            return bit(0);
        }
        return false;
    }

    private boolean bit(int bit) {
        if (state != DecoderState.Status.DATA) {
            if (bit == 1 && zeros >= PREAMBLE_BITS) {
                state = DecoderState.Status.DATA;
                sink.reset();
                readPos = 0;
            } else {
                state = DecoderState.Status.PREAMBLE;
                zeros = bit == 0 ? zeros + 1 : 0;
            }
            return false;
        }
        bits = bits << 1 | bit;
        if (++bitCount < 8) {
            return false;
        }
        sink.write(bits);
        bits = 0;
        bitCount = 0;
        if (sink.size() < 3 || sink.size() < (sink.at(1) & 0xFF) + 3) {
            return false;
        }
        frame = sink.toByteArray();
        reset();
        return true;
    }

    private void reset() {
        state = DecoderState.Status.IDLE;
        halfCell = false;
        zeros = 0;
        bits = 0;
        bitCount = 0;
    }

    /**
     * @return the last complete frame: format id, length, payload and check byte
     */
    byte[] getFrame() {
        return frame;
    }

    DecoderState.Status getState() {
        return state;
    }

    /**
     * @return true when a byte of the frame being received is waiting for readByte
     */
    boolean hasData() {
        return readPos < sink.size();
    }

    byte readByte() {
        return sink.at(readPos++);
    }

    /**
     * Conditions the microphone samples: takes off the input's DC offset, and turns the signal
     * over when inverted.
     */
    static class SampleSource {
        private final boolean inverted;
        private int offset;

        SampleSource(boolean inverted) {
            this.inverted = inverted;
        }

        int next(short sample) {
            // A running mean over about 256 samples, kept in 1/256 units
            offset += sample - (offset >> 8);
            int level = sample - (offset >> 8);
            return inverted ? -level : level;
        }
    }

    /**
     * Holds the bytes of the frame being received.
     */
    static class SampleSink extends ByteArrayOutputStream {
        byte at(int index) {
            return buf[index];
        }
    }
}
