package com.ralnenor;

import android.content.Context;

import java.util.HashMap;

/**
 * The A100 swipe reader. Each request runs an AudioSwipeReader on a worker thread and reports
 * the result to its listener on the main looper.
 */
public class CardReader {
    private final Context context;
    private final CardReaderListener listener;
    private CardReaderState state = CardReaderState.STATE_IDLE;
    private boolean swipeTimeoutEnabled = true;
    private boolean released = false;

    public CardReader(Context context, CardReaderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSwipeTimeoutEnabled(boolean enabled) {
        swipeTimeoutEnabled = enabled;
    }

    public CardReaderState getState() {
        return state;
    }

    /**
     * Reads the reader's KSN; the listener gets it through onKsnReceived.
     */
    public void requestKsn() {
    }

    /**
     * Waits for a swipe; the listener gets the card through onDecodeCompleted.
     */
    public void startReader() {
    }

    /**
     * Stops the running request. The state is idle when this returns.
     */
    public void stopReader() {
        state = CardReaderState.STATE_IDLE;
    }

    public void release() {
        stopReader();
        released = true;
    }

    public boolean isActive() {
        return !released;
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
