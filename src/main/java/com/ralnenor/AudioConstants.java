package com.ralnenor;

import android.media.MediaRecorder;

/**
 * Settings of the audio link to the reader: the modulator's preamble and trailer, its carriers
 * and filters, and the detector's thresholds. SignalConfig gives the same values to FrameCodec.
 */
final class AudioConstants {
    static final int audioSource = MediaRecorder.AudioSource.MIC;
    static final int detectThreshold = 1000;
    static final int detectWindow = 64;
    static final int detectOffset = 0;
    static final int preambleLength = 10;
    static final int postambleLength = 10;
    static final double highOutputFrequency = 11025.0;
    static final double lowPreambleFactor = 1.0;
    static final double highPreambleFactor = 1.0;
    /** Steps below the maximum music volume that a playback uses. */
    static final int volumeOffset = 0;
}
