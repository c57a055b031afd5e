package com.ralnenor;

/**
 * The commands sent to the A100 reader, and their encoding as audio: a frame with no payload, in
 * the F2F signal that SwipeDecoder describes, at 2000 bits/s.
 */
final class AudioCommand {
    private static final double CELL = 44100.0 / 2000;
    /** Swing of the 8-bit samples around their midpoint 128 */
    private static final int SWING = 120;

    enum Type {
        GET_KSN(SwipeParser.Format.COMMAND_GET_KSN),
        ENABLE_SWIPE(SwipeParser.Format.COMMAND_ENABLE_SWIPE);

        private final SwipeParser.Format format;

        Type(SwipeParser.Format format) {
            this.format = format;
        }
    }

    /**
     * Encodes a command as 8-bit unsigned stereo PCM at 44.1 kHz, to be played as a static track.
     * @param legacyAudio true for devices that need the legacy waveform: both channels in phase.
     *                    Otherwise the right channel is the left one turned over, which doubles the
     *                    swing across the jack.
     * @return the PCM bytes
     */
    static byte[] encode(Type command, boolean legacyAudio) {
        // An empty frame: id, length 0, and the check byte, which is the id again
        byte id = (byte) command.format.id();
        byte[] frame = {id, 0, id};
        // 16 preamble zeros, the sync 1, the frame's bits and two closing zeros
        int bitCount = 16 + 1 + frame.length * 8 + 2;
        byte[] pcm = new byte[2 * (int) Math.round(bitCount * CELL)];
        int level = 1;
        for (int i = 0; i < bitCount; i++) {
            int bit = i == 16 ? 1 : i > 16 && i < bitCount - 2 ? frame[(i - 17) / 8] >> (7 - (i - 17) % 8) & 1 : 0;
            int start = (int) Math.round(i * CELL);
            int middle = (int) Math.round((i + 0.5) * CELL);
            int end = (int) Math.round((i + 1) * CELL);
            for (int n = start; n < end; n++) {
                if (n == start || (bit == 1 && n == middle)) {
                    level = -level;
                }
                pcm[2 * n] = (byte) (128 + SWING * level);
                pcm[2 * n + 1] = (byte) (128 + (legacyAudio ? SWING : -SWING) * level);
            }
        }
        return pcm;
    }
}
