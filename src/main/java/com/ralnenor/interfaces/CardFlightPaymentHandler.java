package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Outcome of a payment request: transactionSuccessful carries the resulting Charge, and
 * transactionFailed carries the CardFlightError.
 */
@SuppressWarnings("unused")
public interface CardFlightPaymentHandler {
    /**
     * Invoked when a payment transaction succeeds.
     *
     * @param charge The Charge object containing details about the transaction that occurred.
     */
    void transactionSuccessful(Charge charge);

    /**
     * Invoked when a payment transaction did not succeed.
     *
     * @param error The CardFlightError returned for the failed request.
     */
    void transactionFailed(CardFlightError error);
}
