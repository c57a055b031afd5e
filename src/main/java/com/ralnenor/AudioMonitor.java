package com.ralnenor;

/**
 * Listens to the reader through the microphone. Demodulating its frames and handing them to the
 * controller is finished by the A200 issue.
 */
final class AudioMonitor {
    private final CardReaderController controller;
    /** Resends of the current command; reset by each new send. */
    int retryCount;
    private boolean active;

    AudioMonitor(CardReaderController controller) {
        this.controller = controller;
    }

    void start() {
        active = true;
    }

    void stop() {
        active = false;
    }

    boolean isActive() {
        return active;
    }

    /**
     * The audio mode changed.
     */
    void refresh() {
    }
}
