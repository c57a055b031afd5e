// Stand-in for the B500/B550 vendor reader SDK (and, later, the reader device).
package com.ralnenor;

import java.util.Date;
import java.util.List;

/**
 * The reader's commands. Each fails at once when no reader is connected. A command the reader
 * only acknowledges succeeds; the answers that carry reader data come with the device stand-in.
 */
public class ReaderSdk {
    private static ReaderSdk instance;

    private SdkEventListener listener;
    private BatteryStatusCallback batteryListener;
    private boolean monitoringCardStatus;
    private String displayedText;

    public static synchronized ReaderSdk getInstance() {
        if (instance == null) {
            instance = new ReaderSdk();
        }
        return instance;
    }

    /**
     * Keeps only the latest listener.
     */
    public void registerListener(SdkEventListener listener) {
        this.listener = listener;
    }

    public SdkEventListener getListener() {
        return listener;
    }

    public void registerBatteryListener(BatteryStatusCallback callback) {
        batteryListener = callback;
    }

    public BatteryStatusCallback getBatteryListener() {
        return batteryListener;
    }

    public void checkCardStatus(boolean monitor, CommandCallback callback) {
        if (acknowledge(callback)) {
            monitoringCardStatus = monitor;
        }
    }

    public boolean isMonitoringCardStatus() {
        return monitoringCardStatus;
    }

    public void displayText(String text, CommandCallback callback) {
        if (acknowledge(callback)) {
            displayedText = text;
        }
    }

    public String getDisplayedText() {
        return displayedText;
    }

    public void setSystemClock(Date date, CommandCallback callback) {
        acknowledge(callback);
    }

    public void hardReset(CommandCallback callback) {
        acknowledge(callback);
    }

    public void abortActions(CommandCallback callback) {
        acknowledge(callback);
    }

    public void requestSystemClock(ClockCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
        }
    }

    public void requestSoftwareInfo(SoftwareInfoCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
        }
    }

    public void requestPedConfig(PedConfigCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
        }
    }

    public void startEmvTransaction(TransactionType type, int amount, int currencyCode,
                                    TransactionBytesCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
        }
    }

    public void startContactlessTransaction(TransactionType type, int amount, int currencyCode,
                                            TransactionBytesCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
        }
    }

    public void continueTransaction(List<TlvNode> issuerResponse, ContinueCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
        }
    }

    private boolean isConnected() {
        return ConnectionManager.getInstance().getConnection().isConnected();
    }

    private boolean acknowledge(CommandCallback callback) {
        if (isConnected()) {
            callback.onSuccess();
            return true;
        }
        callback.onFailure();
        return false;
    }
}
