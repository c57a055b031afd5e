/*
 * Sends a signature update for a charge and reads charge fields from a map. Each getter reads one
 * key and returns an empty string when the key is missing, or false for vault_card. URLs start
 * from a root read from the "cf_pref" shared preferences under "_root_api_url", and
 * getRootApiUrl() is the fallback.
 */
package com.ralnenor;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.util.Logging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeResource extends APIResource {

    public void updateSignature(Context context,
                                final String chargeId,
                                final String signatureData,
                                final CardFlightRequestHandler requestHandler) {
        // A null id is reported as UNKNOWN_ERROR, and no request is sent.
        if (chargeId == null) {
            requestHandler.requestFailed(CardFlightError.UNKNOWN_ERROR, null);
            return;
        }
        JSONObject params = new JSONObject();
        // The body carries the API token, the signature data and an empty charge object; a
        // JSONException is only printed, and the request still goes out.
        try {
            params.put("key", CardFlight.getInstance().getApiToken());

            params.put("signature_data", signatureData);
            params.put("charge", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent as a PUT to the charge's update_signature URL, with the handler passed on for the
        // reply.
        APIResource.put(getSignatureUrl(context, chargeId), params, requestHandler);
    }


    protected String getDescription(HashMap<String, Object> chargeData) {
        // The cast needs a String or null under the key; any other type throws ClassCastException,
        // as in the getters below.
        String description = (String) chargeData.get("description");
        if (description == null) {
            description = "";
        }
        return description;
    }

    protected String getCustomerId(HashMap<String, Object> chargeData) {
        String customerId = (String) chargeData.get("customer_id");
        if (customerId == null) {
            customerId = "";
        }
        return customerId;
    }

    protected String getMerchantId(HashMap<String, Object> chargeData) {
        String merchantId = (String) chargeData.get("merchant_id");
        if (merchantId == null) {
            merchantId = "";
        }

        return merchantId;
    }

    protected String getServiceFee(HashMap<String, Object> chargeData) {
        String serviceFee = (String) chargeData.get("service_fee");

        if (serviceFee == null) {
            serviceFee = "";
        }

        return serviceFee;
    }


    protected String getCurrency(HashMap<String, Object> chargeData) {
        String currency = (String) chargeData.get("currency");
        if (currency == null) {
            currency = "";
        }
        return currency;
    }

    protected boolean shouldVault(HashMap<String, Object> chargeData) {
        // A missing key gives false; a non-Boolean value throws ClassCastException.
        Boolean vaultCard = (Boolean) chargeData.get("vault_card");
        Logging.logDebug("shouldVault = " + (vaultCard == null ? "null" : vaultCard));
        if (vaultCard != null) {
            return vaultCard;
        }

        return false;
    }

    public String getMerchantIdentifier(HashMap<String, Object> chargeData) {
        // Reads the same merchant_id key as getMerchantId, so both return the same value.
        String merchantIdentifier = (String) chargeData.get("merchant_id");
        if (merchantIdentifier == null) {
            merchantIdentifier = "";
        }
        return merchantIdentifier;
    }

    protected String getTlv(HashMap<String, Object> chargeData) {
        String tlv = (String) chargeData.get("tlv");
        if (tlv == null) {
            tlv = "";
        }

        return tlv;
    }

    protected String getCallbackUrl(HashMap<String, Object> chargeData) {
        String callbackUrl = (String) chargeData.get("callback_url");
        if (callbackUrl == null) {
            callbackUrl = "";
        }

        return callbackUrl;
    }

    protected String getSignatureUrl(Context context, String chargeId) {
        // With root R and id abc the result is R/charges/abc/update_signature; the id is inserted
        // as given, and a null id becomes the text null.
        return context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE).getString("_root_api_url", getRootApiUrl())
                + String.format("/charges/%s/update_signature", chargeId);
    }

    protected String getChargesUrl(Context context) {
        // The root is read from preferences on each call, so a newly stored root applies at the
        // next call.
        return context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE).getString("_root_api_url", getRootApiUrl()) + "/charges";
    }

    /**
     * Same root as the other URLs, followed by /charges/{id}/receipt.
     */
    protected String getReceiptUrl(Context context, String chargeId) {
        return context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE).getString("_root_api_url", getRootApiUrl()) + String.format("/charges/%s/receipt", chargeId);
    }
}
