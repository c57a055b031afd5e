/*
 * Lazily created singleton that owns one Account and fronts it. Token setup is forwarded to
 * Account.initialize, the token getters read back from that account, and ValidateApiAccess checks
 * those tokens before requests are sent. Logging is set through static flags and the SdkLogger and
 * Logging helpers, and the first getInstance call routes SdkLogger output into Logging.logInfo.
 */
package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightApiKeyAccountTokenHandler;
import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.LogListener;
import com.ralnenor.SdkLogger;
import com.ralnenor.util.Logging;

public class CardFlight {
    /**
     * Built on the first getInstance call and then reused, so every caller shares the same
     * Account.
     */
    private static CardFlight instance;
    public static boolean isLogging = true;
    public static boolean debugLogging = true;
    private Account account;
    public static SuperUserMode environment = SuperUserMode.PRODUCTION;

    private CardFlight() {
        account = new Account();
    }

    public static CardFlight getInstance() {
        // The listener is installed only when the instance is first built, so later calls neither
        // replace nor add another one.
        if (instance == null) {
            instance = new CardFlight();
            SdkLogger.setListener(new LogListener() {
                @Override
                public void onLog(String message, int level) {
                    Logging.logInfo(message);
                }
            });
        }
        return instance;
    }

    public static int getBuild() {
        return 1707191457;
    }

    public static String getVersion() {
        return "3.6.1";
    }

    /**
     * One flag turns both debug and verbose output in SdkLogger on or off.
     */
    public static void setIsLoggingDebug(boolean b) {
        debugLogging = b;
        SdkLogger.setDebugEnabled(debugLogging);
        SdkLogger.setVerboseEnabled(debugLogging);
    }

    public String getApiToken() {
        // The token itself is never written to the log
        Logging.logDebug("apiToken=" + (account.getApiKey() != null ? "<redacted>" : null));
        return account.getApiKey();
    }

    public String getAccountToken() {
        // The token itself is never written to the log
        Logging.logDebug("apiToken=" + (account.getAccountToken() != null ? "<redacted>" : null));
        return account.getAccountToken();
    }

    public CardFlightError ValidateApiAccess() {
        CardFlightError error = null;
        // The API key is checked before the account token, so when both are missing the result is
        // API_KEY_NOT_SET; null means both passed the null, empty and placeholder checks.
        if (getApiToken() == null || getApiToken().equals("YOUR_API_TOKEN") || getApiToken().equals("")) {
            error = CardFlightError.API_KEY_NOT_SET;
        } else if (getAccountToken() == null || getAccountToken().equals("YOUR_ACCOUNT_TOKEN") || getAccountToken().equals("")) {
            error = CardFlightError.ACCOUNT_TOKEN_NOT_SET;
        }
        return error;
    }

    @Deprecated
    public void setApiTokenAndAccountToken(String apiToken, String accountToken,
                                     CardFlightApiKeyAccountTokenHandler apiKeyAccountTokenHandler) {
        Logging.logDebug("setApiTokenAndAccountToken - deprecated - use setApiTokenAndAccountToken(Context, String, String, CardFlightApiKeyAccountTokenHandler)");
        account.initialize(null, apiToken, accountToken, apiKeyAccountTokenHandler);
    }

    public void setApiTokenAndAccountToken(Context context, String apiToken, String accountToken,
                                           CardFlightApiKeyAccountTokenHandler apiKeyAccountTokenHandler) {
        account.initialize(context, apiToken, accountToken, apiKeyAccountTokenHandler);
    }

    public void setLogging(Boolean isLogging){
        this.isLogging = isLogging;
    }

    public static void setLoggingHandler(final LoggingHandler loggingHandler) {
        Logging.setLoggingHandler(loggingHandler);
    }

    @Deprecated
    public boolean isEMVMerchantAccount() {
        Logging.logVerbose("isEMVMerchantAccount - deprecated - use readerIsEmvEnabled(ReaderType)");
        return account.isEmvReady();
    }

    public boolean readerIsEmvEnabled(ReaderType readerType) {
        // The reader type is not consulted; the answer is the account's EMV readiness.
        return this.isEMVMerchantAccount();
    }
}
