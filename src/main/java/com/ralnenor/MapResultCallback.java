/*
 * Result callback that delivers either a response map or an error.
 */
package com.ralnenor;

import com.ralnenor.models.CardFlightError;

import java.util.HashMap;

public interface MapResultCallback {
    public void onSuccess(HashMap<String, Object> response);

    public void onError(CardFlightError error);
}
