/*
 * Gives apps one object for the audio-jack EMV reader. The constructor is private, so instances
 * come only from create, which builds a CardReaderController on the given Context and
 * ReaderListener. Each instance method passes its arguments straight to one controller method,
 * often under a different name, and the instance keeps no state but that controller. Outcomes come
 * back through ReaderListener callbacks; isConnected and startTransaction are the only instance
 * calls that return a value. The nested enums are the values those callbacks and calls carry.
 */
package com.ralnenor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Public face of the audio-jack EMV engine (CardReaderController): its enums, its listener, and
 * the calls CardReaderManager makes, each handed to the controller method that does the work.
 */
public final class CardReaderSdk {

    public enum ReaderMode { NONE, AUDIO }

    public enum ReaderError {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, COMM_ERROR, CRC_ERROR, UNKNOWN,
        COMM_LINK_UNINITIALIZED, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES,
        CASHBACK_NOT_SUPPORTED, INVALID_FUNCTION_IN_CURRENT_MODE, FAIL_TO_START_AUDIO
    }

    public enum CardWaitEvent {
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
    }

    public enum CheckAction { START, START_WITH_FORCE_ONLINE }

    /**
     * Delivered by onReturnCheckCardResult together with a table of decode data.
     */
    public enum CheckCardResult {
        NONE, ICC, BAD_SWIPE, NOT_ICC, USE_ICC_CARD, MCR, TRACK2_ONLY, NO_RESPONSE, MAG_HEAD_FAIL
    }

    public enum TransactionResult {
        APPROVED, DECLINED, APPLICATION_BLOCKED, CAPK_FAIL, CARD_BLOCKED, CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED, ICC_CARD_REMOVED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA,
        NO_EMV_APPS, TERMINATED, NOT_ICC
    }

    public enum DisplayTextEvent {
        AMOUNT, AMOUNT_OK_OR_NOT, CALL_YOUR_BANK, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN,
        INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT,
        PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR, TRANSACTION_TERMINATED, TRY_AGAIN,
        USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    /**
     * Inside this class the simple name BatteryStatus means this nested enum, not the
     * percent-level class com.ralnenor.BatteryStatus in the same package. So onBatteryLow takes
     * one of these two constants, and code elsewhere must name it as CardReaderSdk.BatteryStatus.
     */
    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public enum AutoConfigError { PHONE_NOT_SUPPORTED, INTERRUPTED }

    /**
     * startTransaction passes this to setAmount unchanged.
     */
    public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND }

    /**
     * Used by the sendOnlineResponse overload that calls setOnlineResult; the other overload sends
     * TLV text.
     */
    public enum OnlineResult { APPROVED, DECLINED }

    // The types below are named by the listener and the controller; no constant of them is.
    public enum DeviceEvent { SUCCESS, FAILED }

    public enum NfcStatus { SUCCESS, FAILED }

    public enum TerminalSetting { SUCCESS, FAILED }

    public enum EncryptionMethod { TDES, AES }

    public enum EncryptionKeySource { DEVICE, SERVER }

    public enum EncryptionPaddingMethod { ZERO, PKCS7 }

    public enum KeyUsage { DATA, MAC, PIN }

