/*
 * Runs the same controller for a reader tagged B550 that can also take contactless cards. On
 * EMV-enabled readers, starting a transaction also starts a contactless reader transaction. Its
 * response bytes go through the shared processResponse, where a reply with no insert or swipe
 * beforehand is marked as a tap. A start failure reports READER_ERROR. Other readers fall back to
 * swipe only.
 */
package com.ralnenor;

import android.content.Context;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

public class ContactlessReaderController extends CardFlightReaderController implements BasicReaderRequestListener {

    public ContactlessReaderController(Context context, CardReaderListener display) {
        super(context, display);
        // Set after the parent constructor has finished, so that constructor runs with the B500
        // default.
        setReaderType(ReaderType.B550_READER);
    }

    @Override
    protected void startTransaction() {
        if (CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
            checkCardStatus(true);
            displayMessage(CFEMVMessage.TAP_DIP_OR_SWIPE);
            // Waiting for a tap makes onCardPresenceChanged ignore presence events. As on the
            // contact path, the currency is taken from the transaction.
            transaction.setState(TransactionStatus.WAITING_FOR_TAP);

            // This runs alongside the dip monitoring started above. Whichever path reports first
            // sets the entry method used by markTapped.
            ReaderSdk.getInstance().startContactlessTransaction(
                    TransactionType.Purchase,
                    transaction.getAmount(),
                    transaction.getCurrencyCode(),
                    new TransactionBytesCallback() {
                        @Override
                        public void onBytes(byte[] bytes) {
                            Logging.logDebug("Contactless transaction bytes received");
                            processResponse(bytes);
                        }

                        @Override
                        public void onFailure() {
                            Logging.logDebug("Error - failed to start contactless transaction");
                            display.onError(CardFlightError.READER_ERROR);
                        }
                    });
        } else {
            startSwipe();
        }
    }
}
