package com.ralnenor;

import android.content.Context;

import com.ralnenor.CardReaderSdk.AutoConfigError;

/**
 * Audio, auto-config and OTA settings shared by the A200 engine's parts. The auto-config
 * settings are a string such as "carrier=11025": the carrier both sides' frames use.
 */
final class ControllerState {
    static CardReaderController controller;
    static CommandQueue queue;
    static AudioMonitor monitor;
    static Context context;
    static ResponseTimer timer;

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
    /** Set while the auto-config sweep probes the reader; it times its own probes. */
    static volatile boolean sweeping;

    /** The carriers the auto-config sweep tries, in order. */
    private static final double[] CARRIERS = {3000.0, AudioConstants.highOutputFrequency};

    /**
     * The settings stay on the phone, so there is nothing to resend.
     */
    static void applySettings(boolean forceResend) {
        if (settings != null && settings.startsWith("carrier=")) {
            SignalConfig.carrierHz = Double.parseDouble(settings.substring("carrier=".length()));
        }
    }

    static void reset() {
        settings = null;
        SignalConfig.carrierHz = CARRIERS[0];
    }

    static void setDeviceOn(boolean on) {
        deviceOn = on;
    }

    /**
     * The auto-config sweep; runs on a worker thread. Each carrier is tried with a firmware
     * version request (frame 80); the first the reader answers is kept and reported. When none is
     * answered, the settings before the sweep come back and the phone counts as not supported.
     */
    static void runAutoConfig() {
        String before = settings;
        sweeping = true;
        try {
            for (int i = 0; i < CARRIERS.length; i++) {
                controller.onAutoConfigProgressUpdate(100.0 * i / CARRIERS.length);
                String candidate = "carrier=" + (int) CARRIERS[i];
                applyAutoConfig(candidate);
                if (probe()) {
                    controller.onAutoConfigCompleted(false, candidate);
                    return;
                }
            }
        } finally {
            sweeping = false;
        }
        reset();
        applyAutoConfig(before);
        controller.onAutoConfigError(AutoConfigError.PHONE_NOT_SUPPORTED);
    }

    static void applyAutoConfig(String autoConfigSettings) {
        settings = autoConfigSettings;
        applySettings(true);
    }

    private static boolean probe() {
        CardReaderController.firmwareVersion = null;
        if (!CardReaderController.sendCommand(new SecureFrame((byte) 80, new byte[]{commandHeader, 0, -6}))) {
            return false;
        }
        long end = System.currentTimeMillis() + ResponseTimer.TIMEOUT_MS;
        synchronized (CardReaderController.responseLock) {
            while (CardReaderController.firmwareVersion == null && System.currentTimeMillis() < end) {
                try {
                    CardReaderController.responseLock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return CardReaderController.firmwareVersion != null;
    }
}
