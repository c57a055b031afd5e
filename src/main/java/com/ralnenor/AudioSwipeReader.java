/*
 * Runs one command exchange with an audio-jack card reader on its own thread. run raises the music
 * stream volume, opens a 44.1 kHz microphone recorder, and plays the encoded command through a
 * static AudioTrack. It then hands control to decodeSwipeLoop, which feeds microphone samples into
 * SwipeDecoder block by block until a frame decodes, a timeout elapses or interrupt clears
 * running. Every exit after the initial interrupt check goes through finish, which releases
 * recorder and track, restores the volume captured in the constructor and posts the final
 * ReaderState to the Handler. Results stay in decodeResult, ksn and cardData for the getters.
 */
package com.ralnenor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.HashMap;

final class AudioSwipeReader implements Runnable {
    /**
     * Reads per second of audio: 25 on API level 7, on one listed model and on one manufacturer's
     * devices, and 100 elsewhere. It sets both the block size and how timeouts given in seconds
     * become counts of reads.
     */
    private static final int bufferFactor = (Build.VERSION.SDK_INT == 7 || Build.MODEL.equalsIgnoreCase("XT702") || Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 25 : 100;
    /**
     * Samples per read: 44100 / 100 = 441 (10 ms), or 44100 / 25 = 1764 (40 ms).
     */
    private static final int bufferSize = 44100 / bufferFactor;
    /**
     * Half a second counted in reads: 50, or 12 when bufferFactor is 25, because 12.5 is
     * truncated.
     */
    private static final int halfSecondReads = (int) (0.5D * bufferFactor);
    private final SwipeDecoder.SampleSource sampleSource;
    private final SwipeDecoder.SampleSink sampleSink;
    private final int deviceBufferSize = DeviceCompat.getBufferSize();
    private Handler handler;
    private Context context;
    private AudioCommand.Type command;
    private SwipeDecoder decoder;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private ReaderState state;
    /**
     * Cleared by interrupt from another thread and by finish. It is volatile so the loops in
     * warmUpRecorder and decodeSwipeLoop see the change at their next read.
     */
    private volatile boolean running;
    private AudioManager audioManager;
    private int originalVolume;
    /**
     * Maximum music volume plus DeviceCompat's offset, which is zero or negative. run drives the
     * stream to this level before playing the command.
     */
    private int targetVolume;
    private int timeoutReads;
    private boolean legacyAudio;
    /**
     * Encoded command audio; its byte length also sets the GET_KSN timeout in decodeSwipeLoop.
     */
    private byte[] recordedData;
    private String ksn;
    private HashMap<String, String> cardData;
    private CardReader.CardReaderError decodeResult;
    // Set once the decoder has seen the first data byte
    private boolean cardDetected;

    public AudioSwipeReader(Handler handler, Context context, AudioCommand.Type command,
                            double timeoutSeconds, boolean useDefaultAudio) {
        this.sampleSource = DeviceCompat.createSource(false);
        this.sampleSink = DeviceCompat.createSink();
        this.decoder = new SwipeDecoder(this.sampleSource, 2000, 44100, this.sampleSink, null, this.deviceBufferSize);
        this.recordedData = null;
        this.ksn = "";
        this.cardData = new HashMap();
        this.cardDetected = false;
        this.handler = handler;
        this.context = context;
        this.command = command;
        // Example: a 10 s timeout with bufferFactor 100 gives (int) (100 * 10.5) = 1050 reads, or
        // 10.5 s of input.
        this.timeoutReads = (int) (bufferFactor * (timeoutSeconds + 0.5D));
        this.running = false;
        this.state = ReaderState.IDLE;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The volume captured here is restored by finish.
        this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.targetVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + DeviceCompat.getVolumeOffset();
        // Legacy encoding is chosen only when the caller did not ask for default audio and the
        // model is on DeviceCompat's legacy list.
        this.legacyAudio = !useDefaultAudio ? DeviceCompat.needsLegacyAudio() : false;
    }

    /**
     * Before run starts, this makes run return without touching audio. During decoding, the
     * cleared flag makes the loop finish with INTERRUPTED at its next block, and the state check
     * after a decode lets an interrupt override the decoded result.
     */
    final void interrupt() {
        this.running = false;
        this.state = ReaderState.INTERRUPTED;
    }

    @Override
    public final void run() {
        // An interrupt that came before the run began ends it before any audio is touched.
        if (this.state == ReaderState.INTERRUPTED) {
            return;
        }
        this.running = true;
        // Reads must keep pace with 44.1 kHz input.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        boolean volumeSet = false;
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.targetVolume) {
            // The first attempt is made without UI. If the volume did not change, the second call
            // uses FLAG_SHOW_UI. volumeSet is not rechecked after that call, so this run still
            // fails to start.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.targetVolume, AudioManager.FLAG_VIBRATE);
            if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == this.targetVolume) {
                volumeSet = true;
            }
            if (!volumeSet) {
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.targetVolume, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            volumeSet = true;
        }
        if (!volumeSet) {
            this.finish(ReaderState.FAIL_TO_START, "Volume warning not accepted");
        } else {
            // Releases a recorder left from an earlier run on this object before opening a new
            // one.
            if (this.audioRecord != null) {
                this.audioRecord.stop();
                this.audioRecord.release();
            }
            // Mic source, 44.1 kHz, mono, 16-bit PCM. The 220500-byte buffer holds 110250 samples,
            // which is 2.5 s of input.
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 220500);
            boolean recorderReady = false;
            if (this.audioRecord != null) {
                // A recorder that failed to initialize is released at once, so finish does not
                // meet it later.
                if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    recorderReady = true;
                } else {
                    this.audioRecord.release();
                    this.audioRecord = null;
                }
            }
            if (!recorderReady) {
                this.finish(ReaderState.FAIL_TO_START, "Failed to start recording");
            } else {
                if (this.audioRecord != null && this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    this.audioRecord.startRecording();
                } else {
                    recorderReady = false;
                }
                if (!recorderReady) {
                    this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
                } else {
                    // Recording is already running at this point, so input during playback is
                    // captured from its first sample. A null or empty encoding fails the start.
                    this.recordedData = AudioCommand.encode(this.command, this.legacyAudio);
                    if (this.recordedData != null && this.recordedData.length != 0 && this.warmUpRecorder()) {
                        byte[] data = this.recordedData;
                        this.releaseTrack();
                        // Static-mode track, stereo 8-bit PCM at 44.1 kHz. The whole command must be
                        // written before play().
                        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, data.length, AudioTrack.MODE_STATIC);
                        this.audioTrack.write(data, 0, data.length);
                        this.audioTrack.setStereoVolume(1.0F, 1.0F);
                        boolean trackReady = false;
                        if (this.audioTrack != null) {
                            if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                                this.audioTrack.play();
                                // Any play state other than playing counts as a failure to start.
                                if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    trackReady = true;
                                }
                            } else {
                                this.audioTrack.release();
                                this.audioTrack = null;
                            }
                        }
                        if (!trackReady) {
                            this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
                        } else {
                            // From here on, decodeSwipeLoop owns the recorder and track until it
                            // calls finish.
                            this.decodeSwipeLoop();
                        }
                    } else {
                        this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
                    }
                }
            }
        }
    }

    /**
     * Returns true at once on devices not listed in useRecordLoop. Otherwise it reads and discards
     * bufferFactor reads (one second). It returns false after a failed read, which has already
     * called finish, and after an interrupt.
     */
    private boolean warmUpRecorder() {
        boolean recording = true;
        if (!DeviceCompat.useRecordLoop) {
            return true;
        } else {
            short[] shortData = new short[bufferSize];
            int warmUpReads = bufferFactor;
            int samplesRead;
            // The post-decrement runs the body bufferFactor times: 100 reads of 441 samples or 25
            // of 1764, one second either way.
            while (recording && this.running && warmUpReads-- > 0) {
                samplesRead = this.audioRecord.read(shortData, 0, bufferSize);
                if (samplesRead <= 0) {
                    this.finish(ReaderState.ERROR, "Record failed");
                    recording = false;
                }
            }
            return recording && this.running;
        }
    }

    /**
     * Reads one block per pass and feeds each sample to the decoder until a frame completes, then
     * demodulates and parses it and ends through finish. It also ends on a failed read, on a
     * timeout counted in reads, or when running goes false.
     */
    private void decodeSwipeLoop() {
        short[] audioBuffer = new short[bufferSize];
        // The command is stereo 8-bit at 44.1 kHz, which is 88200 bytes per second; for example,
        // 44100 bytes last 0.5 s.
        double recordDuration = this.recordedData.length / 88200.0D;
        int endTimeoutReads = halfSecondReads;
        // For GET_KSN the limit is half a second plus the command's play time plus the format's
        // timeout. With bufferFactor 100, 0.5 s of command and a 2 s format timeout, this gives 50
        // + (int) (2.5 * 100) = 300 reads. Other commands use the caller's timeout.
        if (this.command == AudioCommand.Type.GET_KSN) {
            endTimeoutReads = endTimeoutReads + ((int) ((recordDuration + SwipeParser.Format.COMMAND_GET_KSN.timeoutSeconds()) * bufferFactor));
        } else {
            endTimeoutReads = this.timeoutReads;
        }

        ReaderState nextState;
        // Only ENABLE_SWIPE waits for a card; every other command is reported as waiting for a
        // KSN.
        if (this.command == AudioCommand.Type.ENABLE_SWIPE) {
            nextState = ReaderState.RECORDING_CARD;
        } else {
             nextState = ReaderState.RECORDING_KSN;
        }

        // notifyState also stores the state, and the swipe-detected check below relies on it.
        this.notifyState(nextState, "");
        this.cardDetected = false;
        int totalBlocksRead = 0;
        while (true) {
            if (this.running) {
                int samplesRead = this.audioRecord.read(audioBuffer, 0, bufferSize);
                if (samplesRead <= 0) {
                    this.finish(ReaderState.ERROR, "Record failed");
                    return;
                }

                ++totalBlocksRead;
                short[] samples = audioBuffer;
                int sampleCount = audioBuffer.length;
                nextState = null;

                byte[] decodedData;
                int blocksRead;
                // Leaving this block through break skips the empty default below, so decodedData
                // holds the decoder's frame. Falling out of the for loop means no frame completed
                // in this read.
                scan:
                {
                    for (int index = 0; index < sampleCount; ++index) {
                        short sample = samples[index];
                        // Decoder completed a frame
                        if (this.decoder.feed(sample)) {
                            // Samples after the completing one in this block are not fed to the
                            // decoder.
                            decodedData = this.decoder.getFrame();
                            blocksRead = totalBlocksRead;
                            break scan;
                        } else {
                            if (!this.cardDetected) {
                                if (this.decoder.getState() == DecoderState.Status.DATA && this.decoder.hasData()) {
                                    // Check format marker as soon as 1st data byte seen
                                    byte byteRead = this.decoder.readByte();
                                    // Is Marker?
                                    if (byteRead >= SwipeParser.Format.FORMAT_ID_6.id() && byteRead <= SwipeParser.Format.FORMAT_ID_52.id()) {
                                        // Yes, switch state
                                        if (this.state == ReaderState.RECORDING_CARD) {
                                            // state is RECORDING_CARD only under ENABLE_SWIPE, and
                                            // only until this notification replaces it, so the
                                            // event is posted at most once.
                                            this.notifyState(ReaderState.CARD_SWIPE_DETECTED, "");
                                        }
                                    }
                                    // Stop Checking
                                    this.cardDetected = true;
                                }
                            }
                        }
                    }

                    blocksRead = totalBlocksRead;
                    decodedData = new byte[0];
                }

                boolean timedOut = false;
                // Once data has started, a pass that ends with no frame and the decoder back in
                // IDLE counts as a timeout, whatever time has passed.
                if (this.cardDetected && decodedData.length == 0 && this.decoder.getState() == DecoderState.Status.IDLE) {
                    timedOut = true;
                }
                // No data seen before the timeout elapsed
                if (!this.cardDetected && blocksRead >= endTimeoutReads) {
                    timedOut = true;
                }

                if (!timedOut) {
                    // With no frame and no timeout, the continue below reads the next block.
                    if (decodedData.length > 0) {
                        decodedData = SwipeParser.demodulate(decodedData);
                        byte[] frameData = decodedData;
                        // A null result, or one of a single byte or less, takes the failure
                        // branch.
                        if (decodedData != null && decodedData.length > 1) {
                            // SUCCESS!
                            this.decodeResult = CardReader.CardReaderError.DECODE_SUCCESS;
                            nextState = ReaderState.DECODE_KSN_SUCCESS;
                            if (this.command != AudioCommand.Type.GET_KSN) {
                                // parseCardData fills the same map that getCardData returns;
                                // verifyCardData then decides between success and failure.
                                SwipeParser.parseCardData(frameData, this.cardData);
                                if (!SwipeParser.verifyCardData(frameData, this.cardData)) {
                                    this.decodeResult = CardReader.CardReaderError.DECODE_UNKNOWN_ERROR;
                                    nextState = ReaderState.DECODE_CARD_FAIL;
                                } else {
                                    nextState = ReaderState.DECODE_CARD_SUCCESS;
                                }
                            } else {
                                this.ksn = SwipeParser.extractKsn(frameData);
                                // An empty KSN counts as a failure even though a frame decoded.
                                if (this.ksn.equalsIgnoreCase("")) {
                                    this.decodeResult = CardReader.CardReaderError.DECODE_UNKNOWN_ERROR;
                                    nextState = ReaderState.DECODE_KSN_FAIL;
                                }
                            }
                        } else {
                            // FAILURE
                            this.decodeResult = SwipeParser.errorFor(decodedData);
                            if (this.command != AudioCommand.Type.GET_KSN) {
                                // An empty frame is reported as a swipe timeout
                                if (SwipeParser.isEmptyFrame(decodedData)) {
                                    nextState = ReaderState.TIMEOUT;
                                    // getDecodeResult then returns DECODE_SUCCESS for this
                                    // timeout.
                                    this.decodeResult = CardReader.CardReaderError.DECODE_SUCCESS;
                                } else {
                                    nextState = ReaderState.DECODE_CARD_FAIL;
                                }
                            } else {
                                nextState = ReaderState.DECODE_KSN_FAIL;
                            }
                        }

                        // An interrupt that arrived while this block was being decoded overrides
                        // the decoded outcome.
                        if (this.state == ReaderState.INTERRUPTED) {
                            this.finish(ReaderState.INTERRUPTED, "Interrupted");
                            return;
                        }

                        // Only the finish reason differs: a fixed text for TIMEOUT, empty for
                        // DECODE_SWIPE_FAIL, and the result name otherwise.
                        if (nextState == ReaderState.TIMEOUT) {
                            this.finish(ReaderState.TIMEOUT, "Card swipe Timeout");
                        } else if (this.decodeResult == CardReader.CardReaderError.DECODE_SWIPE_FAIL) {
                            this.finish(nextState, "");
                        } else {
                            this.finish(nextState, "DecodeResult: " + this.decodeResult.name());
                        }

                        return;
                    }
                    continue;
                }

                // A timeout is reported as NO_KSN_DETECTED for GET_KSN and as TIMEOUT for other
                // commands.
                if (this.command == AudioCommand.Type.GET_KSN) {
                    this.finish(ReaderState.NO_KSN_DETECTED, "");
                } else {
                    this.finish(ReaderState.TIMEOUT, "");
                }
                return;
            }
            // Reaching this point means interrupt cleared running before this read.
            this.finish(ReaderState.INTERRUPTED, "Interrupted.");
            return;
        }
    }

    /**
     * Releases recorder and track, puts the music volume back to the level read in the
     * constructor, and posts nextState last, so a listener handling the message finds the audio
     * devices already released.
     */
    private void finish(ReaderState nextState, String reason) {
        this.running = false;
        if (this.audioRecord != null) {
            // stop is skipped on an uninitialized recorder; release runs either way.
            if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                this.audioRecord.stop();
            }

            this.audioRecord.release();
            this.audioRecord = null;
        }

        this.releaseTrack();
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
        }

        this.notifyState(nextState, reason);
    }

    /**
     * Message code 2 carries the state ordinal in both arg1 and arg2 and the reason as obj, so
     * receivers depend on ReaderState's declaration order.
     */
    private void notifyState(ReaderState nextState, String reason) {
        this.state = nextState;
        Message message = this.handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), reason);
        this.handler.sendMessage(message);
    }

    private void releaseTrack() {
        if (this.audioTrack != null) {
            // release() runs whether or not the track was initialized.
            if (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                this.audioTrack.stop();
            }

            this.audioTrack.release();
            this.audioTrack = null;
        }

    }

    final CardReader.CardReaderError getDecodeResult() {
        return this.decodeResult;
    }

    /**
     * Stays empty unless a GET_KSN run decodes a KSN.
     */
    final String getKsn() {
        return this.ksn;
    }

    /**
     * Returns the field itself, the map that parseCardData fills.
     */
    final HashMap<String, String> getCardData() {
        return this.cardData;
    }

    /**
     * Read only in run, so a call after run has begun does not affect that run.
     */
    final void setTargetVolume(int volume) {
        this.targetVolume = volume;
    }

    /**
     * Read when run encodes the command, and overrides the choice made in the constructor.
     */
    final void setLegacyAudio(boolean useLegacy) {
        this.legacyAudio = useLegacy;
    }

    /**
     * notifyState sends ordinals, so adding or reordering constants changes the numbers that
     * receivers see.
     */
    enum ReaderState {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_KSN_DETECTED,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL
    }
}
