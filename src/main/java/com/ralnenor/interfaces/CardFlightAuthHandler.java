package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Outcome of an auth request: authValid carries the resulting Charge, and authFailed carries the
 * CardFlightError.
 */
public interface CardFlightAuthHandler {
    /**
     * Invoked when an auth transaction did not succeed.
     *
     * @param error The CardFlightError returned for the failed request.
     */
    void authFailed(CardFlightError error);

    /**
     * Invoked when an auth goes through successfully.
     *
     * @param charge The Charge object containing details about the transcation that occurred.
     */
    void authValid(Charge charge);
}
