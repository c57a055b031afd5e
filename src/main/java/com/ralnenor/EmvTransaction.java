/*
 * Tracks one chip or tap card payment and carries it to the backend. submitDipTransaction marks
 * the transaction PENDING, builds the charge request from the options map, the reader type and a
 * TLV string, and posts it to the authorize or charges URL. processOnline wraps that post and
 * pulls the response TLV out of the reply, and postConfirmation later posts a TLV to the charge's
 * confirmation URL. The post callbacks store the charge token, signature flag, backend error and
 * Charge, and postConfirmation refuses to run until a token is stored. A status field tracks dip
 * retries, swipe fallback and pending outcomes, which advanceState settles.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvTransaction extends ChargeResource {

    /**
     * Sent as reader_type inside the card object, through getBackendEnumeration.
     */
    private ReaderType readerType;
    /**
     * An explicit message set by the two-argument setState; while it is null, getEmvMessage
     * derives one from state.
     */
    private CFEMVMessage emvMessage;
    private TransactionStatus state = TransactionStatus.NEW;
    /**
     * Counts dip retries; only the constructors reset it, and retryDip turns the third retry into
     * FALLBACK.
     */
    private int attempts = 0;
    /**
     * Used here only to decide fallback eligibility; the amount sent to the backend is read from
     * options instead.
     */
    private int amount;
    /**
     * Supplies the request fields, the metadata object and the should_authorize flag; a missing
     * key yields null from the map.
     */
    private HashMap options;
    /**
     * Set true only when a submit reply reports the sign verification method, and never set back
     * to false here.
     */
    private Boolean signatureRequired = false;
    /**
     * The most recent failure from the post in submitDipTransaction, kept for getBackendError.
     */
    private CardFlightError backendError = null;
    /**
     * Selects whether the TLV is sent under tap_data or dip_data.
     */
    private boolean tapped = false;
    /**
     * Returned by getCurrencyCode but not put in the request, whose currency comes from the
     * options map.
     */
    private int currencyCode = 840;

    private Charge charge;
    private String description = "";
    /**
     * Taken from the token field of a submit reply; postConfirmation requires it and puts it in
     * the confirmation path.
     */
    private String chargeToken;
    /**
     * Taken from response_tlv by processOnline, and sent by the one-argument postConfirmation.
     */
    private String responseTlv;
    private String firstSix;
    private String lastFour;
    private String cardType;

    private Context context;

    /**
     * This constructor leaves amount at 0, so isFallbackEligible is always false, and it
     * leaves options empty, so submitDipTransaction sends the defaults for amount, metadata and
     * should_authorize.
     */
    public EmvTransaction(Context context, ReaderType readerType) {
        Logging.logVerbose("New EMVTransaction");
        this.context = context;
        this.readerType = readerType;
        this.attempts = 0;
        this.amount = 0;
        state = TransactionStatus.NEW;
        this.options = new HashMap();
    }

    /**
     * A nonzero amount is what makes swipe fallback possible in isFallbackEligible.
     */
    public EmvTransaction(Context context, ReaderType readerType, int amount, HashMap options) {
        Logging.logVerbose("New EMVTransaction");
        this.context = context;
        this.readerType = readerType;
        this.attempts = 0;
        this.amount = amount;
        this.state = TransactionStatus.NEW;
        this.options = options;
    }

    public CardFlightError getBackendError() {
        Logging.logDebug("backend error=" + ((backendError != null) ?
                backendError.toString() : "null"));
        return backendError;

    }

    /**
     * The amount in minor units.
     */
    public int getAmount() {
        return amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTapped(boolean bool) {
        tapped = bool;
    }

    public TransactionStatus getState() {
        return state;
    }

    /**
     * An explicit message always wins. Otherwise pending and final approval map to APPROVED, and
     * denial and both error states map to DECLINED. Anything else, including NEW, PENDING,
     * FALLBACK and ERRORED_OUT, maps to UNKNOWN.
     */
    public CFEMVMessage getEmvMessage() {
        Logging.logVerbose("message=" + (emvMessage == null ? "null" : emvMessage.name()) +
                " currentState=" + (state == null ? "null" : state));
        if (emvMessage != null)
            return emvMessage;
        else if (state == TransactionStatus.PENDING_APPROVAL ||
                state == TransactionStatus.APPROVED) {
            return CFEMVMessage.APPROVED;
        } else if (state == TransactionStatus.PENDING_DENIAL ||
                state == TransactionStatus.DECLINED ||
                state == TransactionStatus.PENDING_ERROR ||
                state == TransactionStatus.ERROR) {
            return CFEMVMessage.DECLINED;
        }
        return CFEMVMessage.UNKNOWN;
    }


    /**
     * Leaves emvMessage untouched, so a message from the two-argument overload keeps overriding
     * the one derived from state.
     */
    public void setState(TransactionStatus newState) {
        Logging.logVerbose("state=" + newState);
        state = newState;
    }

    public void setState(TransactionStatus newState, CFEMVMessage message) {
        Logging.logVerbose("state=" + newState + " message=" + message);
        state = newState;
        emvMessage = message;
    }

    /**
     * Settles a pending outcome: PENDING_DENIAL becomes DECLINED, PENDING_APPROVAL becomes
     * APPROVED and PENDING_ERROR becomes ERRORED_OUT; every other state stays as it is.
     */
    public void advanceState() {
        Logging.logVerbose("currentState=" + state);
        switch (state) {
            case PENDING_DENIAL:
                state = TransactionStatus.DECLINED;
                break;
            case PENDING_APPROVAL:
                state = TransactionStatus.APPROVED;
                break;
            case PENDING_ERROR:
                state = TransactionStatus.ERRORED_OUT;
                break;
        }
        Logging.logVerbose("newState=" + state);
    }

    public String getChargeToken() {
        return chargeToken;
    }

    /**
     * retryDip runs first so the failure is counted; when fallback is enabled, FALLBACK then
     * replaces WAITING_FOR_DIP even on the first failure.
     */
    public void handleDipFailure(boolean fallbackEnabled) {
        retryDip();
        if (fallbackEnabled) {
            state = TransactionStatus.FALLBACK;
        }
    }

    /**
     * With attempts starting at 0, the first and second calls give WAITING_FOR_DIP and the third
     * and later calls give FALLBACK.
     */
    public void retryDip() {
        attempts++;
        if (attempts < 3)
            state = TransactionStatus.WAITING_FOR_DIP;
        else
            state = TransactionStatus.FALLBACK;
    }

    /**
     * Both a fallback state and a nonzero amount are needed; for example, WAITING_FOR_SWIPE with
     * amount 500 is eligible, while WAITING_FOR_DIP with any amount is not.
     */
    public boolean isFallbackEligible() {
        return ((state == TransactionStatus.FALLBACK) ||
                (state == TransactionStatus.WAITING_FOR_SWIPE)) && (amount != 0);
    }

    /**
     * idCode is only checked for null. The reversal uses the stored charge token and the given
     * TLV, and its outcome is only logged, never returned to the caller.
     */
    public void voidCharge(String idCode, String tlv) {
        if (idCode == null)
            return;
        Charge.reverseCharge(getChargeToken(), tlv,
                new CardFlightPaymentHandler() {

                    @Override
                    public void transactionSuccessful(Charge transaction) {
                        Logging.logDebug("reverseOnline (void): success");
                    }

                    @Override
                    public void transactionFailed(CardFlightError error) {
                        Logging.logDebug("reverseOnline (void): error: "
                                + error.getMessage());
                    }

                }
        );
    }

    /**
     * The stored description is passed as the TLV argument, so it goes out as dip_data or
     * tap_data. Every path through both handlers ends in exactly one callback call.
     */
    public void processOnline(final StringResultCallback callback) {

        submitDipTransaction(getDescription(),
                new CardFlightRequestHandler() {
                    @Override
                    public void requestSuccessful(JSONObject response) {
                        JSONObject options = response;
                        try {
                            // A reply whose status is missing or not a string is read as wrapping
                            // an options object. That object replaces the Charge already set by
                            // the submit callback and becomes the source of response_tlv. With a
                            // string status, the top-level reply is checked instead.
                            if (!response.has("status") ||
                                    !(response.get("status") instanceof String)) {
                                options = options.getJSONObject("options");
                                setCharge(new Charge(options));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logging.logDebug("Invalid Response");
                            callback.onError(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                            return;
                        }
                        // A reply without response_tlv is reported as a bad server response even
                        // when a Charge was just stored.
                        if (options.has("response_tlv")) {
                            try {
                                setResponseTlv(options.getString("response_tlv"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                                return;
                            }
                            callback.onSuccess(getResponseTlv());
                        } else {
                            Logging.logDebug("Invalid Response");
                            callback.onError(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                        }
                    }

                    @Override
                    public void requestFailed(CardFlightError error, JSONObject response) {

                        // The response is null when the API access check failed before anything
                        // was posted.
                        if(response != null) {
                            try {
                                Logging.logDebug("onlineProcessTLV: fail: response: "
                                        + response.toString(4));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // JSON errors here are ignored, so a malformed failure body leaves the
                            // stored Charge and TLV as they were.
                            try {
                                if (response.has("options") && response.get("options") instanceof JSONObject) {
                                    JSONObject options = response.getJSONObject("options");
                                    setCharge(new Charge(options));
                                    if (options.has("response_tlv") && options.get("response_tlv") instanceof String)
                                        setResponseTlv(options.getString("response_tlv"));
                                }
                            } catch (JSONException e1) {

                            }
                        }
                        // A failure is also reported through onSuccess, carrying the TLV just read
                        // or the one stored before, which is null if none was ever set.
                        callback.onSuccess(getResponseTlv());
                    }

                });
    }

    /**
     * The state becomes PENDING before the access check, so a rejected call still leaves the
     * transaction PENDING.
     */
    public void submitDipTransaction(String transTLV, final CardFlightRequestHandler handler) {
        setState(TransactionStatus.PENDING);
        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null) {
            handler.requestFailed(error, null);
            return;
        }

        // Most fields come from helpers reading the options map; fallback and
        // encrypted_manual_entry are always false.
        JSONObject chargeParams = new JSONObject();

        try {
            chargeParams.put("account_token", CardFlight.getInstance().getAccountToken());
            chargeParams.put("key", CardFlight.getInstance().getApiToken());
            chargeParams.put("encrypted_manual_entry", false);
            chargeParams.put("amount", AmountUtil.getAmount(options).toString());
            // The empty card value is replaced below by the object holding the reader data.
            chargeParams.put("card", "");
            chargeParams.put("description", getDescription(options));
            chargeParams.put("currency", getCurrency(options));
            chargeParams.put("customer_id", getCustomerId(options));
            chargeParams.put("callback_url", getCallbackUrl(options));
            chargeParams.put("merchant_id", getMerchantId(options));
            chargeParams.put("service_fee", getServiceFee(options));
            chargeParams.put("fallback", false);
            chargeParams.put("vault_card", shouldVault(options));

            JSONObject tlvJSONObject = new JSONObject();
            tlvJSONObject.put("reader_type", readerType.getBackendEnumeration());
            // tapped only picks the key, so a tap and a dip carry the TLV under different names.
            tlvJSONObject.put(tapped ? "tap_data" : "dip_data", transTLV);

            chargeParams.put("card", tlvJSONObject);

            // A missing metadata key gives null and a fresh object is used. A present one is the
            // caller's own object and gets transaction_method added in place.
            JSONObject metadataJSON = (JSONObject)options.get("metadata");
            if(metadataJSON == null) metadataJSON = new JSONObject();

            metadataJSON.put("transaction_method", "dipped");
            chargeParams.put("metadata", metadataJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // API credentials are left out of the log
            JSONObject loggedParams = new JSONObject(chargeParams.toString());
            loggedParams.remove("key");
            loggedParams.remove("account_token");
            Logging.logDebug(loggedParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing should_authorize counts as false and selects the charges URL; true selects the
        // authorize URL.
        Boolean shouldAuth =  ((Boolean)options.get("should_authorize") == null) ? false : (Boolean)options.get("should_authorize");
        String url = shouldAuth ? getAuthorizeUrl(context) : getChargesUrl(context);

        post(url, chargeParams,
                new CardFlightRequestHandler() {

                    @Override
                    public void requestSuccessful(JSONObject transaction) {
                        // The token and verification method are read only when the reply has a
                        // token. A missing extra object or method field is printed and leaves
                        // signatureRequired unchanged.
                        if(transaction.has("token")) {
                            try

                            {
                                chargeToken = transaction.getString("token");
                            } catch (JSONException e)

                            {
                                e.printStackTrace();
                            }
                            try

                            {
                                JSONObject extras = transaction.getJSONObject("extra");
                                String verificationMethod = extras.getString("cardholder_verification_method");
                                if (verificationMethod.equalsIgnoreCase("sign")) {
                                    signatureRequired = true;
                                }
                            } catch (JSONException e)

                            {
                                e.printStackTrace();
                            }
                        }
                        // Every successful reply becomes the stored Charge before the caller's
                        // handler runs, so the handler can read it through getCharge.
                        setCharge(new Charge(transaction));
                        handler.requestSuccessful(transaction);
                    }

                    @Override
                    public void requestFailed(CardFlightError error,
                                              JSONObject failedTransactionAsJSON) {
                        Logging.logDebug("error=" + error.toString());
                        // The failure is stored for getBackendError; this callback does not change
                        // the state.
                        backendError = error;
                        handler.requestFailed(error, failedTransactionAsJSON);
                    }
                });
    }

    /**
     * Sends the TLV stored by processOnline, or an empty one if none was stored.
     */
    public void postConfirmation(final CardFlightRequestHandler handler) {
        postConfirmation(getResponseTlv(), handler);
    }

    public void postConfirmation(String tlv, final CardFlightRequestHandler handler) {
        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null) {
            handler.requestFailed(error, null);
            return;
        }

        // The token must come from an earlier successful submit, since it forms the confirmation
        // path.
        if (chargeToken == null) {
            handler.requestFailed(CardFlightError.CHARGE_TOKEN_MISSING, null);
            return;
        }

        JSONObject chargeParams = new JSONObject();

        try {
            chargeParams.put("key", CardFlight.getInstance().getApiToken());
            // Only the key and the TLV are sent; a null TLV goes out as an empty string.
            chargeParams.put("tlv", tlv == null ? "" : tlv);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The API key is left out of the log
            JSONObject loggedParams = new JSONObject(chargeParams.toString());
            loggedParams.remove("key");
            Logging.logDebug(loggedParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply goes straight to the caller's handler, and nothing on this transaction is
        // updated.
        ChargeResource.post(getConfirmationUrl(context), chargeParams, handler);
    }

    public void setResponseTlv(String tlv) {
        responseTlv = tlv;
    }

    public String getResponseTlv() {
        return responseTlv;
    }

    public Charge getCharge() {
        return charge;
    }

    public Boolean getSignatureRequired() {
        return signatureRequired;
    }

    public void setFirstSix(String firstSix) {
        this.firstSix = firstSix;
    }

    public String getFirstSix() {
        return firstSix;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCharge(Charge charge) {
        this.charge = charge;
    }

    /**
     * The "_root_api_url" preference in "cf_pref" overrides the default root, as for charges and
     * confirmation.
     */
    private String getAuthorizeUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);

        String rootUrl = pref.getString("_root_api_url", getRootApiUrl());
        return rootUrl  + "/authorize";
    }

    /**
     * Inserts the charge token into the path; for example, token abc gives the root followed by
     * /charges/abc/confirmation.
     */
    private String getConfirmationUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);

        String rootUrl = pref.getString("_root_api_url", getRootApiUrl());
        return rootUrl  + String.format("/charges/%s/confirmation", chargeToken);
    }
}
