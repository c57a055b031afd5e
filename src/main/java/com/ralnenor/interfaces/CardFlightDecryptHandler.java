package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

import java.util.HashMap;

/**
 * Decrypted card data arrives as string key/value pairs. The keys come from the sender, not from
 * this interface.
 */
public interface CardFlightDecryptHandler {
    /**
     * Invoked when the post processing takes place and
     * the decrypted form is available for use.
     *
     * @param decryptedResponse A HashMap containing the decrypted card data.
     */
    void decryptSuccess(HashMap<String, String> decryptedResponse);

    /**
     * Invoked if the decrypt failed.
     *
     * @param error The CardFlightError returned for the failed request.
     */
    void decryptFailed(CardFlightError error);
}
