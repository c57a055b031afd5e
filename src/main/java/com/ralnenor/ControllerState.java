package com.ralnenor;

import android.content.Context;

/**
 * Audio, auto-config and OTA settings shared by the A200 engine's parts. The auto-config sweep
 * and the settings it applies are finished by the A200 issue.
 */
final class ControllerState {
    static CardReaderController controller;
    static CommandQueue queue;
    static AudioMonitor monitor;
    static Context context;

    static int audioMode;
    static boolean headsetMode;
    static boolean useDelayedVolume;
    /** The music volume is set to its maximum less this. */
    static int volumeStep;
    static boolean otaEnabled;
    static boolean deviceOn;
    /** First byte of every command payload. */
    static byte commandHeader;
    static String pendingUid = "";
    /** The auto-config settings last applied. */
    static String settings;

    static void applySettings(boolean forceResend) {
    }

    static void reset() {
    }

    static void setDeviceOn(boolean on) {
        deviceOn = on;
    }

    /**
     * The auto-config sweep; runs on a worker thread.
     */
    static void startSession() {
    }

    static void startSessionWith(String autoConfigSettings) {
        settings = autoConfigSettings;
    }
}
