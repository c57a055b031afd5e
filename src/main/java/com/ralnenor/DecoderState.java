package com.ralnenor;

/**
 * States of the SwipeDecoder.
 */
final class DecoderState {

    enum Status {
        IDLE,
        DATA
    }
}
