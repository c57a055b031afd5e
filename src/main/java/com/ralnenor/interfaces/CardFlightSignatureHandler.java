package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * Both outcomes concern uploading a signature Path. A success carries no data.
 */
public interface CardFlightSignatureHandler {
    /**
     * Invoked when a signature Path has successfully been uploaded.
     */
    void signatureSuccessful();

    /**
     * Invoked when the signature Path has failed to be uploaded.
     * @param error The CardFlightError returned for the failed request.
     */
    void signatureFailed(CardFlightError error);
}
