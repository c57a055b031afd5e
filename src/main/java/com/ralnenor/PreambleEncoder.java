package com.ralnenor;

/**
 * The modulator: turns frame bytes into 8-bit stereo PCM at 44100 Hz on the given carrier, with
 * a preamble and trailer. The modulation is written by the A200 issue; until then the bytes pass
 * through as they are.
 */
final class PreambleEncoder {
    static byte[] encode(byte[] data, double carrierHz, boolean invert, int preamble, int trailer, double factor) {
        return data;
    }
}
