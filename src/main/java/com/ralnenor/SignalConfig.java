package com.ralnenor;

/**
 * AudioConstants under the names FrameCodec uses, and the carrier of the controller's frames.
 */
final class SignalConfig {
    /** The carrier in Hz: 3000, or AudioConstants.highOutputFrequency. */
    static double sampleRate = 3000.0;
    static final int blockSamples = AudioConstants.preambleLength;
    static final int overlap = AudioConstants.postambleLength;
    static final double filterNarrow = AudioConstants.lowPreambleFactor;
    static final double filterWide = AudioConstants.highPreambleFactor;
}
