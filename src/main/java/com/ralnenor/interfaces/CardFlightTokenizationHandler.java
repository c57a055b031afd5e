package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * On success, the token string stands in for the card data in later payment processing.
 */
public interface CardFlightTokenizationHandler {
    /**
     * Invoked if the tokenization of a card succeeded.
     *
     * @param token The token that can now be used for payment processing.
     */
    void tokenizationSuccessful(String token);

    /**
     * Invoked if the tokenization of a card failed.
     *
     * @param error The CardFlightError returned for the failed request.
     */
    void tokenizationFailed(CardFlightError error);
}
