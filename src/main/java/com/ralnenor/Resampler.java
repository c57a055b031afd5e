package com.ralnenor;

/**
 * PreambleEncoder under the name FrameCodec uses.
 */
final class Resampler {
    static byte[] resample(byte[] data, double carrierHz, boolean invert, int preamble, int trailer, double factor) {
        return PreambleEncoder.encode(data, carrierHz, invert, preamble, trailer, factor);
    }
}
