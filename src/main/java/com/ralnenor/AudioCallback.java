package com.ralnenor;

/**
 * Receives what the audio transport hears and does: the start, data and end of a signal from
 * the reader, and the length of each playback.
 */
abstract class AudioCallback {
    /** Both sides' preamble is doubled. */
    static boolean doublePreamble;
    /** Send on the high carrier, AudioConstants.highOutputFrequency, instead of 3000 Hz. */
    boolean highFrequencyOutput;

    abstract void onSignalStart();

    abstract void onData(byte[] data);

    abstract void onSignalEnd();

    abstract void onSendDuration(int milliseconds);
}
