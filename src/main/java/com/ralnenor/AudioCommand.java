package com.ralnenor;

/**
 * The commands sent to the A100 reader, and their encoding as audio.
 */
final class AudioCommand {

    enum Type {
        GET_KSN,
        ENABLE_SWIPE
    }

    /**
     * Encodes a command as 8-bit unsigned stereo PCM at 44.1 kHz, to be played as a static track.
     * @param legacyAudio true for devices that need the legacy waveform
     * @return the PCM bytes, or null if the command cannot be encoded
     */
    static byte[] encode(Type command, boolean legacyAudio) {
        return null;
    }
}
