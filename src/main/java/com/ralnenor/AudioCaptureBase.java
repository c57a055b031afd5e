package com.ralnenor;

/**
 * A recorder of the reader's signal.
 */
abstract class AudioCaptureBase {
    protected abstract void startRecording();

    protected abstract void stopRecording();
}
