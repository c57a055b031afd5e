package com.ralnenor;

/**
 * Times the reader's answer to each command and takes the inbound data frames. Decoding them
 * into the controller's events is finished by the A200 issue.
 */
final class ResponseTimer {
    private final CardReaderController controller;
    private int code = -1;

    ResponseTimer(CardReaderController controller) {
        this.controller = controller;
    }

    /**
     * Called before each timed send.
     */
    void restart() {
    }

    /**
     * The code of the command whose answer is awaited, -1 when none.
     */
    int currentCode() {
        return code;
    }

    void track(SecureFrame frame) {
    }
}
