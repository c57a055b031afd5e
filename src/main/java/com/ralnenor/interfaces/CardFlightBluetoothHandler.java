package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * Callbacks for a Bluetooth reader. None of them carries a CardFlightError, so a failure is told
 * apart only by which method fires: connection error, device not found or not supported, timeout,
 * or swipe failure.
 */
@SuppressWarnings("unused")
public interface CardFlightBluetoothHandler {
    /**
     * Invoked when the reader is sucessfully connected
     */
    void readerIsConnected();

    /**
     * Invoked when the device is connecting to the reader.
     */
    void readerIsConnecting();

    /**
     * Invoked when the reader was disconnected
     */
    void readerIsDisconnected();

    /**
     * Invoked when the reader starts to reset.
     */
    void readerReset();

    /**
     * Invoked when the reader was not able to be connected to.
     */
    void readerConnectionError();

    /**
     * Invoked when a card has been read,
     * no error has been caught yet, and data is ready to be processed into a payment.
     *
     * @param message the Card object that was read.
     */
    void readerCardResponse(Card message);

    /**
     * Invoked when the Reader has timed out.
     */
    void readerTimeout();

    /**
     * Invoked when no bluetooth device was not found.
     */
    void deviceNotFound();

    /**
     * Invoked when the bluetooth device is not supported.
     */
    void deviceNotSupported();

    /**
     * Invoked when a swipe has failed on the reader.
     * Generally the device needs further handling and tuning
     * in order to gain more swipes from the device.
     */
    void deviceSwipeFailed();

    /**
     * Invoked when a swipe on the reader is timed out.
     */
    void deviceSwipeTimeout();
}
