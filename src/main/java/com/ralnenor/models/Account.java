/*
 * Holds a merchant's API key and account token and fetches the account's EMV status from the
 * merchant_account info endpoint. initialize stores both credentials, fails at once when the
 * device is offline, and otherwise requests the account info. The response sets emvReady and fills
 * approvedReaders before the handler hears onSuccess or onFailed.
 */
package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightApiKeyAccountTokenHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends APIResource {
    private String apiKey;
    private String accountToken;
    /**
     * Rebuilt empty at each account update, then filled only from integer entries of the
     * response's reader list.
     */
    private ArrayList<ReaderType> approvedReaders;
    private boolean emvReady;

    public String getApiKey() {
        return apiKey;
    }

    public String getAccountToken() {
        return accountToken;
    }

    public void initialize(final Context context, final String apiKey,
                           final String accountToken, final CardFlightApiKeyAccountTokenHandler handler) {
        this.apiKey = apiKey;
        this.accountToken = accountToken;

        // The offline check is skipped when context is null, in which case the request is
        // attempted directly.
        if (context != null && ConnectionUtils.isDeviceOffline(context)) {
            if (handler != null) {
                handler.onFailed(CardFlightError.COMMUNCATION_ERROR);
            }
        } else {
            updateMerchantAccount(handler);
        }
    }

    private void updateMerchantAccount(final CardFlightApiKeyAccountTokenHandler handler) {
        approvedReaders = new ArrayList<>();

        // Missing credentials are reported only when a handler exists; with a null handler the URL
        // is built anyway, with "null" in place of a missing value.
        if (handler != null) {
            if (apiKey == null) {
                handler.onFailed(CardFlightError.API_KEY_NOT_SET);
                return;
            } else if (accountToken == null) {
                handler.onFailed(CardFlightError.ACCOUNT_TOKEN_NOT_SET);
                return;
            }
        }

        // For example, token abc and key k give <root>/merchant_account/abc/info?key=k.
        String url = getRootApiUrl() + "/merchant_account/" + accountToken + "/info" + "?key=" + apiKey;

        // The API key is left out of the log
        Logging.logDebug("UpdateMerchantAccount: " + url.substring(0, url.indexOf("?key=")));

        get(url, null, new CardFlightRequestHandler() {

            @Override
            public void requestSuccessful(
                    JSONObject parsedData) {
                try {
                    Logging.logDebug("Account: UpdateMerchantAccount: result = " + parsedData.toString(4));

                    // A non-boolean is_emv_ready makes getBoolean throw, skipping to the fallback
                    // that sets emvReady false but still reports success.
                    if (parsedData.has("is_emv_ready")) {
                        Logging.logVerbose("Account: is_emv_ready = " + parsedData.get("is_emv_ready"));
                        emvReady = parsedData.getBoolean("is_emv_ready");
                    }

                    if (parsedData.has("emv_approved_readers")) {
                        JSONArray readersArray = parsedData.optJSONArray("emv_approved_readers");

                        if (readersArray != null) {
                            for (int i = 0; i < readersArray.length(); ++i) {
                                // Non-integer entries are skipped, so [1, "x", 3] adds two
                                // readers.
                                if (readersArray.get(i) instanceof Integer) {
                                    approvedReaders.add(ReaderType.fromBackendEnumeration(readersArray.getInt(i)));
                                }
                            }
                        }

                        if (handler != null) {
                            handler.onSuccess();
                        }
                        // Returning here keeps emvReady as parsed; only responses lacking
                        // emv_approved_readers, or ones that throw JSONException, reach the
                        // fallback below.
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without an approved reader list the account is treated as not EMV ready
                Logging.logVerbose("Account: is_emv_ready = false");
                emvReady = false;

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void requestFailed(
                    CardFlightError error, JSONObject parsedData) {
                Logging.logDebug("Account: UpdateMerchantAccount: requestFailed: Error: " + error.toString());
                Logging.logVerbose("Account: is_emv_ready = false");
                // A failed request also clears emvReady, so a true value from an earlier update
                // does not survive.
                emvReady = false;
                if (handler != null) {
                    handler.onFailed(error);
                }
            }
        });
    }

    /**
     * Check to see if reader is EMV enabled and ready to process a credit card payment on a
     * merchant account currently set. You call this before accepting payments on a merchant account.
     *
     * @deprecated
     */
    @Deprecated
    public boolean isEmvReady() {
        return emvReady;
    }
}
