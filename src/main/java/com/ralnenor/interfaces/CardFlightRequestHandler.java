/*
 * Receives the outcome of an API request: the parsed JSON body, or an error plus body.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

public interface CardFlightRequestHandler {
    void requestSuccessful(JSONObject parsedData);
    void requestFailed(CardFlightError error, JSONObject parsedData);
}
