package com.ralnenor;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;

/**
 * Callbacks for a card transaction: reader attach and detach, card entry and removal, messages,
 * EMV messages and the charge result.
 */
public interface TransactionListener {
    void onReaderType(ReaderType readerType);

    void onError(CardFlightError error);

    void onDisconnected();

    void onAttached();

    void onCardRead(Card card);

    void onChargeComplete(Charge charge, Boolean success, CFEMVMessage message, CardFlightError error);

    void onCardInserted();

    void onMessage(String message, String title, String id);

    void onEmvMessage(CFEMVMessage emvMessage);

    void onRemoveCard();

    void onDetached();
}
