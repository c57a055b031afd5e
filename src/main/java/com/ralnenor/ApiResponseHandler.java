package com.ralnenor;

import org.json.JSONObject;

/**
 * Receives the parsed body of a 2xx reply, the parsed body of any other reply, or the exception
 * that kept a reply from being read.
 */
public interface ApiResponseHandler {
    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);

    void onError(Exception e);
}
