package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.AmountUtil;
import com.ralnenor.ChargeResource;
import com.ralnenor.ReceiptDataHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.interfaces.CardFlightSignatureHandler;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.Logging;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charge model. Amounts are held as integer cents and returned as BigDecimal with two decimal
 * places. The static methods send requests and report results through the handler passed in.
 */
public final class Charge extends ChargeResource {

	protected String token;
	protected String currency;
	protected String referenceId;
	protected Integer amount;
	protected Integer amountRefunded;
	protected Boolean refunded;
	protected Boolean captured;
	protected Boolean voided;
	protected Date created;

	protected HashMap<String, String> metadata;

	/**
	 * Defaults to USD with zero amounts and empty token and reference. The refunded, captured and
	 * voided flags stay null until their getters default them to false. Metadata stays null.
	 */
	public Charge () {
		super();
		this.token = "";
		this.currency = "USD";
		this.referenceId = "";
		this.amount = 0;
		this.amountRefunded = 0;
		this.created = new Date();
	}


	/**
	 * Only "amount" is required. If getInt throws, token and currency are already set, but every
	 * field after amount stays null, including metadata and created.
	 */
	public Charge (JSONObject chargeJson) {
		super();
		try {

			this.token = chargeJson.optString("token");
			this.currency = chargeJson.optString("currency");

			this.amount = chargeJson.getInt("amount");
			this.refunded = chargeJson.optBoolean("refunded");
			this.captured = chargeJson.optBoolean("captured");
			this.voided = chargeJson.optBoolean("voided");
			this.amountRefunded = chargeJson.optInt("amount_refunded");

			this.referenceId = chargeJson.optString("reference_id");

			loadMetadata(chargeJson.optJSONObject("metadata"));
			// created is the time this object was built. It is not read from the JSON.
			this.created = new Date();

		} catch (JSONException e) {
			Logging.logVerbose("Charge: JSONException caught: " + e.getLocalizedMessage());
		}

	}

