package com.ralnenor.interfaces;

import android.bluetooth.BluetoothDevice;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main listener for reader events: connection state, magstripe swipes and the EMV transaction
 * flow. Several callbacks pass an error alongside the data instead of using separate failure
 * methods, so implementations should check the error argument on every call. An EMV result counts
 * as successful only when the error is null and the Charge is non-null. readerIsAttached is
 * deprecated in favour of readerIsConnected. CFEMVMessage values passed here take their codes from
 * enum ordinals. Application selection and Bluetooth device selection hand the implementation a
 * list to choose from.
 */
public interface CardFlightDeviceHandler {
    /**
     * The following are invoked to notify various reader life-cycle and Bluetooth listeners.
     */

    /**
     * Invoked when the reader was successfully connected.
     *
     * @param alreadyConnected  Boolean value of whether the reader was
     *                          connected or in the process of connecting.
     * @param error Provides more information about the error State
     */
    void readerIsConnected(boolean alreadyConnected, CardFlightError error);

    /**
     * Invoked while the reader is connecting.
     */
    void readerIsConnecting();

    /**
     * Invoked when the reader disconnects.
     */
    void readerIsDisconnected();

    /**
     * Invoked to notify that the reader is being configured or updated.
     */
    void readerIsUpdating();

    /**
     * Invoked when the battery level is low,
     * and the battery should be recharged on the reader.
     */
    void readerBatteryLow();

    /**
     * Invoked when the reader has been plugged in.
     * @deprecated Use readerIsConnected instead.
     */
    @Deprecated
    void readerIsAttached();

    /**
     * Invoked when a card has been read, been detected in the Magstripe,
     * no error has been caught yet, and data is ready to be processed.
     *
     * @param message Holds the card data from the reader
     * @param error Holds error information
     */
    void readerCardResponse(Card message, CardFlightError error);

    /**
     * Invoked when a swipe on the reader is canceled.
     * This helps the Developer invalidate any card data from the reader.
     */
    void readerSwipeDidCancel();

    /**
     * Invoked when the reader detects a swipe.
     * The Developer should use this delegate method to display a Transaction state,
     * ie: Processing
     */
    void readerSwipeDetected();

    /**
     * The following are invoked for the EMV transaction life-cycle and Bluetooth listeners.
     */

    /**
     * Invoked with the vault ID of an EMV transaction.
     */
    void emvTransactionVaultID(String message);

    /**
     * Invoked when an EMV transaction has completed,
     * this is successful only when no Error has been caught
     * and ChargeResponse is a non-nil value.
     *
     * @param message The Charge object that is handled.
     * @param complete The true value of whether the transaction has completed
     *                 and should be presented.
     * @param subMessage The EMVMessage containing various information
     *                   about the state of the transaction
     * @param error The CardFlightError indicating an error that happened.
     */
    void emvTransactionResult(Charge message, boolean complete, CFEMVMessage subMessage, CardFlightError error);

    /**
     * Invoked when the EMV chip has been removed,
     * used mainly to let the Developer know when to change what
     * is being shown to the merchant and customer.
     */
    void emvCardRemoved();

    /**
     * Invoked when a chip card has been dipped into the reader.
     */
    void emvCardDipped();

    /**
     * Invoked when an amount is needed for the EMV transaction to properly proceed.
     */
    void emvAmountRequested();

    /**
     * Invoked when the EMV returns an error from the transaction process.
     * Any error here needs to be handled by the developer in order to properly
     * Prompt for proper action.
     *
     * @param error Holds error information
     */
    void emvErrorResponse(CardFlightError error);

    /**
     * Invoked when an EMV message has returned to the reader.
     *
     * @param message Holds the EMV data from the reader
     */
    void emvMessage(CFEMVMessage message);

    /**
     * Invoked with the EMV card data read by the reader.
     *
     * @param message Holds the card data from the reader
     */
    void emvCardResponse(HashMap<String, Object> message);

    /**
     * Invoked when an EMV application selection has been requested.
     *
     * @param applications ArrayList that has the applications that can be used.
     */
    void emvRequestApplicationSelection(ArrayList<String> applications);

    /**
     * Invoked when a list of possible Bluetooth devices have been found.
     *
     * @param devices ArrayList containing BluetoothDevices available that the reader can attempt to connect to.
     */
    void selectBluetoothDevice(ArrayList<BluetoothDevice> devices);

    /**
     * Invoked when no reader was able to be found.
     */
    void readerNotDetected();
}
