package com.ralnenor;

import com.ralnenor.CardReaderSdk.ReaderError;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Listens to the reader through the microphone (AudioCapture). Each signal is demodulated with the
 * inverse of the modulator and cut into frames: status records go to handleResponse, data frames
 * to CardReaderController.dispatchResponse. A frame whose checksum fails ends the signal with
 * CRC_ERROR.
 */
final class AudioMonitor {
    private final CardReaderController controller;
    /** Resends of the current command; reset by each new send. */
    int retryCount;
    private AudioCapture capture;
    /** The samples held from before the signal's start. */
    private final ByteArrayOutputStream preRoll = new ByteArrayOutputStream();

    AudioMonitor(CardReaderController controller) {
        this.controller = controller;
    }

    void start() {
        if (capture != null) {
            return;
        }
        capture = new AudioCapture(new AudioCallback() {
            @Override
            void onSignalStart() {
                ControllerState.timer.stop();
                preRoll.reset();
                capture.startCapture();
            }

            @Override
            void onData(byte[] data) {
                preRoll.write(data, 0, data.length);
            }

            @Override
            void onSignalEnd() {
                byte[] held = preRoll.toByteArray();
                short[] captured = capture.stopCapture();
                short[] samples = new short[held.length / 2 + captured.length];
                for (int i = 0; i < held.length / 2; i++) {
                    samples[i] = (short) ((held[2 * i] & 0xFF) | (held[2 * i + 1] << 8));
                }
                System.arraycopy(captured, 0, samples, held.length / 2, captured.length);
                received(PreambleEncoder.decode(samples, SignalConfig.carrierHz));
            }

            @Override
            void onSendDuration(int milliseconds) {
            }
        });
        capture.startRecording();
    }

    void stop() {
        if (capture != null) {
            capture.stopRecording();
            capture = null;
        }
    }

    boolean isActive() {
        return capture != null;
    }

    /**
     * The audio mode changed: the recording starts again.
     */
    void refresh() {
        if (isActive()) {
            stop();
            start();
        }
    }

    /**
     * Status records are four bytes (F1 status cmd chk); data frames are five plus their length.
     */
    private void received(byte[] bytes) {
        int at = 0;
        while (at < bytes.length) {
            int size = (bytes[at] & 0xFF) == 0xF1 ? 4
                    : at + 4 <= bytes.length ? 5 + (((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF)) : 0;
            if (size == 0 || at + size > bytes.length
                    || Checksum.compute(Arrays.copyOfRange(bytes, at, at + size - 1)) != bytes[at + size - 1]) {
                controller.onError(ReaderError.CRC_ERROR, "");
                return;
            }
            if (size == 4) {
                controller.handleResponse(new ResponseCommand(bytes[at + 2], bytes[at + 1]));
            } else {
                CardReaderController.dispatchResponse(new SecureFrame(bytes[at], bytes[at + 1],
                        Arrays.copyOfRange(bytes, at + 4, at + size - 1)));
            }
            at += size;
        }
    }
}
