/*
 * Plays bytes as sound through an AudioTrack. Each send starts its own thread, which picks a
 * carrier frequency and preamble lengths and encodes the data with PreambleEncoder into 8-bit
 * stereo PCM. The thread then reports the expected duration, sets the music stream volume and
 * plays the clip in static mode. It holds volumeLock from the volume change to the end of
 * playback, so clips play one after another, and finish takes the same lock to release the last
 * track.
 */
package com.ralnenor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class AudioTrackSink extends DataSink {
    private EmvDevice controller;
    /**
     * Static, so sends and finish on every instance share one lock.
     */
    private static final Object volumeLock = new Object();
    private AudioTrack audioTrack;
    private AudioCallback callback;
    private boolean muted;

    protected AudioTrackSink(EmvDevice controller, AudioCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    protected final void send(byte[] data) {
        Thread audioThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                int actualPreamble = AudioConstants.preambleLength;
                int actualTrailer = AudioConstants.postambleLength;

                // Either flag doubles the preamble; the trailer is unchanged.
                if (AudioFlags.extended || AudioCallback.doublePreamble) {
                    actualPreamble *= 2;
                }

                double frequency = 3000.0;

                if (callback.highFrequencyOutput) {
                    frequency = AudioConstants.highOutputFrequency;
                }

                // At the high frequency both lengths are scaled by 3.675 and rounded up, so a
                // preamble of 20 becomes 74.
                if (frequency == AudioConstants.highOutputFrequency) {
                    actualPreamble = (int) Math.ceil(actualPreamble * 3.675);
                    actualTrailer = (int) Math.ceil(actualTrailer * 3.675);
                }

                byte[] encoded = null;

                // A narrow window around 3000 selects the low preamble factor, and any other
                // frequency takes the high one.
                if (frequency > 2999 && frequency < 3001) {
                    encoded = PreambleEncoder.encode(data, frequency, false, actualPreamble, actualTrailer, AudioConstants.lowPreambleFactor);
                } else {
                    encoded = PreambleEncoder.encode(data, frequency, false, actualPreamble, actualTrailer, AudioConstants.highPreambleFactor);
                }

                // Playback time of the encoded data in milliseconds, plus a margin
                int sleep = (int) Math.ceil((encoded.length * 1000.0) / 88200.0);
                // For 8820 encoded bytes, ceil(8820000 / 88200) = 100, so sleep is 130 ms.
                sleep += 30;

                // Reported before volumeLock is taken, so the value does not include any wait for
                // an earlier clip.
                callback.onSendDuration(sleep);

                synchronized (volumeLock) {
                    AudioManager audioManager = (AudioManager) controller.getContext().getSystemService(Context.AUDIO_SERVICE);

                    // The target is the stream maximum less volumeOffset, and muted adds 4 capped
                    // at the maximum: a maximum of 15 with an offset of 2 gives 13, or 15 when
                    // muted.
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConstants.volumeOffset;

                    if (muted) {
                        maxVolume = Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), maxVolume + 4);
                    }

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

                    // If the system kept a different level, the status is reported and the same
                    // level is set again with FLAG_SHOW_UI.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
                        controller.reportStatus(EmvDevice.Status.VOLUME_WARNING_NOT_ACCEPTED, "");
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                    }

                    if (audioTrack != null) {
                        try {
                            audioTrack.stop();
                            audioTrack.release();
                            audioTrack = null;
                        } catch (Exception ignored) {
                        }
                    }

                    // In MODE_STATIC the whole clip must fit the buffer, so the size is the larger
                    // of the platform minimum and the clip length.
                    int size = Math.max(AudioTrack.getMinBufferSize(PreambleEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), encoded.length);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, PreambleEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, size, AudioTrack.MODE_STATIC);
                    audioTrack.setStereoVolume(1.0F, 1.0F);
                    audioTrack.write(encoded, 0, encoded.length);
                    try {
                        audioTrack.play();
                    } catch (Exception ignored) {
                    }

                    try {
                        // Sleeping inside volumeLock keeps another send or finish from replacing
                        // or releasing this track until it has played.
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        audioThread.start();
    }

    @Override
    protected final void finish() {
        // Waits for any clip still playing, since a send holds this lock through its sleep.
        synchronized (volumeLock) {
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Takes effect at the next send's volume step.
     */
    protected final void toggleMute() {
        muted = !muted;
    }
    protected final void unmute() {
        muted = false;
    }
}
