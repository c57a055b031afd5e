package com.ralnenor;

import java.io.ByteArrayOutputStream;

/**
 * The modulator and its inverse. Bytes go out as binary FSK at 44100 samples a second, framed as
 * on a serial line: a start bit (0), eight data bits from the lowest, a stop bit (1). A 1 is two
 * cycles of the carrier, a 0 one cycle at half the carrier, so every bit lasts the same time and
 * starts at phase 0. The preamble and trailer are carrier cycles, that is idle 1s. The carrier's
 * period is rounded to an even number of samples: 3000 Hz plays as 3150 Hz, 11025 Hz as itself.
 * The output is 8-bit stereo PCM; decode reads 16-bit mono samples.
 */
final class PreambleEncoder {
    static final int SAMPLE_RATE = 44100;
    /** Idle 1s that must precede the first start bit, so a stray edge is not read as a byte. */
    private static final int SYNC_BITS = 8;

    /**
     * Samples in half a carrier cycle: 7 at 3000 Hz, 2 at 11025 Hz.
     */
    static int halfCycle(double carrierHz) {
        return Math.max(2, (int) Math.round(SAMPLE_RATE / carrierHz / 2));
    }

    /**
     * The factor scales the amplitude (1 is full scale); invert turns the wave over.
     */
    static byte[] encode(byte[] data, double carrierHz, boolean invert, int preamble, int trailer, double factor) {
        int period = 2 * halfCycle(carrierHz);
        double amplitude = 127 * Math.min(1.0, factor) * (invert ? -1 : 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tone(out, period, preamble, amplitude);
        for (byte b : data) {
            int bits = ((b & 0xFF) << 1) | 0x200;
            for (int i = 0; i < 10; i++) {
                if (((bits >> i) & 1) == 1) {
                    tone(out, period, 2, amplitude);
                } else {
                    tone(out, 2 * period, 1, amplitude);
                }
            }
        }
        tone(out, period, trailer, amplitude);
        return out.toByteArray();
    }

    /**
     * Whole cycles, each sample on both channels. Sampling half a sample off the zero crossings
     * keeps every sample clear of the centre line, so its sign is never in doubt.
     */
    private static void tone(ByteArrayOutputStream out, int period, int cycles, double amplitude) {
        for (int n = 0; n < period * cycles; n++) {
            int v = 128 + (int) Math.round(amplitude * Math.sin(2 * Math.PI * (n % period + 0.5) / period));
            out.write(v);
            out.write(v);
        }
    }

    /**
     * The inverse of encode. The samples are cut into runs of one sign: a run of about half a
     * carrier cycle is short, one of about a whole cycle long. Four shorts make a 1, two longs a
     * 0. Any other run (silence, noise) drops the byte in progress and the sync. Bytes with a
     * bad stop bit are dropped.
     */
    static byte[] decode(short[] samples, double carrierHz) {
        int half = halfCycle(carrierHz);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sign = 0, run = 0, shorts = 0, longs = 0, ones = 0, count = -1, value = 0;
        for (int i = 0; i <= samples.length; i++) {
            int s = i < samples.length ? Integer.signum(samples[i]) : 0;
            if (s == sign && i < samples.length) {
                run++;
                continue;
            }
            int bit = -1;
            if (sign != 0 && 2 * run >= half && 2 * run < 3 * half) {
                longs = 0;
                if (++shorts == 4) {
                    shorts = 0;
                    bit = 1;
                }
            } else if (sign != 0 && 2 * run >= 3 * half && run < 3 * half) {
                shorts = 0;
                if (++longs == 2) {
                    longs = 0;
                    bit = 0;
                }
            } else {
                shorts = longs = ones = 0;
                count = -1;
            }
            sign = s;
            run = 1;
            if (bit < 0) {
                continue;
            }
            if (count < 0) {
                // Idle: wait for a start bit after enough 1s.
                if (bit == 1) {
                    ones++;
                } else if (ones >= SYNC_BITS) {
                    count = 0;
                    value = 0;
                } else {
                    ones = 0;
                }
            } else if (count < 8) {
                value |= bit << count++;
            } else {
                if (bit == 1) {
                    out.write(value);
                } else {
                    ones = 0;
                }
                count = -1;
            }
        }
        return out.toByteArray();
    }
}
