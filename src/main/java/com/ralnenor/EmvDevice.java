/*
 * Holds the Context and CallbackFlag it is built with and answers CardReaderController's session
 * calls. The queries give fixed answers: not ready, no amount set, and audio mode. reportStatus
 * logs its status and message through Logger, and the other calls return with no effect, so no
 * call order matters.
 */
package com.ralnenor;

import android.content.Context;

import java.util.Hashtable;

/**
 * The session engine that CardReaderController hands its calls to after startSession, over audio
 * or USB. Nothing starts a session, so its members are kept plain.
 */
class EmvDevice {

    enum DeviceMode { AUDIO, USB }

    enum CheckMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP }

    enum EmvOption { START, START_WITH_FORCE_ONLINE }

    enum TransactionTypeValue { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND }

    enum Status { VOLUME_WARNING_NOT_ACCEPTED }

    private final Context context;
    private final CallbackFlag callback;
    /**
     * Starts as AUDIO and nothing in this class assigns it again, so getDeviceMode always returns
     * AUDIO.
     */
    private DeviceMode deviceMode = DeviceMode.AUDIO;

    EmvDevice(Context context, CallbackFlag callback) {
        this.context = context;
        this.callback = callback;
    }

    Context getContext() {
        return context;
    }

    void reportStatus(Status status, String message) {
        // Writes a line such as "[EmvDevice] VOLUME_WARNING_NOT_ACCEPTED low", using the enum
        // constant's name.
        Logger.log("[EmvDevice] " + status + " " + message);
    }

    DeviceMode getDeviceMode() {
        return deviceMode;
    }

    boolean isReady() {
        // Always false, whatever connect or startAudio were called with before.
        return false;
    }

    void connect(boolean connected) {
    }

    void setSessionOptions(Hashtable<String, String> options) {
    }

    void setReferenceId(String id) {
    }

    void startAudio() {
    }

    void stopAudio() {
    }

    void stopAudioSession() {
    }

    void stopUsb() {
    }

    void release() {
    }

    void resetDevice() {
    }

    void startCheckCardWithOptions(Hashtable<String, Object> options) {
    }

    void cancelCheckCard() {
    }

    void startEmvWithOptions(Hashtable<String, Object> options) {
    }

    boolean setAmount(Hashtable<String, Object> options) {
        // Returns false for any options, null included, because the table is never read.
        return false;
    }

    void selectApp(int index) {
    }

    void cancelSelectApplication() {
    }

    void requestCardNumber() {
    }

    void requestKsn() {
    }

    void sendOnlineProcessResult(String tlv) {
    }

    void sendTerminalTime(String terminalTime) {
    }

    void sendFinalConfirmResult(boolean confirmed) {
    }

    void sendVerifyIdResult(boolean confirmed) {
    }

    void sendEncryptedData(Hashtable<String, Object> options) {
    }

    void loadCapk(String capk) {
    }

    void requestCapkDetail(String location) {
    }

    void addBatchCommands(Hashtable<Integer, String[]> commands) {
    }

    void requestDeviceInfo() {
    }

    void requestCapkList() {
    }
}
