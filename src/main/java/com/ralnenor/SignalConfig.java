package com.ralnenor;

/**
 * The carrier of the controller's frames.
 */
final class SignalConfig {
    /** The carrier in Hz: 3000, or AudioConstants.highOutputFrequency. */
    static double carrierHz = 3000.0;
}
