// Stands in for the vendor Shuttle reader SDK, playing the reader on the jack too: its connection.
package com.ralnenor;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The connection to a Shuttle reader; events go to the listener on the main looper. A run plays
 * the reader through the static members: it swipes a card with {@link #present(String)}, and
 * {@link #setAnswering(boolean)} leaves the jack silent, so that connecting times out.
 */
public class ReaderConnection {
    private static ReaderConnection registered;
    private static boolean answering = true;

    private final ReaderListener2 listener;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugEnabled;
    private int swipeTimeout;
    private String configFilePath;
    private boolean configLoaded;
    private AudioConfig profile;
    private boolean swiping;

    private final Runnable swipeTimedOut = new Runnable() {
        @Override
        public void run() {
            swiping = false;
            listener.onReceiveMsgTimeout("no card swiped in " + swipeTimeout + " s");
        }
    };

    public ReaderConnection(ReaderListener2 listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Swipes a card through the reader. The connection that waits for a swipe reports the card
     * data: a ten-digit count of the track's characters, then the track as read.
     * @param track the track data, e.g. "%B4111111111111111^DOE/JOHN^2512101?"
     * @return whether a reader was waiting for the swipe
     */
    public static boolean present(String track) {
        final ReaderConnection connection = registered;
        if (connection == null || !connection.swiping) {
            return false;
        }
        connection.endSwipe();
        final byte[] data = String.format(Locale.US, "%010d%s", track.length(), track).getBytes();
        connection.handler.post(new Runnable() {
            @Override
            public void run() {
                connection.listener.onReceiveMsgCardData((byte) 0, data);
            }
        });
        return true;
    }

    /**
     * Sets whether a reader answers on the jack; with none, connecting times out.
     */
    public static void setAnswering(boolean answers) {
        answering = answers;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void setSwipeTimeout(int seconds) {
        swipeTimeout = seconds;
    }

    public void register() {
        registered = this;
    }

    public void unregister() {
        endSwipe();
        if (registered == this) {
            registered = null;
        }
    }

    public void release() {
        endSwipe();
        handler.removeCallbacksAndMessages(null);
    }

    public void setConfigFilePath(String path) {
        configFilePath = path;
    }

    /**
     * Reads the config file that the connection is pointed at.
     * @return whether it was read as XML
     */
    public boolean loadConfig(boolean enabled) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configFilePath));
            configLoaded = true;
        } catch (Exception e) {
            configLoaded = false;
        }
        return configLoaded;
    }

    /**
     * Connects with the loaded config or profile. Without either the connection fails; without
     * an answering reader in the jack (the wired headset on) it times out.
     */
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!configLoaded && profile == null) {
                    listener.onReceiveMsgFailureInfo(0, "no audio config loaded");
                } else if (!answering
                        || !((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
                    listener.onReceiveMsgTimeout("no reader answered");
                } else {
                    listener.onReceiveMsgConnected();
                }
            }
        });
    }

    /**
     * Loads a stored profile and connects with it.
     */
    public void loadProfile(AudioConfig profile) {
        this.profile = profile;
        connect();
    }

    public void startSwipe() {
        swiping = true;
        if (swipeTimeout > 0) {
            handler.postDelayed(swipeTimedOut, swipeTimeout * 1000L);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveMsgToSwipeCard();
            }
        });
    }

    public void stopSwipe() {
        endSwipe();
    }

    private void endSwipe() {
        swiping = false;
        handler.removeCallbacks(swipeTimedOut);
    }
}
