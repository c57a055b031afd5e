/*
 * Reports Bluetooth reader connection failures to the device handler supplied at construction.
 * Each callback reports a not-connected state with its own error: a failed connect gives
 * BLUETOOTH_READER_CONNECTION_FAILED, and an invalid device gives BLUETOOTH_READER_NOT_FOUND.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.util.Logging;

/**
 * receives error states of the bluetooth reader connection
 */
public class BluetoothMagHandler implements BTMagReader.BTMagReaderListener {
    private final String logTag = "[" + this.getClass().getSimpleName() + "] - ";
    /**
     * Stored as given. The constructor only logs whether it is null, and both callbacks call it
     * with no check.
     */
    private CardFlightDeviceHandler deviceHandler;

    public BluetoothMagHandler(CardFlightDeviceHandler deviceHandler){
        Logging.logVerbose(logTag + "new BTMagHandler with " + (deviceHandler == null ? "null" : "valid") + " device handler");
        this.deviceHandler = deviceHandler;
    }

    @Override
    public void onConnectFailed() {
        Logging.logVerbose(logTag + "connectionFailed");
        deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_READER_CONNECTION_FAILED);
    }

    @Override
    public void onDeviceInvalid() {
        Logging.logVerbose(logTag + "readerNotFound");
        deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_READER_NOT_FOUND);
    }
}
