/*
 * Sends GET, POST and PUT requests through OkHttp and hands each outcome to an ApiResponseHandler.
 * Every public request method builds a URL from the host and a JSON object of query parameters
 * with buildUrl, builds the request with JsonRequests, logs it and passes it to execute. The call
 * is enqueued, so its result arrives later on an OkHttp thread, where the response is logged and
 * parsed. Every handler call goes through wrapCallback, which logs it and, when a looper is found,
 * posts it to that looper's thread.
 */
package com.ralnenor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple asynchronous API client for making HTTP requests.
 * Responds to request callbacks by attempting to parse a JSON response and provide it to the<br>
 * {@link ApiResponseHandler}
 * @hide
 */
public class ApiClient {

    //########################### VARIABLES ###########################
    private OkHttpClient client;
    /**
     * Optional looper set through setLooper; when it is null, getLooper falls back to the looper
     * of whichever thread is delivering the result.
     */
    private Looper looper;

    //########################## CONSTRUCTOR ##########################

    public ApiClient() {
        // Defaults to a client that stores no cookies.
        this(false);
    }

    /**
     * With includeCookies set, cookies are kept only in memory in this instance's map and are
     * shared by every call made through this client.
     */
    public ApiClient(boolean includeCookies) {
        if (includeCookies) {
            this.client = new OkHttpClient.Builder().cookieJar(new CookieJar() {

                // Keyed by the full HttpUrl, path and query included, so saved cookies go back
                // only to a request for exactly the same URL, and a later response for that URL
                // replaces the whole list.
                private final HashMap<HttpUrl, List<Cookie>> cookies = new HashMap<HttpUrl, List<Cookie>>();

                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    this.cookies.put(url, cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = this.cookies.get(url);
                    // An empty list rather than null is returned when nothing was saved for this
                    // URL.
                    return cookies == null ? new ArrayList<Cookie>() : cookies;
                }
            }).build();
        } else {
            this.client = new OkHttpClient();
        }
    }

    /**
     * Set the preferred thread to respond to callbacks
     */
    public void setLooper(Looper looper) {
        this.looper = looper;
    }
    /**
     * Called when a result is delivered, not when the request is made, so on an OkHttp callback
     * thread Looper.myLooper() reads that thread's looper; without setLooper the handler runs
     * directly on the delivering thread unless that thread has a looper.
     */
    private Looper getLooper() {
        if (this.looper != null) {
            return this.looper;
        } else if (Looper.myLooper() != null){
            return Looper.myLooper();
        } else {
            return null;
        }
    }


    //######################### REQUEST METHODS #########################

