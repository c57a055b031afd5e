/*
 * Result callback that delivers either a string response or an error.
 */
package com.ralnenor;

import com.ralnenor.models.CardFlightError;

public interface StringResultCallback {
    public void onSuccess(String response);

    public void onError(CardFlightError error);
}