    /**
     * Events of the reader, which CardReaderManager implements.
     */
    public interface ReaderListener {
        void onWaitingForCard(CardWaitEvent event);
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean success);
        void onReturnEncryptPinData(Hashtable<String, String> encryptedPinSessionKeyData);
        void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data);
        void onReturnDeviceInfo(Hashtable<String, String> message);
        void onReturnCapkList(List<CapkEntry> capkList);
        void onReturnCapkDetail(CapkEntry capkDetail);
        void onReturnCapkLocation(String location);
        void onReturnUpdateCapkResult(boolean result);
        void onReturnEmvReportList(Hashtable<String, String> emvReportList);
        void onReturnEmvReport(String emvReport);
        void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> transactionInfo);
        void onReturnReadTerminalSettingResult(TerminalSetting terminalSetting, String value);
        void onTerminalSettingResult(TerminalSetting terminalSetting);
        void onReturnEmvCardNumber(String tlv);
        void onOnlineProcessDataDetected();
        void onReturnReversalData(String reversalData);
        void onReturnPowerOnIccResult(boolean result, String data, String atr, int responseTime);
        void onReturnPowerOffIccResult(boolean result);
        void onReturnApduResult(boolean result, String responseApdu, int sw);
        void onReturnApduResultWithPkcs7Padding(boolean result, String serialNumber);
        void onReturnViposExchangeApduResult(String data);
        /**
         * Unlike the other tables, this one is keyed by Integer.
         */
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apduResultMap);
        void onReturnEmvCardBalance(boolean result, String data);
        void onReturnEmvCardDataResult(boolean result, String data);
        void onReturnEmvLoadLog(String[] results);
        void onReturnEmvTransactionLog(String[] results);
        void onReturnNfcDataExchangeResult(boolean result, Hashtable<String, String> decodeData);
        /**
         * Values here are Objects, not Strings, so a listener must check each value's type before
         * casting it.
         */
        void onReturnNfcDetectCardResult(Hashtable<String, Object> tlvDataList);
        void onReturnKsn(Hashtable<String, String> decodeData);
        void onRequestReferral(String message);
        void onRequestAdvice(String message);
        void onReturnStartEmvResult(DeviceEvent deviceEvent, String ksn);
        void onRequestSetAmount();
        void onRequestPinEntry();
        void onRequestVerifyId(String message);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayTextEvent displayTextEvent);
        void onRequestClearDisplay();
        void onRequestSelectApplication(ArrayList<String> applications);
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(String tlvData);
        void onRequestCheckServerConnectivity();
        void onReturnBatchData(String posIdData);
        void onUsbConnected();
        void onUsbDisconnected();
        void onNoDeviceDetected();
        void onReturnTransactionLog(String transactionData);
        void onAutoConfigProgressUpdate(double progress);
        void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onAutoConfigError(AutoConfigError autoConfigError);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onPowerDown();
        void onDeviceHere(boolean result);
        /**
         * Carries the error and a text description. AudioMonitor sends CRC_ERROR with an empty
         * description when a frame's length or checksum fails.
         */
        void onError(ReaderError readerError, String errDesc);
        void onBatchDataAvailable();
        void onReversalDataAvailable();
    }

    private final CardReaderController controller;

    private CardReaderSdk(CardReaderController controller) {
        this.controller = controller;
    }

    /**
     * Must run on a looper thread: the controller posts every callback to it.
     */
    public static CardReaderSdk create(Context context, ReaderListener listener) {
        // Each call builds its own controller, so each CardReaderSdk instance drives a controller
        // of its own.
        return new CardReaderSdk(new CardReaderController(context, listener));
    }

    /**
     * Static, so it needs neither an instance nor a reader; the TLV text is decoded by
     * CardReaderController.decodeTlv into a String table.
     */
    public static Hashtable<String, String> parseEmvReport(String tlv) {
        return CardReaderController.decodeTlv(tlv);
    }

    public boolean isConnected() { return controller.isDeviceReady(); }
    public void release() { controller.releaseSession(); }
    /**
     * Goes to setHeadsetState; starting the audio is the separate startAudio call.
     */
    public void setAudioEnabled(boolean enabled) { controller.setHeadsetState(enabled); }
    public void startAudio() { controller.startAudio(); }
    public void applyAutoConfig(String settings) { controller.applyAutoConfig(settings); }
    public void startAutoConfig() { controller.startAutoConfig(); }
    /**
     * disconnect goes to stopAudio, while release calls releaseSession; the two are different
     * controller methods.
     */
    public void disconnect() { controller.stopAudio(); }
    /**
     * stopSwipe goes to cancelSession and cancelCheckCard goes to cancelCardRead, two different
     * controller methods, so the two calls are not interchangeable.
     */
    public void stopSwipe() { controller.cancelSession(); }
    public void checkCard() { controller.startCardSwipe(); }
    public void cancelCheckCard() { controller.cancelCardRead(); }
    /**
     * The index is passed on as is; nothing here checks it against any list of applications.
     */
    public void selectApplication(int index) { controller.selectApplication(index); }
    /**
     * The result is setAmount's own boolean. The amounts and currency code go on as strings, with
     * no parsing or checks here.
     */
    public boolean startTransaction(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        return controller.setAmount(amount, cashbackAmount, currencyCode, type);
    }
    public void performAction(CheckAction action) { controller.startEmvOption(action); }
    /** Frame 44: the reader answers with the card number. */
    public void processDip() { controller.requestCardNumber(); }
    /** yyMMddHHmmss, sent as frame 0x80. */
    public void setTerminalTime(String terminalTime) { controller.sendTerminalTime(terminalTime); }
    /** Frame 18 with the server's response TLV; null sends none. */
    public void sendOnlineResponse(String tlv) { controller.sendOnlineProcessResult(tlv); }
    /**
     * A bare null argument matches both overloads and will not compile, so sending no TLV needs an
     * explicit (String) null. This form goes to setOnlineResult instead.
     */
    public void sendOnlineResponse(OnlineResult result) { controller.setOnlineResult(result); }
    /**
     * Per CapkEntry, loadCapk sends the entry's keyIndex as tag 9F22, not its index field.
     */
    public void updateCapk(CapkEntry capk) { controller.loadCapk(capk); }
    /**
     * location is the slot name, as CapkEntry.location holds it.
     */
    public void requestCapkDetail(String location) { controller.requestCapkDetail(location); }
    /** Frame 8. */
    public void requestDeviceInfo() { controller.requestDeviceInfo(); }
    // The frames of the five calls below are this SDK's own choice: each goes to a sender that
    // nothing else uses; the reader (and its stand-in) answers by these frames, and asks for the
    // last three with the same codes (ResponseTimer).
    /** Frame 42; the reader answers with its KSNs. */
    public void requestKsn() { controller.requestKsn(); }
    /** Frame 96, beside the CAPK frames 100 and 104. */
    public void requestCapkList() { controller.requestCapkList(); }
    /** Frame 68: true sends 0, false 1. */
    public void confirmVerification(boolean confirmed) { controller.sendVerifyIdResult(confirmed); }
    /** Frame 36: true sends 0, false 1. */
    public void confirmCharge(boolean approved) { controller.sendFinalConfirmResult(approved); }
    /** Frame 12: true sends 0, false 1. */
    public void checkServerConnectivity(boolean connected) { controller.sendServerConnectivityResult(connected); }
}
