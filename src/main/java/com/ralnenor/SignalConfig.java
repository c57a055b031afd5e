package com.ralnenor;

/**
 * The AudioConstants that FrameCodec uses, and the carrier of the controller's frames.
 */
final class SignalConfig {
    /** The carrier in Hz: 3000, or AudioConstants.highOutputFrequency. */
    static double carrierHz = 3000.0;
    static final int preambleLength = AudioConstants.preambleLength;
    static final int postambleLength = AudioConstants.postambleLength;
    static final double lowPreambleFactor = AudioConstants.lowPreambleFactor;
    static final double highPreambleFactor = AudioConstants.highPreambleFactor;
}
