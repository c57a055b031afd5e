package com.ralnenor;

/**
 * Audio transport switches.
 */
final class AudioFlags {
    /** Doubles the preamble of every frame sent. */
    static boolean extended;
}
