/*
 * Base for API-backed models: picks base URLs from the static CardFlight.environment and sends
 * GET, POST and PUT requests through one lazily created ApiClient shared by all subclasses. Each
 * request wraps the caller's CardFlightRequestHandler in an ApiResponseHandler. That wrapper turns
 * null bodies into empty JSON objects and converts failures and exceptions into CardFlightError
 * values before calling back.
 */
package com.ralnenor.models;

import android.os.Looper;

import com.ralnenor.ApiClient;
import com.ralnenor.ApiResponseHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.util.Constants;
import com.ralnenor.util.Logging;

import org.json.JSONObject;

public class APIResource {
    private static ApiClient client;

    /**
     * Any environment without a case yields null; CUSTOM reads its URL from Constants rather than
     * a fixed string.
     */
    public static String getRootApiUrl() {
        Logging.logDebug("[APIResource]: getRootApiUrl environment = " + CardFlight.environment.name());
        switch (CardFlight.environment) {
            case PRODUCTION:
                return "https://api.payments.example";

            case STAGING:
                return "https://staging.api.payments.example";

            case BETA:
                return "https://beta.api.payments.example";

            case CUSTOM:
                return Constants.CUSTOM_API_URL;

            default:
                return null;
        }
    }

    /**
     * PRODUCTION and BETA fall through to the same callback URL, while STAGING and CUSTOM each
     * have their own.
     */
    public static String getCallbackApiUrl() {
        switch (CardFlight.environment) {
            case PRODUCTION:
            case BETA:
                return "https://checkout.example";

            case STAGING:
                return "https://staging.checkout.example";

            case CUSTOM:
                return Constants.CUSTOM_API_CALLBACK_URL;

            default:
                return null;
        }
    }

    /**
     * The client is created once and reused, but its Looper is reset on every request, so the
     * client always holds the Looper of the thread that made the latest call.
     */
    private static void ensureClient() {
        if (client == null) {
            client = new ApiClient();
        }
        client.setLooper(Looper.myLooper());
    }

    /**
     * Sends the given body as httpParams and passes null for params.
     */
    public static void post(String url, JSONObject params, CardFlightRequestHandler handler) {
        postWithParams(url, null, params, handler);
    }

    public static void postWithParams(String url, JSONObject params, JSONObject httpParams, CardFlightRequestHandler handler) {
        ensureClient();
        client.post(url, Constants.USER_AGENT, params, httpParams, createCallback(handler));
    }

    public static void get(String url, JSONObject params, CardFlightRequestHandler handler) {
        ensureClient();
        client.get(url, Constants.USER_AGENT, params, createCallback(handler));
    }

    public static void put(String url, JSONObject params, CardFlightRequestHandler handler) {
        ensureClient();
        client.put(url, Constants.USER_AGENT, null, params, createCallback(handler));
    }

    private static ApiResponseHandler createCallback(
            final CardFlightRequestHandler handler) {
        return new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject parsedData) {
                if (parsedData == null) {
                    parsedData = new JSONObject();
                }

                handler.requestSuccessful(parsedData);
            }

            @Override
            public void onFailure(JSONObject parsedData) {
                if (parsedData == null) {
                    parsedData = new JSONObject();
                }
                // Message and code come from the body's "message" and "code" keys, each falling
                // back to BAD_RESPONSE_FROM_SERVER's value when absent; for example {"code":42}
                // yields that error's message with code 42.
                final CardFlightError error = new CardFlightError(
                        parsedData.optString("message", CardFlightError.BAD_RESPONSE_FROM_SERVER.getMessage()),
                        parsedData.optInt("code", CardFlightError.BAD_RESPONSE_FROM_SERVER.getCode()));
                handler.requestFailed(error, parsedData);
            }

            @Override
            public void onError(Exception e) {
                // Transport exceptions become code 1 with the exception's message, and the handler
                // gets a null body, unlike the other two paths.
                CardFlightError error = new CardFlightError(e.getMessage(), 1);
                handler.requestFailed(error, null);
            }
        };
    }
}
