/*
 * Adds a reader request, carrying its handler, and a ready notice to the status events.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightReaderRequestHandler;

public interface ReaderRequestListener extends ReaderStatusListener {

    public void onReaderRequest(CardFlightReaderRequestHandler pairingHandler);

    public void onReady();
}