    //######## BUILD URL ########
    private HttpUrl buildUrl(String host, JSONObject params){

        //### add query params
        HttpUrl.Builder builder = HttpUrl.parse(host).newBuilder();
        // Parameters are added in the JSONObject's key order through addQueryParameter, which
        // percent-encodes names and values; a null params leaves the host URL unchanged.
        if (params != null) {
            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A key whose value getString cannot return is skipped after its stack trace is
                // printed, so the remaining parameters are still added.
                try {
                    String value = params.getString(key);
                    builder.addQueryParameter(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return builder.build();
    }


    //######## GET ########
    public void get(String host, String userAgent, JSONObject params, final ApiResponseHandler callback){
        // A GET carries no body, so params is the only data sent.
        HttpUrl url = buildUrl(host,params);

        Request request = JsonRequests.get(url, userAgent);

        //### log the request
        NetworkLogger.log(NetworkLogger.LogLevel.REQUEST, "url=" + url);


        this.execute(request, callback);
    }

    public void post(String host, String userAgent, JSONObject params, JSONObject data, final ApiResponseHandler callback){
        HttpUrl url = buildUrl(host,params);

        Request request = JsonRequests.post(url, userAgent, data);

        //### log the request
        try {
            // The body is logged as JSON indented by four spaces; a JSONException here only drops
            // the log line, and the request still runs.
            NetworkLogger.log(NetworkLogger.LogLevel.REQUEST, "url=" + url + " post=" + data.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.execute(request, callback);
    }

    public void put(String host, String userAgent, JSONObject params, JSONObject data, final ApiResponseHandler callback){
        HttpUrl url = buildUrl(host,params);

        // Same path as post, except that the request is built by JsonRequests.put.
        Request request = JsonRequests.put(url, userAgent, data);

        //### log the request
        try {
            NetworkLogger.log(NetworkLogger.LogLevel.REQUEST, "url=" + url + " put=" + data.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.execute(request, callback);
    }


    //######################### EXECUTE REQUEST ########################

    private void execute(Request request, final ApiResponseHandler callback){
        // A null download path makes the response body parse as JSON instead of being written to a
        // file.
        this.executeToFile(request, null, callback);
    }


    private void executeToFile(Request request, final String download_path, final ApiResponseHandler callback){
        // A null request never reaches OkHttp; the handler gets an onError through the same
        // wrapper instead of no result at all.
        if (request == null) {
            wrapCallback(callback).onError(new IOException("No request provided!"));
            return;
        }

        // enqueue returns at once, and OkHttp later calls either onFailure or onResponse on one of
        // its own threads.
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancellation reach the handler as onError, while
                // onFailure is kept for HTTP error responses.
                wrapCallback(callback).onError(e);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //### log the response info
                JSONObject responseInfo = new JSONObject();
                JSONObject headers = new JSONObject();
                // The info object is only logged; if one put fails, the puts after it are skipped
                // and whatever was added is still logged.
                try {
                    responseInfo.put("url", response.request().url().toString());
                    responseInfo.put("code", response.code());
                    responseInfo.put("message", response.message());
                    responseInfo.put("protocol", response.protocol());

                    Headers response_headers = response.headers();
                    // A header name that appears more than once keeps only its last value here,
                    // because put replaces an existing key.
                    for (int i = 0; i < response_headers.size(); i++) {
                        headers.put(response_headers.name(i), response_headers.value(i));
                    }
                    responseInfo.put("headers", headers);
                } catch (JSONException ignored) {}

                try {
                    NetworkLogger.logDebug(NetworkLogger.LogLevel.RESPONSE, "Response Info: " + responseInfo.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                //### send response to callback
                try {
                    // isSuccessful holds for codes 200 to 299; any other code sends the parsed
                    // error body to onFailure.
                    if (response.isSuccessful()) {
                        if (download_path != null) {
                            // The file name is guessed from the final request URL, after any
                            // redirects, and the file is placed inside the download_path
                            // directory.
                            File download_file = new File(download_path, URLUtil.guessFileName(response.request().url().toString(), null, null));
                            wrapCallback(callback).onSuccess(ResponseParser.saveToFile(response.body(), download_file));
                        } else {
                            wrapCallback(callback).onSuccess(ResponseParser.parseJson(response.body()));
                        }
                    } else {
                        wrapCallback(callback).onFailure(ResponseParser.parseJson(response.body()));
                    }

                } catch (ResponseException e) {
                    // A ResponseException thrown while parsing or saving the body is reported
                    // through onError instead of escaping onResponse.
                    wrapCallback(callback).onError(e);
                }
            }
        });
    }


    //####################### MISC METHODS #######################

    /**
     * Log response, and execute ApiResponseHandler on the looper
     */
    private ApiResponseHandler wrapCallback(final ApiResponseHandler callback){
        // Each result is logged once here, on the thread that receives it, before any hand-off to
        // the looper.
        return new ApiResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    NetworkLogger.log(NetworkLogger.LogLevel.RESPONSE,response.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // When a looper is found, the call is posted to it, so this method returns before
                // the caller's handler runs; without one, the handler runs inline.
                if (getLooper() == null) {
                    callback.onSuccess(response);
                } else {
                    new Handler(getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final JSONObject error) {
                try {
                    NetworkLogger.log(NetworkLogger.LogLevel.RESPONSE,error.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (getLooper() == null) {
                    callback.onFailure(error);
                } else {
                    new Handler(getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }

            @Override
            public void onError(final Exception error) {
                // Only the exception message is logged, not its stack trace.
                NetworkLogger.log(NetworkLogger.LogLevel.RESPONSE,"Exception: " + error.getMessage());

                if (getLooper() == null) {
                    callback.onError(error);
                } else {
                    new Handler(getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }
        };
    }


}
