/*
 * Represents one payment card, either typed in or read by a card reader, and sends it to the
 * payment API for a charge, an authorization, a private-label decrypt, a token or a vault entry.
 * Constructors fill the card fields from JSON, from typed-in parts or from a number, and
 * setCardData or setCardDataHex attach swipe data. Each request method first runs its own checks
 * and stores the caller's Context, then builds a JSON body and passes it to post or get with a
 * handler. Non-empty cardData switches every body from the typed-in number and expiry to reader
 * type plus swipe data. Most request URLs come from a root URL that a "cf_pref" shared preference
 * can override. Cards also round-trip through toJson and the JSON constructor, and through a
 * Parcel.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.AmountUtil;
import com.ralnenor.ChargeResource;
import com.ralnenor.ExpiryDateValidator;
import com.ralnenor.JsonUtils;
import com.ralnenor.StringUtil;
import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightCardVaultHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.Encryption;
import com.ralnenor.util.Logging;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Card extends ChargeResource
        implements Parcelable, Serializable {

    private static final String logTag = "[" + Card.class.getSimpleName() + "] - ";
    /**
     * Display name; the JSON constructor rewrites it with a capital first letter and lower-case
     * rest.
     */
    protected String name;
    /**
     * Kept without spaces by every constructor that accepts a number and by readFromParcel.
     */
    protected String cardNumber;
    protected CardType cardType;
    protected String cvv;
    protected Integer expirationMonth;
    protected Integer expirationYear;
    /**
     * first6 and last4 may be stored directly; their getters fall back to slicing cardNumber when
     * these are blank.
     */
    protected String first6;
    protected String last4;
    protected String zipCode;
    protected boolean fallback;
    /**
     * Set only by a successful vault response; getVaultId turns null into "".
     */
    protected String vaultId;
    /**
     * Raw reader data; when non-empty, validateNumber passes without checks and request bodies
     * carry this instead of the number.
     */
    protected String cardData;
    /**
     * Not written to a Parcel, so after unparceling getReaderType reports UNKNOWN.
     */
    private ReaderType readerType;
    /**
     * Each request method stores its Context here before building a URL. The URL getters that read
     * preferences go through this field, so calling them before any request method has run leaves
     * it null. It is not serialized, so a deserialized card has none until its next request.
     */
    private transient Context context;

    public void setCardType(CardType type) {
        this.cardType = type;
    }

    /**
     * Reads the same keys that toJson writes, except that vaultId is not read. Absent strings
     * become "", because optString returns "" for a missing key, and absent numbers become 0
     * through optInt.
     */
    public Card(JSONObject jsonObject) {

        cardType = CardType.fromName(jsonObject.optString("card_type"));
        expirationMonth = jsonObject.optInt("exp_month");
        expirationYear = jsonObject.optInt("exp_year");
        first6 = jsonObject.optString("first_6");
        last4 = jsonObject.optString("last_4");
        cardType = CardType.fromName(jsonObject.optString("card_type"));
        cardData = jsonObject.optString("card_data");
        // Spaces are removed so "4111 1111 1111 1111" is stored as "4111111111111111".
        cardNumber = jsonObject.optString("card_number").replaceAll(" ", "");
        cvv = jsonObject.optString("cvv");
        zipCode = jsonObject.optString("zip_code");
        fallback = jsonObject.optBoolean("is_fallback");
        name = jsonObject.optString("name");
        readerType = ReaderType.fromBackendEnumeration(jsonObject.optInt("reader_type"));
        // optString never returns null, so this branch always runs. An empty name makes
        // substring(0, 1) throw, and the catch turns it into "Unknown"; a name of "ABC" becomes
        // "Abc".
        if (name != null) {
            try {
                name = name.toUpperCase(Locale.US).substring(0, 1) + name.toLowerCase(Locale.US).substring(1);
            } catch (Exception e) {
                name = "Unknown";
            }
        }
    }

    public Card(String last4, CardType type) {
        this.last4 = last4;
        this.cardType = type;
    }

    /**
     * Each put has its own try so one failing key leaves the rest of the object filled. With
     * org.json, putting a null value removes the key, so null fields are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Without a stored type, the name is inferred from the card number through getType.
            json.put("card_type", cardType == null ? getType() : cardType.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("exp_month", expirationMonth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("exp_year", expirationYear);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("last_4", last4);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("first_6", first6);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("card_data", cardData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("card_number", cardNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("cvv", cvv);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("zip_code", zipCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("is_fallback", fallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Stores the backend number of the reader type, which the JSON constructor maps back
            // through ReaderType.fromBackendEnumeration.
            json.put("reader_type", readerType == null ? null : readerType.getBackendEnumeration());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Constructor for part card info needed Charge
     */
    public Card(int expMonth, int expYear, String last4, String name) {
        expirationMonth = expMonth;
        expirationYear = expYear;
        this.last4 = last4;
        this.name = name;
    }

    /**
     * Constructor for part card info needed Charge
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv, String name, String first6, String last4, CardType cardType, boolean fallback) {
        this.name = name;
        this.cardNumber = cardNumber != null ? cardNumber.replaceAll(" ", "") : null;
        this.cvv = cvv;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.first6 = first6;
        this.last4 = last4;
        this.cardType = cardType;
        this.fallback = fallback;
    }

    /**
     * Builds a card from typed-in fields and derives first6 and last4 from the number. For "4111
     * 1111 1111 1111" the result is first6 "411111" and last4 "1111". A number shorter than six or
     * four digits leaves the matching field null.
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv, String zipCode) {
        name = "";

        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvv = cvv;

        if (cardNumber != null) {
            this.cardNumber = cardNumber.replaceAll(" ", "");
            if (this.cardNumber.length() >= 6) {
                this.first6 = this.cardNumber.substring(0, 6);
            }
            if (this.cardNumber.length() >= 4) {
                this.last4 = this.cardNumber.substring(this.cardNumber.length() - 4, this.cardNumber.length());
            }
        } else {
            // A null number becomes empty strings rather than null, and the type falls back to
            // UNKNOWN_CARD.
            this.last4 = "";
            this.first6 = "";
            this.cardNumber = "";
        }

        // The type is inferred from the argument as passed, before its spaces are removed.
        this.cardType = cardNumber != null ? CardType.fromFirstTwo(cardNumber) : CardType.UNKNOWN_CARD;
        this.zipCode = zipCode;
    }

    /**
     * Uses RSA through Encryption and returns null after logging on any failure, so callers of the
     * getEncrypted methods can receive null.
     */
    private String encryptString(PublicKey publicKey, String string) {
        try {
            Encryption e = new Encryption(publicKey);
            return e.RSAEncrypt(string);
        } catch (Exception ex) {
            Logging.logVerbose("Card: encryptString: Error: " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Checks run in this order: connectivity, then API access. Either failure reports to
     * paymentHandler at once, without a request. Values in args under "account_token" and "key"
     * replace the singleton's values, and they must be Strings because of the cast.
     */
    public void chargeCard(final Context context, HashMap args,
                           final CardFlightPaymentHandler paymentHandler) {
        Logging.logDebug("Card chargeCard");

        if (ConnectionUtils.isDeviceOffline(context)) {
            paymentHandler.transactionFailed(CardFlightError.NO_INTERNET_CONNECTION);
            return;
        }

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null) {
            paymentHandler.transactionFailed(error);
            return;
        }

        // Stored before any URL is built, since URL getters that read preferences depend on it.
        this.context = context;

        //params
        JSONObject params = new JSONObject();


        String account_token = null, key = null;

        if (args != null) {
            account_token = (String) args.get("account_token");
            key = (String) args.get("key");
        }

        try {

            // A JSONException here stops the remaining puts in this block, but the request is
            // still sent with whatever was added.
            params.put("account_token", account_token == null ? CardFlight.getInstance().getAccountToken() : account_token);

            params.put("key", key == null ? CardFlight.getInstance().getApiToken() : key);

            // The amount, description, currency, customer, callback, merchant and service fee all
            // come from helpers that read args; the amount is sent as a string.
            params.put("amount", AmountUtil.getAmount(args).toString());

            params.put("description", this.getDescription(args));

            params.put("currency", this.getCurrency(args));

            params.put("customer_id", this.getCustomerId(args));

            params.put("callback_url", this.getCallbackUrl(args));

            params.put("merchant_id", this.getMerchantId(args));

            params.put("service_fee", this.getServiceFee(args));

            params.put("fallback", this.fallback);

            // Metadata is passed through exactly as the caller put it in args.
            params.put("metadata", args == null ? null : args.get("metadata"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Add Card section
        JSONObject cardJson = new JSONObject();
        try {

            // Non-empty cardData marks a swipe, and then only the reader type and raw swipe data
            // are sent. Otherwise the typed-in fields are sent, with the expiry converted to
            // strings, and an absent expiry or zip left out.
            if (cardData != null && !cardData.equals("")) {
                Logging.logVerbose("Card: chargeCard: Card data is a from a swipe");

                cardJson.put("reader_type", getReaderType().getBackendEnumeration());
                cardJson.put("swipe_data", getCardData());
            } else {
                Logging.logVerbose("Card: chargeCard: Card data is from a manual entry");

                cardJson.put("number", cardNumber);
                cardJson.put("exp_month", expirationMonth == null ? null : String.valueOf(expirationMonth));
                cardJson.put("exp_year", expirationYear == null ? null : String.valueOf(expirationYear));
                cardJson.put("zipcode", zipCode);
                cardJson.put("cvv", cvv);
            }

            params.put("card", cardJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The response JSON becomes a Charge for transactionSuccessful, and a failure passes the
        // error on; errorJson is not forwarded.
        post(getChargesUrl(context), params,
                new CardFlightRequestHandler() {

                    @Override
                    public void requestSuccessful(JSONObject jsonObject) {
                        Logging.logVerbose(
                                "Card: chargeCard: requestSuccessful");

                        final Charge charge = new Charge(jsonObject);
                        if (paymentHandler != null)
                            paymentHandler.transactionSuccessful(charge);
                    }

                    @Override
                    public void requestFailed(CardFlightError error, JSONObject errorJson) {
                        Logging.logVerbose(
                                "Card: chargeCard: requestFailed: Error: " + error.toString());
                        if (paymentHandler != null)
                            paymentHandler.transactionFailed(error);
                    }
                });
    }

    /**
     * Unlike chargeCard, it runs no connectivity check. The Context is stored before API access is
     * validated.
     */
    public void authorize(final Context context, HashMap params,
                          final CardFlightAuthHandler authHandler) {
        Logging.logVerbose("Card authCard");

        this.context = context;

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null) {
            authHandler.authFailed(error);
            return;
        }

        // Compares intValue with zero, so any amount whose integer part is zero, such as 0.75,
        // fails here. The amount is read before a null params map is replaced below.
        if (AmountUtil.getAmount(params).intValue() == 0) {
            CardFlightError amtError = CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO;
            Logging.logVerbose(amtError.getMessage());
            authHandler.authFailed(amtError);
            return;
        }

        //params
        if (params == null) {
            params = new HashMap();
        }

        // Every entry of the caller's map is copied into the body, so extra keys are sent along
        // with the card.
        JSONObject paramsJson = new JSONObject(params);

        try {

            // These two keys always take the singleton's values, overwriting any "account_token"
            // or "key" the caller put in params.
            paramsJson.put("account_token", CardFlight.getInstance().getAccountToken());

            paramsJson.put("key", CardFlight.getInstance().getApiToken());

            // Add Card section
            JSONObject cardJson = new JSONObject();

            if (cardData != null && !cardData.equals("")) {
                Logging.logVerbose("Card: chargeCard: Card data is a from a swipe");

                cardJson.put("reader_type", getReaderType().getBackendEnumeration());
                cardJson.put("swipe_data", getCardData());
            } else {
                Logging.logVerbose("Card: chargeCard: Card data is from a manual entry");

                cardJson.put("number", cardNumber);
                cardJson.put("exp_month", expirationMonth == null ? null : String.valueOf(expirationMonth));
                cardJson.put("exp_year", expirationYear == null ? null : String.valueOf(expirationYear));
                cardJson.put("zipcode", zipCode);
                cardJson.put("cvv", cvv);
            }

            paramsJson.put("card", cardJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Authorize is posted to the preference-aware URL; success wraps the response in a Charge
        // for authValid.
        post(getAuthorizeUrl(), paramsJson,
                new CardFlightRequestHandler() {

                    @Override
                    public void requestSuccessful(JSONObject jsonObject) {
                        Logging.logVerbose("Card auth successful");
                        Charge charge = new Charge(jsonObject);
                        authHandler.authValid(charge);
                    }

                    @Override
                    public void requestFailed(CardFlightError error, JSONObject errorJson) {
                        authHandler.authFailed(error);
                    }

                });
    }

    /**
     * Sends the swipe data to the decrypt endpoint with a prefix chosen by reader type. A100 and
     * A200 readers each get a fixed two-character prefix, and any other reader type gets none.
     */
    public void decryptPrivateLabel(final Context context, final CardFlightDecryptHandler decryptHandler) {
        Logging.logVerbose("Private label decrypt");


        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null) {
            decryptHandler.decryptFailed(error);
            return;
        }

        this.context = context;

        String cardDataString = "";
        switch (getReaderType()) {
            case A100_READER:
                cardDataString = "45"; // magic number
                break;
            case A200_READER:
                cardDataString = "52"; // magic number
                break;
        }

        // The prefix is joined directly to the raw card data with no separator.
        cardDataString += this.getCardData();

        //params
        JSONObject params = new JSONObject();
        try {
            params.put("card", cardDataString);
            params.put("key", CardFlight.getInstance().getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This request goes through get, while charge, authorize, tokenize and vault use post.
        get(getDecryptUrl(), params,
                new CardFlightRequestHandler() {
                    @Override
                    public void requestSuccessful(JSONObject jsonObject) {
                        Logging.logVerbose("Card decrypt successful");
                        // The response is flattened into a String map for decryptSuccess. If that
                        // conversion throws, the stack trace is printed and neither callback runs.
                        try {
                            HashMap<String, String> hashMap = JsonUtils.toStringMap(jsonObject);
                            decryptHandler.decryptSuccess(hashMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void requestFailed(CardFlightError error, JSONObject errorJson) {
                        decryptHandler.decryptFailed(error);
                    }

                });
    }

    public String getName() {
        return name;
    }

    /**
     * Empty input gives "". A number already containing "*", or four characters or fewer, is
     * returned unchanged. Otherwise "4111111111111111" becomes "**** **** **** 1111".
     */
    public String getMaskedCardNumber() {
        if (StringUtil.isEmpty(cardNumber)) {
            return "";
        }
        else if (!cardNumber.contains("*") && cardNumber.length() > 4) {
            return "**** **** **** " + getLast4();
        }
        return cardNumber;
    }

    /**
     * Returns null when encryption fails; see encryptString.
     */
    public String getEncryptedCardNumber(PublicKey publicKey) {
        return encryptString(publicKey, cardNumber);
    }

    /**
     * Returns the stored swipe data as it is.
     */
    public String getEncryptedCardData() {
        return getCardData();
    }

    /**
     * A card with swipe data yields only "card". A typed card yields number, exp_month and
     * exp_year, each RSA-encrypted and null if encryption fails. CVV and zip are not included in
     * either case.
     */
    public HashMap getEncryptedCardHash(PublicKey publicKey) {
        HashMap params = new HashMap();

        if (!StringUtil.isEmpty(getCardData())) {
            params.put("card", getCardData());
        } else {
            params.put("number", getEncryptedCardNumber(publicKey));
            params.put("exp_month", getEncryptedExpirationMonth(publicKey));
            params.put("exp_year", getEncryptedExpirationYear(publicKey));
        }

        return params;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getEncryptedExpirationMonth(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationMonth));
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getEncryptedExpirationYear(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationYear));
    }

    public String getEncryptedCVV(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(cvv));
    }

    public String getEncryptedZipCode(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(zipCode));
    }


    /**
     * A stored last4 wins unless blank; otherwise it is sliced from cardNumber and may be null.
     */
    public String getLast4() {
        if (!StringUtil.isBlank(last4))
            return last4;

        return extractLast4(cardNumber);
    }

    /**
     * Removes every lowercase "f", trims and drops spaces, then needs more than four characters.
     * "4111 1111 1111 1111" gives "1111", while a four-character input gives null.
     */
    public static String extractLast4(String number) {
        if (number != null) {
            String num = number.replace("f", "").trim().replaceAll(" ", "");
            if (num.length() > 4)
                return num.substring(num.length() - 4, num.length());
        }
        return null;
    }

    /**
     * Same fallback as getLast4: a non-blank stored first6, otherwise a slice of cardNumber.
     */
    public String getFirst6() {
        if (!StringUtil.isBlank(first6))
            return first6;

        return extractFirst6(cardNumber);
    }

    /**
     * Same cleanup as extractLast4 but needs more than six characters, so a six-character input
     * yields null; "411111 1" yields "411111".
     */
    public static String extractFirst6(String number) {
        if (number != null) {
            String num = number.replace("f", "").trim().replaceAll(" ", "");
            if (num.length() > 6)
                return num.substring(0, 6);
        }

        return null;
    }

    public CardType getCardType() {
        return cardType;
    }

    /**
     * Infers the type from the number when none is stored; getCardTypeStringAbreviated uses the
     * same fallback.
     */
    public String getType() {
        if (cardType == null) {
            return CardType.fromFirstTwo(cardNumber).getName();
        } else {
            return cardType.getName();
        }
    }

    /**
     * Writes "" back into the field when it was null, so later reads of zipCode see "".
     */
    public String getZipCode() {
        if (zipCode == null)
            zipCode = "";
        return zipCode;
    }

     public String getVaultId() {
        if (vaultId == null) {
            return "";
        }
        return vaultId;
    }

    /**
     * No connectivity or API access check runs first. Any failure in validateCard, whether number,
     * expiry or CVV, is reported as CARD_NUMBER_NOT_VALID.
     */
    public void tokenize(Context context, final CardFlightTokenizationHandler tokenizationHandler) {
        Logging.logVerbose("Card: tokenize");

        if (!validateCard()) {
            if (tokenizationHandler != null) {
                tokenizationHandler.tokenizationFailed(CardFlightError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }

        this.context = context;

        // The tokenize URL ignores the preference override and always uses getRootApiUrl.
        post(getTokenizeUrl(), getTokenizeParams(), new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject jsonObject) {
                Logging.logVerbose("Card tokenize successful");
                try {
                    // A response without a string "token" throws here and is reported as
                    // BAD_RESPONSE_FROM_SERVER.
                    String token = jsonObject.getString("token");

                    if (tokenizationHandler != null) {
                        tokenizationHandler.tokenizationSuccessful(token);
                    }

                } catch (JSONException e) {
                    if (tokenizationHandler != null) {
                        tokenizationHandler.tokenizationFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                    }
                }
            }

            @Override
            public void requestFailed(CardFlightError error, JSONObject errorJson) {
                if (tokenizationHandler != null) {
                    tokenizationHandler.tokenizationFailed(error);
                }
            }
        });
    }

    /**
     * Posts the same body as tokenize but to the vault URL. Success requires a "vault" key, whose
     * value is kept in vaultId for getVaultId.
     */
    public void vault(final Context context, final CardFlightCardVaultHandler vaultHandler) {
        Logging.logVerbose("Card: vault");

        if (!validateCard()) {
            if (vaultHandler != null) {
                vaultHandler.vaultFailed(CardFlightError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }

        this.context = context;

        post(getVaultUrl(), getTokenizeParams(), new CardFlightRequestHandler() {

            @Override
            public void requestSuccessful(JSONObject jsonObject) {
                Logging.logVerbose("Card vault successful");

                if (jsonObject.has("vault")) {
                    try {
                        // If reading the value fails, the error is logged and vaultSuccess is
                        // still called, leaving vaultId as it was.
                        vaultId = jsonObject.getString("vault");
                    } catch (JSONException e) {
                        Logging.logVerbose("Card: vault: requestSuccessful: Error: " + e.getLocalizedMessage());
                    }
                    if (vaultHandler != null) {
                        vaultHandler.vaultSuccess();
                    }
                } else {
                    if (vaultHandler != null) {
                        vaultHandler.vaultFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                    }
                }
            }

            @Override
            public void requestFailed(CardFlightError error, JSONObject errorJson) {
                if (vaultHandler != null) {
                    vaultHandler.vaultFailed(error);
                }
            }
        });
    }

    /**
     * Always uses the singleton's key and account token. The card section follows the same
     * swipe-or-typed rule as chargeCard, but sends no CVV or zip.
     */
    public JSONObject getTokenizeParams() {
        JSONObject params = new JSONObject();

        try {

            params.put("key", CardFlight.getInstance().getApiToken());

            params.put("account_token", CardFlight.getInstance().getAccountToken());

            JSONObject cardJson = new JSONObject();


            // Only non-empty cardData selects the swipe path here.
            if (!StringUtil.isEmpty(getCardData())) {
                Logging.logVerbose("Card: getTokenizeParams: Card data is a from a swipe");

                cardJson.put("reader_type", getReaderType() == null ? null : getReaderType().getBackendEnumeration());
                cardJson.put("swipe_data", getCardData());
            } else {
                Logging.logVerbose("Card: getTokenizeParams: Card data is from manual edit");

                cardJson.put("number", cardNumber);
                // toString needs non-null expiry fields. tokenize and vault reach here only after
                // validateCard, and validateExpiryDate rejects a null month or year, so only
                // direct callers must ensure this.
                cardJson.put("exp_month", expirationMonth.toString());
                cardJson.put("exp_year", expirationYear.toString());
            }

            params.put("card", cardJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Validates the card
     *
     * @return true if valid card
     */
    public boolean validateCard() {
        // CVV is checked only when one was given, so a card with an empty CVV passes on number and
        // expiry alone.
        if (cvv != null && !cvv.equals("")) {
            return (validateNumber() && validateExpiryDate() && validateCVC());
        } else {
            return (validateNumber() && validateExpiryDate());
        }
    }

    /**
     * Validates the card number
     */
    public boolean validateNumber() {
        // Any non-empty swipe data counts as a valid number without further checks.
        if (!StringUtil.isEmpty(getCardData())) {
            Logging.logVerbose("Card validateNumber from swipe");
            return true;
        }

        if (StringUtil.isBlank(cardNumber)) {
            Logging.logVerbose("Card validateNumber Blank TextField");
            return false;
        }

        // Whitespace and dashes are stripped, so "4111-1111 1111-1111" is checked as
        // "4111111111111111".
        String trimedText = cardNumber.trim();
        trimedText = trimedText.replaceAll("\\s+", "");
        trimedText = trimedText.replaceAll("-", "");

        // The number must be all digits and pass the Luhn check before its length is tested.
        if (!StringUtil.isBlank(trimedText) && StringUtil.isNumeric(trimedText) && isValidLuhn(trimedText)) {
            // Only the stored cardType is consulted here. AMERICAN_EXPRESS needs exactly 15
            // digits, and every other type, including null, needs exactly 16.
            if (cardType == CardType.AMERICAN_EXPRESS) {
                if (trimedText.length() != 15) {
                    return false;
                }
            } else {
                if (trimedText.length() != 16) {
                    return false;
                }
            }

            Logging.logVerbose("Card: validateNumber: Valid Number");
            return true;
        }

        Logging.logVerbose("Card: validateNumber: Invalid Number");
        return false;
    }

    /**
     * Validates the CVV
     */
    public boolean validateCVC() {
        if (StringUtil.isBlank(cvv)) {
            Logging.logVerbose("Card: validateCVC: Blank TextField");
            return false;
        }

        String trimmed = cvv.trim();
        boolean lengthValid = false;

        // UNKNOWN_CARD accepts 3 or 4 digits and AMERICAN_EXPRESS exactly 4. Any other type,
        // including null, needs exactly 3.
        if (cardType == CardType.UNKNOWN_CARD) {
            if (trimmed.length() >= 3 && trimmed.length() <= 4) {
                lengthValid = true;
            }
        } else if (cardType == CardType.AMERICAN_EXPRESS) {
            if (trimmed.length() == 4) {
                lengthValid = true;
            }
        } else {
            if (trimmed.length() == 3) {
                lengthValid = true;
            }
        }

        if (lengthValid == true && StringUtil.isNumeric(trimmed)) {
            Logging.logVerbose("Card: validateCVC: Valid");
            return true;
        } else {
            Logging.logVerbose("Card: validateCVC: Invalid CVC");
            return false;
        }
    }

    /**
     * Validates the expiry date
     */
    public boolean validateExpiryDate() {

        // Month range and year are checked before the combined expiry test, so isExpired only sees
        // non-null values with a month from 1 to 12.
        if (!validateExpMonth())
            return false;

        if (!validateExpYear())
            return false;

        // isExpired takes the year first, then the month.
        return !ExpiryDateValidator.isExpired
                (expirationYear, expirationMonth);

    }

    /**
     * Checks for valid expiry month
     */
    public boolean validateExpMonth() {

        // A null month is invalid. The range check below rejects 0 and 13, so a value from the
        // JSON constructor's optInt default fails here.
        if (null == expirationMonth)
            return false;

        boolean isValid = true;

        int expMonth = expirationMonth;

        // 1 (for January) through 12 (for December)
        if (expMonth > 12 || expMonth < 1)
            isValid = false;

        return isValid;
    }

    /**
     * Checks for valid expiry year
     */
    public boolean validateExpYear() {

        // A null year is invalid; otherwise only the year on its own is checked against the
        // current date.
        if (null == expirationYear)
            return false;

        return !ExpiryDateValidator.isExpiredYear(expirationYear);
    }

    /**
     * Stores the bytes as lowercase hex, two characters per byte, with a space after every fourth
     * byte except the last. Bytes 01 02 03 04 05 become "01020304 05".
     */
    public void setCardDataHex(ReaderType type, byte[] data) {
        readerType = type;
        StringBuffer convertedResponse = new StringBuffer();
        for (int x = 0; x < data.length; x++) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero.
            // Byte 0x0A gives "10a" and then "0a"; byte -1 is masked to 255, giving "1ff" and then
            // "ff".
            String hexString = Integer.toHexString(0x0100 + (data[x] & 0x00FF)).substring(1);
            convertedResponse.append(hexString);
            if ((x + 1) % 4 == 0 && x != data.length - 1) {
                convertedResponse.append(' ');
            }
        }

        cardData = convertedResponse.toString();
    }

    /**
     * Stores the swipe data unchanged along with its reader type.
     */
    public void setCardData(ReaderType type, String data) {
        readerType = type;
        cardData = data;
    }

    protected String getCardData() {
        return cardData;
    }

    /**
     * Never returns null, so callers can call getBackendEnumeration directly.
     */
    public ReaderType getReaderType() {
        if (readerType != null) {
            return readerType;
        }

        return ReaderType.UNKNOWN;
    }

    // get all the ducks in a row for parcelable  - - - - - - - -

    public Card(Parcel parcel) {
        // Fields are read back in the exact order writeToParcel wrote them.
        this.readFromParcel(parcel);
    }

    /**
     * createFromParcel and newArray delegate to helpers that call the Parcel constructor and
     * allocate the array.
     */
    public static final Parcelable.Creator<Card> CREATOR =
            new Parcelable.Creator() {

                public Card createFromParcel(Parcel parcel) {
                    return parseCard(parcel);
                }

                public Card[] newArray(int size) {
                    return newCardArray(size);
                }

                public Card parseCard(Parcel parcel) {
                    return new Card(parcel);
                }

                public Card[] newCardArray(int size) {
                    return new Card[size];
                }
            };

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    /**
     * Luhn check from the rightmost digit, doubling every second digit. "79927398713" sums to 70
     * and passes. Any non-digit returns false, and an empty string sums to 0 and passes.
     */
    public static boolean isValidLuhn(String ccNumber) {
        int sum = 0;
        boolean alternate = false;
        for (int i = ccNumber.length() - 1; i >= 0; i--) {
            char c = ccNumber.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
            String digitStr = "" + c;
            int n = Integer.parseInt(digitStr);
            if (alternate) {
                n *= 2;
                // For a doubled value from 10 to 18, n % 10 + 1 equals n - 9, so 16 becomes 7.
                if (n > 9) n = (n % 10) + 1;
            }
            sum += n;
            alternate = !alternate;
        }

        return (sum % 10 == 0);
    }


    /**
     * Writes name, number, CVV, expiry, type and card data. first6, last4, zip, fallback, vaultId
     * and reader type are not written, and a read card derives first6 and last4 from its number.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        Logging.logVerbose("Card: writeToParcel");

        dest.writeString(name);

        dest.writeString(cardNumber);

        dest.writeString(cvv);

        // writeValue is used so a null month or year survives the trip.
        dest.writeValue(expirationMonth);

        dest.writeValue(expirationYear);

        // A missing type is written as "", and readFromParcel then infers it from the number.
        if (cardType != null)
            dest.writeString(cardType.getName());
        else {
            Logging.logVerbose("Card: writeToParcel: type == null");
            dest.writeString("");
        }

        if (cardData == null) {
            Logging.logVerbose("Card: writeToParcel: cardData == null");
            dest.writeString("");
        } else {
            dest.writeString(cardData);
        }
    }

    protected void readFromParcel(Parcel src) {
        Logging.logVerbose("Card: readFromParcel");
        name = src.readString();
        cardNumber = src.readString();
        // Spaces are stripped again, keeping the number in the same form as the constructors.
        cardNumber = cardNumber != null ? cardNumber.replaceAll(" ", "") : null;
        cvv = src.readString();
        expirationMonth = (Integer) src.readValue(null);
        expirationYear = (Integer) src.readValue(null);

        // An empty type string means none was stored, so the type is inferred with
        // CardType.fromString.
        String typeStr = src.readString();
        if (typeStr == null || typeStr.equals("")) {
            cardType = CardType.fromString(cardNumber);
        } else {
            cardType = CardType.fromName(typeStr);
        }
        // writeToParcel writes absent card data as "", which must not turn a typed card into a swipe.
        cardData = src.readString();
        if ("".equals(cardData)) {
            cardData = null;
        }
    }

    /**
     * A "_root_api_url" value in the "cf_pref" preferences replaces the default root. This needs
     * context to be set, which authorize does before calling it.
     */
    public String getAuthorizeUrl() {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        // With no preference stored, the default from getRootApiUrl is used, giving for example
        // that root followed by "/authorize".
        String rootApiUrl = prefs.getString("_root_api_url", getRootApiUrl());

        return rootApiUrl + "/authorize";
    }

    public String getDecryptUrl() {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootApiUrl = prefs.getString("_root_api_url", getRootApiUrl());

        return rootApiUrl + "/charges/decrypt_private_label_credit_card";
    }

    private String getTokenizeUrl() {
        return getRootApiUrl() + "/cards/tokenize";
    }

    public String getVaultUrl() {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootApiUrl = prefs.getString("_root_api_url", getRootApiUrl());

        return rootApiUrl + "/cards/vault";
    }

    /**
     * Maps a type name through CardType.fromName, the same lookup the JSON constructor and
     * readFromParcel use.
     */
    public void setCardType(String type) {
        cardType = CardType.fromName(type);
    }

    /**
     * With true it returns the type's abbreviated name, and with false its full name.
     */
    public String getCardTypeStringAbreviated(boolean abreviated) {
        CardType type = cardType == null ? CardType.fromFirstTwo(cardNumber) : cardType;
        return abreviated ? type.getAbbreviatedName() : type.getName();
    }
}
