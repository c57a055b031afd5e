package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * Account.initialize reports through this. onFailed also covers an offline device and a missing
 * key or token.
 */
public interface CardFlightApiKeyAccountTokenHandler {
    /**
     * Invoked when the API key and Account Token's have been successful validated.
     */
    void onSuccess();

    /**
     * Invoked when the API key and Account Token's have failed validation.
     * @param error the CardFlightError object will contain information on what happened.
     */
    void onFailed(CardFlightError error);
}
