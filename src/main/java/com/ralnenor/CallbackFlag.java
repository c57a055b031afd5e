package com.ralnenor;

/**
 * The session engine's listener: ready turns true once the EmvDevice is up, which
 * CardReaderController.startSession polls from another thread.
 */
final class CallbackFlag {
    final CardReaderController controller;
    volatile boolean ready;

    CallbackFlag(CardReaderController controller) {
        this.controller = controller;
    }
}
