package com.ralnenor;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

/**
 * The A100 swipe reader. Each request runs an AudioSwipeReader on a worker thread and reports
 * the result to its listener on the main looper. A new request or a stop supersedes the run before
 * it, whose later messages are then dropped.
 */
public class CardReader {
    /** How long a swipe run listens, in seconds */
    private static final double SWIPE_TIMEOUT_SECONDS = 20;
    private final Context context;
    private final CardReaderListener listener;
    private final AudioManager audioManager;
    private CardReaderState state = CardReaderState.STATE_IDLE;
    private boolean swipeTimeoutEnabled = true;
    private boolean released = false;
    private AudioSwipeReader run;
    // The KSN the reader last gave; it goes with every card
    private String ksn = "";

    public CardReader(Context context, CardReaderListener listener) {
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * With the timeout off, a swipe run that hears no card is started again instead of reporting
     * onReaderReady.
     */
    public void setSwipeTimeoutEnabled(boolean enabled) {
        swipeTimeoutEnabled = enabled;
    }

    public CardReaderState getState() {
        return state;
    }

    /**
     * Reads the reader's KSN; the listener gets it through onKsnReceived, or "" if none came.
     */
    public void requestKsn() {
        start(AudioCommand.Type.GET_KSN, CardReaderState.STATE_RECORDING_KSN);
    }

    /**
     * Waits for a swipe; the listener gets the card through onDecodeCompleted.
     */
    public void startReader() {
        start(AudioCommand.Type.ENABLE_SWIPE, CardReaderState.STATE_RECORDING_CARD);
    }

    private void start(AudioCommand.Type command, CardReaderState next) {
        if (released) {
            return;
        }
        stopReader();
        RunHandler handler = new RunHandler();
        run = new AudioSwipeReader(handler, context, command, SWIPE_TIMEOUT_SECONDS, false);
        handler.run = run;
        state = next;
        new Thread(run, "A100 reader").start();
    }

    /**
     * Stops the running request. The state is idle when this returns.
     */
    public void stopReader() {
        if (run != null) {
            run.interrupt();
            run = null;
        }
        state = CardReaderState.STATE_IDLE;
    }

    public void release() {
        stopReader();
        released = true;
    }

    public boolean isActive() {
        return !released && audioManager.isWiredHeadsetOn();
    }

    /**
     * Maps a state of the current run to the listener's callbacks.
     */
    private void onRunState(AudioSwipeReader.ReaderState runState, String reason) {
        AudioSwipeReader current = run;
        switch (runState) {
            case RECORDING_CARD:
                listener.onWaitingForSwipe();
                return;
            case CARD_SWIPE_DETECTED:
                listener.onSwipeDetected();
                return;
            case TIMEOUT:
                if (!swipeTimeoutEnabled) {
                    startReader();
                    return;
                }
                break;
            case RECORDING_KSN:
                return;
        }
        state = CardReaderState.STATE_IDLE;
        switch (runState) {
            case DECODE_KSN_SUCCESS:
                ksn = current.getKsn();
                listener.onKsnReceived(ksn);
                break;
            case DECODE_KSN_FAIL:
            case NO_KSN_DETECTED:
                listener.onKsnReceived("");
                break;
            case DECODE_CARD_SUCCESS:
                HashMap<String, String> cardData = current.getCardData();
                cardData.put("ksn", ksn);
                listener.onDecodeCompleted(cardData);
                break;
            case DECODE_CARD_FAIL:
                listener.onDecodeError(current.getDecodeResult());
                break;
            case TIMEOUT:
                listener.onReaderReady();
                break;
            default:
                // ERROR and FAIL_TO_START; INTERRUPTED comes only from a superseded run
                listener.onReaderError(reason);
                break;
        }
    }

    /**
     * Takes the messages of one run, and drops them once another run has superseded it.
     */
    private final class RunHandler extends Handler {
        private AudioSwipeReader run;

        RunHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 2 && run == CardReader.this.run) {
                onRunState(AudioSwipeReader.ReaderState.values()[message.arg1], (String) message.obj);
            }
        }
    }

    public enum CardReaderState {
        STATE_IDLE,
        STATE_RECORDING_KSN,
        STATE_RECORDING_CARD
    }

    public enum CardReaderError {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_UNKNOWN_ERROR
    }

    /**
     * Events of the A100 reader, delivered on the main looper.
     */
    public interface CardReaderListener {
        void onKsnReceived(String ksn);

        void onSwipeDetected();

        void onDecodeCompleted(HashMap<String, String> results);

        void onDecodeError(CardReaderError error);

        void onReaderError(String errorMessage);

        void onInterrupted();

        void onNoDevice();

        void onReaderReady();

        void onWaitingForSwipe();

        void onWaitingForDevice();

        void onDevicePluggedIn();

        void onDeviceUnplugged();
    }
}
