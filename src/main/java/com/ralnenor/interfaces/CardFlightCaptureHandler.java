package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Outcome of a capture request: captureSuccessful carries the Charge, and captureFailed carries
 * the CardFlightError.
 */
@SuppressWarnings("unused")
public interface CardFlightCaptureHandler {
    /**
     * Invoked when a capture transaction succeeds.
     *
     * @param charge The Charge object containing details about the transaction that occurred.
     */
    void captureSuccessful(Charge charge);

    /**
     * Invoked when a capture transaction did not succeed.
     *
     * @param error The CardFlightError returned for the failed request.
     */
    void captureFailed(CardFlightError error);
}
