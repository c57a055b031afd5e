package com.ralnenor;

/**
 * States of the SwipeDecoder.
 */
final class DecoderState {

    enum Status {
        /** No signal, or a signal that broke off */
        IDLE,
        /** Zero bits before the sync bit */
        PREAMBLE,
        /** The frame's bytes */
        DATA
    }
}
