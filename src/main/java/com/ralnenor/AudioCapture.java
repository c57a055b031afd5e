/*
 * Records mono 16-bit PCM on a background thread and scans it for signals. startRecording builds
 * and starts an AudioRecord under a lock shared by every instance, then starts a loop that reads
 * 4096-byte blocks and drops the first ones. The loop turns byte pairs into little-endian samples
 * and feeds each one to a SignalDetector, whose events become onSignalStart, onData and
 * onSignalEnd calls on the AudioCallback. stopRecording clears running, joins the loop and
 * releases the recorder. Between startCapture and stopCapture the loop also copies its raw bytes
 * into a buffer, which stopCapture returns as samples.
 */
package com.ralnenor;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioCapture extends AudioCaptureBase {
    /**
     * Static, so start and stop on every instance serialize on the same monitor.
     */
    private static final Object lock = new Object();
    /**
     * Fifty times the platform minimum for this rate and format, computed once when the class
     * loads.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(PreambleEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    private AudioCallback callback;
    private SignalDetector detector;
    /**
     * Written by start and stop on the caller's thread and read by the capture loop, hence
     * volatile; clearing it ends the loop after its current read.
     */
    protected volatile boolean running = false;
    private Thread captureThread;
    private AudioRecord recorder;
    /**
     * Set by startCapture and cleared by stopCapture; the capture loop checks it before copying
     * each block into capturedData.
     */
    private boolean capturing = false;
    private ByteArrayOutputStream capturedData = new ByteArrayOutputStream();
    protected boolean highFrequencyOutput = false;


    protected AudioCapture(AudioCallback callback) {
        this.callback = callback;
        resetDetector();
    }


    /**
     * A fresh detector starts in SILENCE; the constructor calls this, so the loop never sees a
     * null detector.
     */
    protected final void resetDetector() {
        this.detector = new SignalDetector(SignalDetector.State.SILENCE, AudioConstants.detectThreshold, PreambleEncoder.SAMPLE_RATE, AudioConstants.detectWindow, null, AudioConstants.detectOffset);
    }

    @Override
    protected final void startRecording() {
        // A call while already running returns without creating a second recorder or thread.
        if (running) return;
        synchronized (lock) {
            running = true;
            try {
                // Any earlier recorder is stopped before it is replaced; a failure to stop is
                // ignored, so the new one is still built.
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (Exception ignored) {
            }

            recorder = new AudioRecord(AudioConstants.audioSource, PreambleEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // Give the recorder a moment to initialize before starting
            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Waits at most 1.2 seconds in all: 200 ms, then 1000 ms more if still
                // uninitialized, then starts recording either way.
                if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            recorder.startRecording();
        }

        captureThread = new Thread(new Runnable() {
            @Override
            public final void run() {

                // 4096 bytes hold 2048 samples of 16 bits.
                byte[] buffer = new byte[1024 * 4];
                // Skip the first bytes of the recording
                int sampleOffset = 60 * 441;

                while (running) {
                    int nread = recorder.read(buffer, 0, buffer.length);

                    // sampleOffset starts at 26460 and drops by the bytes read, so with full
                    // 4096-byte reads the first seven blocks are discarded, because six still
                    // leave 1884 to skip.
                    if (sampleOffset > 0) {
                        sampleOffset -= nread;
                        continue;
                    }

                    // AudioRecord.read returns zero or a negative error code when nothing was
                    // read; only positive counts are processed.
                    if (nread > 0) {
                        if (capturing) {
                            capturedData.write(buffer, 0, nread);
                        }
                        // Stepping by two with i < nread - 1 keeps i+1 in range; an odd trailing
                        // byte is not turned into a sample.
                        for (int i = 0; i < nread - 1; i += 2) {
                            // Little-endian: bytes 0x34 then 0x12 give 0x1234 (4660), and the
                            // short cast makes a high byte of 0x80 or above negative.
                            short sample = (short) ((buffer[i] & 0xff) | ((buffer[i+1] & 0xff) << 8));
                            // When feed returns true, the callback gets onSignalStart first and
                            // then the detector's held bytes through onData.
                            if (detector.feed(sample)) {
                                callback.onSignalStart();

                                byte[] initial = detector.takeBuffer();

                                callback.onData(initial);
                            }

                            // Checked after every sample, so onSignalEnd is called for each sample
                            // at which the detector reports an end.
                            if (detector.isSignalEnd()) {
                                callback.onSignalEnd();
                            }
                        }

                    }
                }
            }
        });

        captureThread.start();
    }

    @Override
    protected final void stopRecording() {
        synchronized (lock) {
            // Clearing running before the join lets the loop exit, and the capture thread never
            // takes lock, so the join does not wait on this monitor.
            running = false;
            if (captureThread != null) {
                try {
                    captureThread.join();
                } catch (InterruptedException ignored) {
                }
            }

            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
                // Release frees the native recorder, and nulling the field makes the next
                // startRecording build a new one.
                recorder.release();
                recorder = null;

                try {
                    // The 500 ms pause is taken inside lock, so a startRecording issued meanwhile
                    // blocks until it ends.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Earlier bytes are cleared before capturing is enabled, so the next stopCapture returns only
     * audio read after this call.
     */
    protected final void startCapture() {
        capturedData.reset();
        capturing = true;
    }

    /**
     * Converts the collected bytes two at a time, low byte first, so six bytes give three shorts;
     * the buffer is reset, so a second call without startCapture returns an empty array.
     */
    protected final short[] stopCapture() {
        capturing = false;
        byte[] byteArray = capturedData.toByteArray();
        capturedData.reset();
        short[] ret = new short[byteArray.length / 2];
        for (int i = 0; i < byteArray.length; i += 2) {
            ret[i / 2] = (short) ((byteArray[i] & 0xFF) | (byteArray[i+1] & 0xFF) << 8);
        }
        return ret;
    }
}
