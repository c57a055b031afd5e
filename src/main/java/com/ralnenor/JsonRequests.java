/*
 * Wraps OkHttp's Request.Builder. Each method sets the URL and the User-Agent header through
 * builder and then the verb; post and put send the JSON object's text as a UTF-8 JSON body.
 */
package com.ralnenor;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

/**
 * Builds the requests that ApiClient sends; the second argument is the User-Agent header.
 */
public class JsonRequests {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Request get(HttpUrl url, String userAgent) {
        return builder(url, userAgent).get().build();
    }

    public static Request post(HttpUrl url, String userAgent, JSONObject body) {
        // The body text is taken from the object once, here, so later changes to the object do not
        // reach the request.
        return builder(url, userAgent).post(RequestBody.create(JSON, body.toString())).build();
    }

    public static Request put(HttpUrl url, String userAgent, JSONObject body) {
        return builder(url, userAgent).put(RequestBody.create(JSON, body.toString())).build();
    }

    private static Request.Builder builder(HttpUrl url, String userAgent) {
        return new Request.Builder().url(url).header("User-Agent", userAgent);
    }
}
