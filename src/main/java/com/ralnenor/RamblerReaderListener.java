/*
 * Turns the callbacks of one CardReader into connection and swipe events on the manager passed in.
 * startReader creates the reader on the main thread, and requestKsn asks it for a KSN.
 * onKsnReceived asks again on each empty answer until one arrives, then reports the reader
 * connected. onDecodeCompleted builds a Card from the decoded fields. The reader's own swipe
 * timeout is switched off and replaced by a CountDownTimer here, started when the reader starts
 * from idle and cancelled on a completed swipe or a stop. lock serializes starting and stopping
 * the reader against the timer's timeout.
 */
package com.ralnenor;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.CardReader.CardReaderError;
import com.ralnenor.CardReader.CardReaderListener;
import com.ralnenor.CardReader.CardReaderState;
import com.ralnenor.models.Card;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

import java.util.HashMap;

public final class RamblerReaderListener implements CardReaderListener {
    private final CardFlightReaderManager callback;
    /**
     * Set to 12 in the constructor; a reader giving only empty KSNs is reported as timed out once
     * 12 delayed requests were made.
     */
    private final int maxKsnAttempts;
    private final Context context;
    /**
     * Length of a freshly reset swipe timer.
     */
    private int swipeTimeoutSeconds = 30;
    /**
     * Seconds left on the swipe timer, lowered once per tick; a restart without reset resumes from
     * here. It stays -1 until the first reset.
     */
    private int remainingSeconds = -1;
    private CardReader reader;
    private CountDownTimer swipeTimer;
    private boolean swipeTimeoutEnabled = true;
    /**
     * Reset by startReader and counted up by each delayed KSN request.
     */
    private int ksnAttempts;
    /**
     * Set while a KSN is awaited; while it is set, unknown decode errors are not reported as
     * failed swipes.
     */
    private boolean ksnRequested = false;

    private final Object lock = new Object();

    public RamblerReaderListener(Context context, CardFlightReaderManager callback) {
        this.context = context;
        this.callback = callback;
        maxKsnAttempts = 12;
    }

    /**
     * An inactive reader counts as disconnected; an active one is restarted with a full timer.
     */
    public void onReaderIdle() {
        if (!reader.isActive()) {
            callback.readerDisconnected();
        } else {
            startReaderIfIdle(true);
        }
    }

    public boolean isReaderActive() {
        return reader != null && reader.isActive();
    }

    // When disabled, the reader is powered back on instead of reporting a swipe timeout.
    public void setSwipeTimeoutEnabled(boolean enabled) {
        Logging.logVerbose("RamblerReader: override swipe timeout: " + enabled);
        swipeTimeoutEnabled = enabled;
    }

