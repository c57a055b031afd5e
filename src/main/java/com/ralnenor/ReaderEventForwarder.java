/*
 * Passes the events of a ReaderCallback reader on to two listeners. Connection, swipe and
 * auto-config events go to the manager passed in, while card details, EMV prompts, messages and
 * results go to the device handler. The handler may be null and can be swapped at any time through
 * setDeviceHandler. Each handler call is skipped when none is set, while the manager is called
 * unconditionally. Several events are only logged.
 */
package com.ralnenor;

import com.ralnenor.CardReaderManager.ReaderCallback;
import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReaderEventForwarder implements ReaderCallback {

    private CardFlightReaderManager controller;
    private CardFlightDeviceHandler deviceHandler;
    /**
     * Only its presence is used here, by isAutoConfigReady.
     */
    private CardFlightAutoConfigHandler autoConfigHandler;

    public ReaderEventForwarder(CardFlightReaderManager controller, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler) {
        this.controller = controller;
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
    }

    public void setDeviceHandler(CardFlightDeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;
    }

    @Override
    public void onReaderReset() {
        Logging.logDebug("walkerDisconnected");
        controller.readerDisconnected();
    }

    @Override
    public void onCardRead(Card creditCard) {
        Logging.logDebug("walkerCard");
        controller.swipeCompleted(creditCard);

    }

    @Override
    public void showError(CardFlightError error) {
        // Null errors are dropped. DEVICE_TIMEOUT and READER_BUSY go to the manager as a device
        // timeout and never reach the handler, while any other error goes to the handler.
        if (error == null)
            return;
        Logging.logDebug("error=" + error.toString());
        if (error == CardFlightError.DEVICE_TIMEOUT ||
                error == CardFlightError.READER_BUSY)
            controller.deviceTimeout();
        else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(error);
        }
    }

    @Override
    public void promptAmount() {
        Logging.logDebug("walkerEMVRequestAmount");
        if (deviceHandler != null) {
            deviceHandler.emvAmountRequested();
        }
    }

    @Override
    public void onSelectApplication(ArrayList<String> aids) {
        Logging.logDebug("walkerEMVRequestSelectAID");
        if (deviceHandler != null) {
            deviceHandler.emvRequestApplicationSelection(aids);
        }
    }

    @Override
    public void onCardDetails(String first6, String last4, String cardType) {
        Logging.logDebug("walkerEMVCard");

        // The handler gets a map with the keys first_6, last_4 and card_type.
        if (deviceHandler != null) {
            HashMap<String, Object> card = new HashMap<String, Object>();
            card.put("first_6", first6);
            card.put("last_4", last4);
            card.put("card_type", cardType);
            deviceHandler.emvCardResponse(card);
        }

    }

    @Override
    public boolean isAutoConfigReady() {
        Logging.logDebug("walkerAutoConfigPresent");

        // True exactly when an auto-config handler was given at construction, since no setter
        // exists here.
        return autoConfigHandler != null;
    }

    @Override
    public void showWaitingForCard() {
        Logging.logDebug("walkerReadyToSwipe");
        controller.readyToSwipe();

    }

    @Override
    public void onAutoConfigProgress(int progress) {
        Logging.logDebug("walkerAutoConfigUpdate(" + progress + ")");
        // Progress is passed through unchanged.
        controller.autoConfigUpdate(progress);

    }

    @Override
    public void showAutoConfigDone() {
        Logging.logDebug("walkerAutoConfigFinished");
        controller.autoConfigFinished();
    }

    @Override
    public void hideProgress() {
        Logging.logDebug("walkerAutoConfigFailed");
        // hideProgress is reported to the manager as a failed auto-config.
        controller.autoConfigFailed();
    }

    @Override
    public void onKsnReceived(String serialNumber) {
        Logging.logDebug("walkerSerialNumber(" + serialNumber + ")");
        // Stored in a static field of the manager, shared by every instance, and no connection
        // event is raised; connection is reported by onPinKsnReceived.
        CardFlightReaderManager.readerSerialNumber = serialNumber;
    }

    @Override
    public void resetSwipe() {
        Logging.logDebug("walkerSwipeFailed");
        controller.swipeFailed();
    }

    @Override
    public void showPowerDownPrompt() {
        Logging.logDebug("walkerSwipeTimeout");
        // showPowerDownPrompt is reported to the manager as a swipe timeout.
        controller.swipeTimeout();
    }

    @Override
    public void onBatteryLow() {
        Logging.logDebug("walkerBatteryLow");
        if (deviceHandler != null)
            deviceHandler.readerBatteryLow();
    }

    @Override
    public void onPinKsnReceived() {
        Logging.logDebug("walkerConnected");
        // This event is what reports the reader as connected, as the A200 type.
        controller.readerConnected(ReaderType.A200_READER);
    }

    @Override
    public void showMessage(CFEMVMessage message) {
        Logging.logDebug("walkerEMVDisplayMessage(" + message.getMessage() + ")");
        if (deviceHandler != null)
            deviceHandler.emvMessage(message);

    }

    @Override
    public void showCardEvent(ReaderState readerState) {
        // Reader state changes are only logged.
        Logging.logDebug("walkerUpdateReaderState(" + readerState.toString() + ")");
    }

    @Override
    public void onCapkListReceived(List<CapkEntry> configIds) {
        // The CAPK list is only logged and nothing is stored.
        Logging.logDebug("walkerCAPKList");
    }

    @Override
    public void showCardRemoved() {
        Logging.logDebug("walkerEMVCardRemoved");
        // Catching NullPointerException skips the call when no handler is set, but also swallows
        // one thrown inside the handler.
        try {
            deviceHandler.emvCardRemoved();
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void showCardInserted() {
        Logging.logDebug("walkerDipDetected");
        if (deviceHandler != null)
            deviceHandler.emvCardDipped();

    }

    @Override
    public void showRequireDip() {
        Logging.logDebug("walkerEMVCardRequireDip");
        // A dip requirement becomes a USE_CHIP_READER message.
        if (deviceHandler != null)
            deviceHandler.emvMessage(CFEMVMessage.USE_CHIP_READER);

    }

    @Override
    public void showTransactionResult(CFEMVMessage message, Charge charge, Boolean forceSign, CardFlightError error) {
        Logging.logDebug("walkerTransactionResult(" + message.toString() + ")");
        // The handler takes the arguments in a different order: charge, forced signature, message,
        // then error.
        if (deviceHandler != null)
            deviceHandler.emvTransactionResult(charge, forceSign, message, error);
    }

    @Override
    public void onVaultToken(String vaultToken) {
        // The vault token is only forwarded; nothing here keeps it.
        if (deviceHandler != null)
            deviceHandler.emvTransactionVaultID(vaultToken);
    }
}
