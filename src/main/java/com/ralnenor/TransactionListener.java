package com.ralnenor;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;

/**
 * Callbacks for a card transaction: reader connecting and disconnection, low battery, card entry,
 * details and removal, EMV messages and the charge result.
 */
public interface TransactionListener {
    void onReaderType(ReaderType readerType);

    void onError(CardFlightError error);

    void onCardRemoved();

    void onReaderDisconnected();

    void onCardRead(Card card);

    void onChargeComplete(Charge charge, Boolean signatureRequired, CFEMVMessage message, CardFlightError error);

    void onBatteryLow();

    void onCardDetails(String firstSix, String lastFour, String cardType);

    void onEmvMessage(CFEMVMessage emvMessage);

    void onCardDipped();

    void onReaderConnecting();
}
