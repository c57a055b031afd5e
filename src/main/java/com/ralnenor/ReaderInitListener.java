/*
 * Reports the end of reader initialization, with a success flag, an error and a device handler,
 * and reports the chosen reader type.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;

public interface ReaderInitListener {
    public void onInitialized(boolean success, CardFlightError error, CardFlightDeviceHandler readerHandler);

    void onReaderTypeSelected(ReaderType readerType);

}