    /**
     * Each call schedules one attempt on the main thread 100 ms later. The attempt reports
     * deviceTimeout instead when there is no reader or 12 attempts were already made.
     */
    public synchronized void requestKsn() {
        Logging.logDebug("getKsn attempt: " + ksnAttempts);
        if (callback == null) {
            return;
        }
        ksnRequested = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (reader == null || ksnAttempts >= maxKsnAttempts) {
                    callback.deviceTimeout();
                } else {
                    ksnAttempts++;
                    reader.requestKsn();
                    Logging.logDebug("getKsn ReaderState = " + reader.getState().toString());
                }
            }

        }, 100);
    }

    /**
     * The reader is created later on the main thread, so the field keeps its old value until the
     * posted task runs; a runtime exception there is swallowed.
     */
    public void startReader() {
        synchronized (lock) {
            ksnAttempts = 0;

            final RamblerReaderListener listener = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        reader = new CardReader(context, listener);
                        // Its own timeout is off because this class runs the swipe timer itself.
                        reader.setSwipeTimeoutEnabled(false);
                        // A fresh reader that is not idle is stopped so that it starts from idle.
                        if (reader.getState() != CardReaderState.STATE_IDLE) {
                            reader.stopReader();
                        }
                    } catch (java.lang.RuntimeException exception) {
                    }

                }
            });

        }

    }

    /**
     * Unlike stopIfActive, this also releases the reader and clears the field, so later events
     * find no reader.
     */
    public void stopReader() {
        synchronized (lock) {
            Logging.logVerbose("readerController=" +
                    ((reader == null) ? "null" : "?") +
                    " readerState=" + ((reader == null) ? "null" : reader.getState()));
            if (reader != null) {
                if (reader.getState() != CardReaderState.STATE_IDLE)
                    try {
                        reader.stopReader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                cancelTimeout();
                reader.release();
                reader = null;
            }
        }
    }

    /**
     * Reads the decoder's fields, accepting either spelling of the holder name key. BIN and last
     * four come from the masked PAN; for example, 411111******1111 gives 411111 and 1111. An
     * expiry of 2512 passes 12 and then 25. A missing PAN or expiry throws, which
     * onDecodeCompleted turns into swipeFailed.
     */
    private Card buildCard(HashMap<String, String> results) {
        String pan = results.get("maskedPAN");
        String expiryDate = results.get("expiryDate");
        String encryptedTracks = results.get("encTracks");
        String name = results.get("cardHolderName");
        if (name == null)
            name = results.get("cardholderName");
        if (name != null)
            name = name.trim();

        String ksn = results.get("ksn");

        String bin = pan.substring(0, 6);
        String last4 = pan.substring(pan.length() - 4, pan.length());

        Card card = new Card(("**** **** ****" + last4), Integer.valueOf(expiryDate.substring(2, 4)),
                Integer.valueOf(expiryDate.substring(0, 2)), "", name, bin, last4,
                CardType.fromFirstTwo(bin), false);

        // Card data is tagged as the A100 reader and carries the KSN and encrypted tracks in one
        // string.
        card.setCardData(ReaderType.A100_READER, encodeKsnAndTracks(ksn, encryptedTracks));
        return card;
    }

    // KSN length as two hex digits, then the KSN, then the encrypted tracks
    private String encodeKsnAndTracks(String ksn, String tracks) {
        StringBuilder builder = new StringBuilder();
        String lengthString = Integer.toHexString(ksn.length());
        // Pads to two digits; for example, a 10-character KSN gives a, sent as 0a, while 20
        // characters give 14.
        if (lengthString.length() == 1)
            lengthString = "0" + lengthString;
        builder.append(lengthString);
        builder.append(ksn);
        builder.append(tracks);
        return builder.toString();
    }

    @Override
    public void onKsnReceived(String ksn) {
        Logging.logDebug("getKsn: " + ksn);
        // An empty or missing KSN triggers another delayed request, and the attempt limit in
        // requestKsn ends the retries.
        if (ksn == null || ksn.isEmpty() || callback == null) {
            requestKsn();
        } else {
            // Clearing the flag makes later unknown decode errors count as failed swipes again.
            ksnRequested = false;
            callback.readerConnected(ReaderType.A100_READER);
        }
    }

    @Override
    public void onSwipeDetected() {
        Logging.logDebug("swipe detected");
    }

    @Override
    public void onDecodeCompleted(HashMap<String, String> results) {
        Logging.logDebug("decode completed");
        if (callback == null) {
            Logging.logDebug("mReader is null");
            return;
        }
        try {
            Card card = buildCard(results);
            if (card != null) {
                callback.swipeCompleted(card);
                // The timer is cancelled only for a completed card; failures leave it running.
                cancelTimeout();
            } else {
                callback.swipeFailed();
            }
        } catch (Exception e) {
            Logging.logDebug("Exception caught: " + e.getLocalizedMessage());
            callback.swipeFailed();
        }
    }

    @Override
    public void onDecodeError(CardReaderError error) {
        // Unknown decode errors while the KSN is being requested are not reported
        if (ksnRequested && error != null && error == CardReaderError.DECODE_UNKNOWN_ERROR)
            Logging.logDebug("decode error (skipped - getting KSN): " + error.toString());
        else {
            if (error != null) {
                Logging.logDebug("decode error: " + error.toString());
            }
            if (callback == null) {
                Logging.logDebug("mReader is null");
                return;
            }
            // The reader is restarted for another swipe without restarting the swipe timer.
            callback.swipeFailed();
            if (reader != null) {
                reader.startReader();
            }
        }
    }

    @Override
    public void onReaderError(String errorMessage) {
        Logging.logDebug("error: " + errorMessage);
        if (callback == null) {
            Logging.logDebug("mReader is null");
            return;
        }
        // Only a record failed message, in any letter case, is reported, as a device timeout;
        // other errors are just logged.
        if (errorMessage.equalsIgnoreCase("record failed"))
            callback.deviceTimeout();

    }

    @Override
    public void onInterrupted() {
        Logging.logVerbose("interrupted");
        try {
            // A missing reader throws NullPointerException here, which is caught so that the event
            // is only logged.
            Logging.logDebug("onInterrupted ReaderState = " + reader.getState().toString());
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onNoDevice() {
        Logging.logDebug("no device detected");
        if (callback == null) {
            Logging.logDebug("mReader is null");
            return;
        }
        // Having no device is reported the same way as a swipe timeout.
        callback.swipeTimeout();
    }

    @Override
    public void onReaderReady() {
        // With the timeout disabled, the reader is just started again. No timer is started, since
        // startReaderIfIdle only starts one while the timeout is enabled.
        if (!swipeTimeoutEnabled) {
            Logging.logVerbose("RamblerReader: powering back on");
            startReaderIfIdle(false);
        } else {
            if (callback == null) {
                Logging.logVerbose("mReader is null");
                return;
            }
            // With the timeout enabled, the reader becoming ready is reported as a swipe timeout.
            callback.swipeTimeout();
        }
    }

    @Override
    public void onWaitingForSwipe() {
        Logging.logDebug("waiting for swiped card");
        if (callback == null) {
            Logging.logDebug("mReader is null");
            return;
        }
        callback.readyToSwipe();

    }

    @Override
    public void onWaitingForDevice() {
        Logging.logDebug("waiting for device");
    }

    @Override
    public void onDevicePluggedIn() {
        Logging.logDebug("device plugged in");
    }

    @Override
    public void onDeviceUnplugged() {
        Logging.logDebug("device unplugged");
        if (callback == null) {
            Logging.logDebug("mReader is null");
            return;
        }
        // The disconnect is reported first. The reader is then stopped but not released, unlike in
        // stopReader.
        callback.readerDisconnected();
        if (reader.getState() != CardReaderState.STATE_IDLE) {
            reader.stopReader();
            cancelTimeout();
        }
    }

    /**
     * Does nothing unless a reader exists and is idle. shouldStartTimer true starts a full
     * 30-second timer, and false resumes the remaining seconds.
     */
    private void startReaderIfIdle(boolean shouldStartTimer) {
        synchronized (lock) {
            if (reader != null && reader.getState() == CardReaderState.STATE_IDLE) {
                Logging.logDebug("device plugged in: starting reader");
                reader.startReader();
                if (swipeTimeoutEnabled) {
                    startTimeout(shouldStartTimer);
                }
            }
        }

    }

    /**
     * Stops the reader and cancels the timer but keeps the reader for a later start.
     */
    public void stopIfActive() {
        synchronized (lock) {
            if (reader != null && reader.getState() != CardReaderState.STATE_IDLE) {
                reader.stopReader();
                cancelTimeout();
            }
        }
    }

    /**
     * With reset, remainingSeconds becomes 30. After 10 ticks it is 20, and a later start without
     * reset then runs for 20 seconds.
     */
    private void startTimeout(boolean reset) {
        cancelTimeout();
        if (reset)
            remainingSeconds = swipeTimeoutSeconds;
        swipeTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                remainingSeconds--;
            }

            @Override
            public void onFinish() {
                // The flag is checked again because it can be switched off while the timer runs.
                if (swipeTimeoutEnabled) {
                    Logging.logDebug("custom timeout");
                    stopIfActive();
                    if (callback == null) {
                        Logging.logDebug("mReader is null");
                        return;
                    }
                    // The report runs under lock so it cannot interleave with starting or stopping
                    // the reader.
                    synchronized (lock) {
                        callback.swipeTimeout();
                    }
                }
            }
        };
        swipeTimer.start();
    }

    /**
     * Leaves the timer field and remainingSeconds in place, so a later start without reset can
     * resume.
     */
    private void cancelTimeout() {
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }
}