	/**
	 * With org.json, putting a null value removes the key, so unset flags are left out of the
	 * output.
	 */
	public JSONObject toJson(){
		JSONObject chargeJson = new JSONObject();
		try {
			chargeJson.put("token", token);
			chargeJson.put("currency",  currency);
			chargeJson.put("amount",  amount);
			chargeJson.put("refunded",  refunded);
			chargeJson.put("captured",  captured);
			chargeJson.put("voided",  voided);
			chargeJson.put("amount_refunded",  amountRefunded);
			chargeJson.put("reference_id",  referenceId);
			chargeJson.put("metadata",  this.metadata == null ? null : new JSONObject(this.metadata));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chargeJson;
	}


	/**
	 * Attempts to refund a charge.
	 * @param token unique token of the charge to be refunded.
	 * @param amount the amount to refund
	 * @param handler the object that will handle the case of success or error.  This must not be null.
	 * @deprecated use refund(String, double, URI, CardFlightPaymentHandler) instead
	 */
	@Deprecated
	public static void processRefund(String token,  double amount, CardFlightPaymentHandler handler) {
		Logging.logVerbose("Deprecated - processRefund - use processRefund(String, double, Uri, CardFlightPaymentHandler) instead");
		refund(token, amount, null, handler);
	}


	/**
	 * Attempts to void a transaction.
	 * @param token unique token of the charge to be voided.
	 * @param handler the object that will handle the case of success or error.  This must not be null.
	 */
    @Deprecated
	public static void processVoid(String token, CardFlightPaymentHandler handler)	{
		voidCharge(token, null, handler);
	}


    /**
	 * Attempts to refund a charge.  Calls back with the refunded charge on success, or with an error.
	 * @param chargeToken unique token of the charge to be refunded.
	 * @param amount the amount to refund
	 * @param callbackUri callback URL sent with the refund request, may be null
	 * @param handler the object that will handle the case of success or error.  This must not be null.
	 */
	public static void refund (String chargeToken, double amount, URI callbackUri, final CardFlightPaymentHandler handler) {
		Logging.logVerbose("Charge refund");

		CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
		if (error != null) {
			handler.transactionFailed(error);
			return;
		}

		JSONObject params = new JSONObject();

		try {
			params.put("key", CardFlight.getInstance().getApiToken());
			params.put("amount", AmountUtil.roundAmount(amount).toString());
			// A null callbackUri puts null, which leaves callback_url out of the request.
			params.put("callback_url", callbackUri == null ? null : callbackUri.toString());

		} catch (JSONException e){
			e.printStackTrace();
		}

		post(refundUrl(chargeToken), params, new CardFlightRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject object) {
				Charge charge = new Charge(object);
				handler.transactionSuccessful(charge);
			}

			@Override
			public void requestFailed(CardFlightError error, JSONObject object) {
				handler.transactionFailed(error);
			}
		});

	}
	

	/**
	 * Attempts to void a transaction.  Success is reported only when the response reports the charge as voided, else CHARGE_NOT_VOIDED.
	 * @param chargeToken unique token of the charge to be voided.
	 * @param callbackUri callback URL sent with the void request, may be null
	 * @param handler the object that will handle the case of success or error.  This must not be null.
	 */
	public static void voidCharge (String chargeToken, URI callbackUri, final CardFlightPaymentHandler handler)	{

		Logging.logVerbose("Charge void");
		
		JSONObject params = new JSONObject();

		try {
			params.put("key", CardFlight.getInstance().getApiToken());
			params.put("callback_url", callbackUri == null ? null : callbackUri.toString());
		} catch (JSONException e){
			e.printStackTrace();
		}

		post(voidUrl(chargeToken), params, new CardFlightRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject object) {
				// If "voided" is missing or false, the void is reported as CHARGE_NOT_VOIDED.
				boolean voided = object.optBoolean("voided");
				if (voided) {
					Charge charge = new Charge(object);
					handler.transactionSuccessful(charge);
				} else {
					handler.transactionFailed(CardFlightError.CHARGE_NOT_VOIDED);
				}

			}

			@Override
			public void requestFailed(CardFlightError error, JSONObject object) {
				handler.transactionFailed(error);
			}
		});
	}

	/**
	 * Reverse a transaction.
	 * @param chargeToken unique token of the charge to be voided.
	 * @param tlv tlv of the charge to be voided. If this is null then the transaction is voided
	 * @param handler the object that will handle the case of success or error.  This must not be null.
	 */
	public static void reverseCharge (String chargeToken, String tlv, final CardFlightPaymentHandler handler)	{
		// Without a tlv this falls back to a plain void with no callback URL.
		if (tlv == null) {
			processVoid(chargeToken, handler);
			return;
		}

		Logging.logVerbose("Charge reversal");

		JSONObject params = new JSONObject();

		try {
			params.put("key", CardFlight.getInstance().getApiToken());
			params.put("tlv", tlv);
		} catch (JSONException e){
			e.printStackTrace();
		}

		post(reversalUrl(chargeToken), params, new CardFlightRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject object) {
				// Like void, success is reported only when the response has "reversed" set to
				// true, and CHARGE_NOT_VOIDED otherwise.
				boolean reversed = object.optBoolean("reversed");
				if (reversed) {
					Charge charge = new Charge(object);
					handler.transactionSuccessful(charge);
				} else {
					handler.transactionFailed(CardFlightError.CHARGE_NOT_VOIDED);
				}

			}

			@Override
			public void requestFailed(CardFlightError error, JSONObject object) {
				handler.transactionFailed(error);
			}
		});
	}




	/**
	 * Attempt to process a charge on a vault id.
	 * @param context needed to check for device internet connectivity
	 * @param vaultedToken the vault id to charge
	 * @param params charge parameters such as amount, description and currency
	 * @param handler the object that will handle the case of success or error.  This must not be null.
	 */
	public static void chargeVaultId(Context context, String vaultedToken, HashMap params, final CardFlightPaymentHandler handler) {
		Logging.logVerbose("Charge vault");
		// The offline check runs before token validation, so an offline device reports
		// NO_INTERNET_CONNECTION even when the tokens are missing.
		if (ConnectionUtils.isDeviceOffline(context)){
			handler.transactionFailed(CardFlightError.NO_INTERNET_CONNECTION);
			return;
		}

		CardFlightError error = CardFlight.getInstance().ValidateApiAccess();

		if (error != null) {
			handler.transactionFailed(error);
			return;
		}

		Charge resource = new Charge();

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("account_token", CardFlight.getInstance().getAccountToken());
			jsonParams.put("key", CardFlight.getInstance().getApiToken());
			jsonParams.put("vault",vaultedToken);
			jsonParams.put("amount", AmountUtil.getAmount(params).toString());
            jsonParams.put("description",resource.getDescription(params));
            jsonParams.put("currency",resource.getCurrency(params));
			jsonParams.put("customer_id",resource.getCustomerId(params));
            jsonParams.put("callback_url",resource.getCallbackUrl(params));
			jsonParams.put("merchant_id",resource.getMerchantId(params));
			jsonParams.put("service_fee",resource.getServiceFee(params));
			// Vault charges are always sent with fallback set to false.
			jsonParams.put("fallback",false);
			jsonParams.put("tlv",resource.getTlv(params));
			// Metadata is passed through as the raw object. cashCharge sends its string form
			// instead.
			jsonParams.put("metadata",params.get("metadata"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		APIResource.post(chargesEndpoint(), jsonParams, new CardFlightRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject object) {
				Logging.logVerbose("Charge: processVaultedCard: requestSuccessful");
				Charge charge = new Charge(object);
				handler.transactionSuccessful(charge);
			}

			@Override
			public void requestFailed(CardFlightError error, JSONObject object) {
				Logging.logVerbose("Charge: processVaultedCard: requestFailed: Error: " + error.toString());
				handler.transactionFailed(error);
			}
		});
    }

	/**
	 * Attempt to update a charge signature.
	 *
	 * @param context context of the calling app or activity
	 * @param chargeToken charge token after transaction has completed successfully
	 * @param signature string data of the merchant signature
	 * @param handler handler for the result of the update of the charge with a signature
	 */
	public static void sendSignatureData(Context context, String chargeToken, String signature, final CardFlightSignatureHandler handler) {
		(new ChargeResource()).updateSignature(context, chargeToken, signature, new CardFlightRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject object) {
				// A null response body is reported as UNKNOWN_ERROR.
				if(object != null) handler.signatureSuccessful();
				else handler.signatureFailed(CardFlightError.UNKNOWN_ERROR);
			}

			@Override
			public void requestFailed(CardFlightError error, JSONObject object) {
				handler.signatureFailed(error);
			}
		});
	}

	/**
	 * Attempt to process a cash charge.
	 *
	 * @param context used to build the charges URL
	 * @param params charge parameters such as amount, description and currency
	 * @param handler handler of result of charge or error
	 */
	public static void cashCharge(final Context context, final HashMap params, final CardFlightPaymentHandler handler) {
		Logging.logVerbose("cashCharge");
		Charge resource = new Charge();

		CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
		if (error != null) {
			handler.transactionFailed(error);
			return;
		}

		// This check comes after token validation. A null params map is reported as
		// AMOUNT_NOT_INCLUDED.
		if (params == null) {
			handler.transactionFailed(CardFlightError.AMOUNT_NOT_INCLUDED);
			return;
		}

		if (AmountUtil.getAmount(params).intValue() == 0) {
			handler.transactionFailed(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO);
			return;
		}

		JSONObject apiParams = new JSONObject();
		try {
			// params can override account_token and key. A missing entry falls back to the
			// configured token. A non-String value fails the cast with ClassCastException, which
			// the JSONException catch does not handle.
			Object account_token = params.get("account_token");
			Object key = params.get("key");

			apiParams.put("account_token", account_token == null ? CardFlight.getInstance().getAccountToken() : (String)account_token);
			apiParams.put("key", key == null ? CardFlight.getInstance().getApiToken() : (String)key);
			apiParams.put("amount", AmountUtil.getAmount(params).toString());
			apiParams.put("description",resource.getDescription(params));
			apiParams.put("currency",resource.getCurrency(params));
			apiParams.put("customer_id", resource.getCustomerId(params));
			apiParams.put("callback_url",resource.getCallbackUrl(params));
			apiParams.put("merchant_id",resource.getMerchantId(params));
			apiParams.put("service_fee",resource.getServiceFee(params));
			apiParams.put("sub_merchant_id", resource.getMerchantIdentifier(params));
			apiParams.put("encrypted_manual_entry", false);
			apiParams.put("transaction_method", "cash");
			apiParams.put("fallback", false);
			Object metadata = params.get("metadata");
			// Metadata is sent as its toString form, or left out when null.
			apiParams.put("metadata", metadata == null ? null : metadata.toString());
		} catch (JSONException e){
			e.printStackTrace();
		}

		ChargeResource.post(resource.getChargesUrl(context),
				apiParams,
				new CardFlightRequestHandler() {
					@Override
					public void requestSuccessful(JSONObject chargeObj) {
						Logging.logVerbose("Card chargeCard successful");
						Charge charge = new Charge(chargeObj);
						// A successful response can still carry a "message". That is reported as a
						// failure, with "status" as the code. If "message" or "status" cannot be
						// read, the error stays TRANSACTION_ERROR.
						if (chargeObj.has("message")) {
							CardFlightError cardFlightError = CardFlightError.TRANSACTION_ERROR;
							try {
								cardFlightError = new CardFlightError(chargeObj.getString("message"), chargeObj.getInt("status"));
							} catch (JSONException e){
								e.printStackTrace();
							}
							handler.transactionFailed(cardFlightError);
						} else {
							handler.transactionSuccessful(charge);
						}
					}

					@Override
					public void requestFailed(CardFlightError error, JSONObject response) {
						handler.transactionFailed(error);
					}
				}
		);
    }

	/**
	 * Get receipt info.
	 *
	 * @param context used to build the receipt URL
	 * @param chargeToken charge token received when charge was initiated
	 * @param callback handler for receipt info containing default receipt info
	 */
	public static void receiptData (final Context context, final String chargeToken, final ReceiptDataHandler callback) {
		Logging.logVerbose("receiptData");

		// A null or empty token returns without calling either callback.
		if(chargeToken == null || chargeToken.isEmpty()) return;

		Charge resource = new Charge();

		JSONObject apiParams = new JSONObject();
		try {
			apiParams.put("key", CardFlight.getInstance().getApiToken());
		} catch (JSONException e){
			e.printStackTrace();
		}

		get(resource.getReceiptUrl(context, chargeToken),
				apiParams,
				new CardFlightRequestHandler() {
					@Override
					public void requestSuccessful(JSONObject chargeObj) {
						Logging.logVerbose("Charge receiptData successful");
						// Copies only the top-level keys. Nested values stay as JSONObject or
						// JSONArray. A key whose get throws is stored with a null value.
						HashMap<String, Object> receiptInfo = new HashMap<>();
						Iterator<?> keys = chargeObj.keys();
						while( keys.hasNext() ) {
							String key = (String)keys.next();
							Object value = null;
							try {
								value = chargeObj.get(key);
							} catch (JSONException e){
								e.printStackTrace();
							}
							receiptInfo.put(key, value);
						}
						callback.onSuccess(receiptInfo);
					}

					@Override
					public void requestFailed(CardFlightError error, JSONObject response) {
						callback.onError(error);
					}
				}
		);
    }

	public String getToken() {
		return this.token;
	}

	/**
	 * Cents are divided as a double, then set to two places with HALF_EVEN. For example, 1234
	 * becomes 12.34.
	 */
	public BigDecimal getAmount() {

		return BigDecimal.valueOf(
			(double)this.amount / 100)
			.setScale(2, RoundingMode.HALF_EVEN);
	}

	public void setAmountRefunded(Integer amountRefunded) {
		this.amountRefunded = amountRefunded;
	}

	public BigDecimal getAmountRefunded() {
		return BigDecimal.valueOf(
			(double)this.amountRefunded / 100)
			.setScale(2, RoundingMode.HALF_EVEN);
	}

	public void setIsRefunded(Boolean isRefunded) { this.refunded = isRefunded; }

	public boolean isRefunded() {
		// A null flag is stored as false on the first read and returned as false from then on.
		if (this.refunded == null) this.refunded = false;
		return this.refunded;
	}

	public boolean isCaptured() {
		if (this.captured == null) this.captured = false;
		return this.captured;
	}

	public void setIsVoided(Boolean isVoided) {
		this.voided = isVoided;
	}

	public boolean isVoided() {
		if (this.voided == null) this.voided = false;
		return this.voided;
	}

	public String getReferenceId() {
		return this.referenceId;
	}

	public Date getCreated() { return this.created; }


	/**
	 * Adds entries to any existing map and creates an empty one when needed. A null JSON leaves
	 * the map empty. Values are converted to strings with optString, and a repeated key overwrites
	 * the earlier value.
	 */
	private void loadMetadata(JSONObject metadataJSON) {
		if (this.metadata == null) this.metadata = new HashMap<>();

		if (metadataJSON != null) {
			Iterator<?> keys = metadataJSON.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = metadataJSON.optString(key);
				metadata.put(key, value);
			}
		}
	}

	public HashMap<String, String> getMetadata() {
		return this.metadata;
	}


	private static String chargesEndpoint() {return APIResource.getRootApiUrl() + "/charges"; }
	/**
	 * The charge token is inserted into the path without URL encoding.
	 */
	private static String refundUrl (String chargeToken) { return APIResource.getRootApiUrl() + String.format("/charges/%s/refund", chargeToken); }
	private static String voidUrl (String chargeToken) { return APIResource.getRootApiUrl() + String.format("/charges/%s/void", chargeToken); }
	private static String reversalUrl (String chargeToken) { return APIResource.getRootApiUrl() + String.format("/charges/%s/reversal", chargeToken); }

}
