package com.ralnenor;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Audio settings shared by every device; DeviceCompat adds the per-model tables.
 */
class DeviceBase {
    static boolean hasQuirkA;
    static boolean hasQuirkB;
    static boolean hasQuirkC;
    static boolean hasQuirkD;
    static boolean hasQuirkE;
    static boolean hasQuirkF;

    /**
     * The recorder's minimum buffer, in bytes, for 16-bit mono input at 44.1 kHz.
     */
    static int getBufferSize() {
        return AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * @param inverted true for devices whose microphone input is turned over
     */
    static SwipeDecoder.SampleSource createSource(boolean inverted) {
        return new SwipeDecoder.SampleSource(inverted);
    }

    static SwipeDecoder.SampleSink createSink() {
        return new SwipeDecoder.SampleSink();
    }
}
