/*
 * Drives a card reader SDK through swipe and chip transactions and reports every prompt, card,
 * error and result to a ReaderCallback. startTransaction or startSwipe sets the transaction state
 * and arms reader.checkCard; each onReturnCheckCardResult then parses a swipe into a Card, starts
 * chip processing, or arms checkCard again. Chip processing continues through
 * onReturnEmvCardNumber, onRequestOnlineProcess (which submits the card TLV to the backend and
 * relays the response TLV) and onReturnTransactionResult or onReturnBatchData. Those feed
 * tryGiveTransactionResult, which uses the card presence state (inserted, waiting for removal,
 * removed) to decide whether to show the outcome now or after the card is pulled. The reader
 * handle and the CAPK lists are static, so every instance shares them.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.Logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SDK listener: initializeReader passes this instance to CardReaderSdk.create, so
 * every reader event handled below arrives here and ends up as calls on the ReaderCallback.
 */
public final class CardReaderManager implements CardReaderSdk.ReaderListener {

    /**
     * Static, so it is shared by all instances. initializeReader releases any earlier handle
     * before replacing it, and destroyReader sets it to null. Methods such as startSwipe,
     * getCapkList and checkReaderReady call it directly, so initializeReader must run before them.
     */
    private static CardReaderSdk reader;

    private final Context context;
    /**
     * The constructor's instance has no amount; startSwipe works on it. An EMV-enabled
     * startTransaction replaces it with one that carries the amount and options. The state checks
     * in the check-card, removal and power-down handlers all read this object.
     */
    private EmvTransaction transaction;
    private ReaderCallback callback;

    /**
     * Filled from the trackKsn entry in onReturnKsn. parseSwipedCard reads its own local ksn from
     * the swipe data rather than this field.
     */
    private String ksn = "";
    private String pendingData = null;
    private boolean readerEnabled = true;
    /**
     * Started by onWaitingForCard while a removal is expected. onReturnCheckCardResult cancels it
     * as soon as any result arrives. If it fires first, the card is taken as removed.
     */
    private final TimeoutTimer cardRemovalTimer = new TimeoutTimer();
    /**
     * Schedules the delayed requestKsn retries that onError sets up when the reader reports
     * DEVICE_BUSY.
     */
    private final TimeoutTimer busyRetryTimer = new TimeoutTimer();

    /**
     * When false, onPowerDown arms checkCard again instead of letting the reader sleep.
     */
    private boolean swipeTimeoutEnabled = true;
    /**
     * requestKsn raises it and onReturnKsn resets it to 0. onError(DEVICE_BUSY) uses it to tell a
     * busy reply to a KSN request (count above 0) from one to any other command (count 0).
     */
    private int busyRetryCount = 0;
    /**
     * Keeps onPowerDown from letting the reader sleep during a dip. Only the WAITING_FOR_DIP
     * branch clears it again, right after processDip returns; the other ICC branches leave it set.
     */
    private boolean dipInProgress = false;
    /**
     * tryGiveTransactionResult increments this on every call and releases the result once the
     * count passes 1. The ICC_CARD_REMOVED result also increments it, so the next call releases
     * the result at once. startTransaction sets it back to 0.
     */
    private int resultTries = 0;
    /**
     * Starts as UNKNOWN. setCardState ignores every change out of UNKNOWN except one to INSERTED,
     * so the first NONE result or timeout does not count as a removal.
     */
    private CardPresenceState cardState = CardPresenceState.UNKNOWN;
    /**
     * Set by startEmvTransaction and cleared when a transaction or swipe starts. A USE_MAG_STRIPE
     * display request turns into a dip failure only when it is set.
     */
    private boolean transactionStarted = false;

    private final ReaderContextHolder contextHolder;
    /**
     * getCapkList and getDeviceInfo both store their handler here. Whichever was set last receives
     * the output of both onReturnDeviceInfo and onReturnCapkDetail.
     */
    private CardFlightReaderRequestHandler infoHandler;
    private CardFlightReaderRequestHandler capkUpdateHandler;

    /**
     * capkList and capkListIndex drive a walk through the list one entry at a time.
     * onReturnCapkList requests entry 0, and each onReturnCapkDetail requests the next entry until
     * the index reaches the list size.
     */
    private static List<CapkEntry> capkList;
    private static int capkListIndex;
    /**
     * onReturnUpdateCapkResult reads these. It reports the entry at capkQueueIndex and sends the
     * next entry only after a successful update.
     */
    private static ArrayList<CapkEntry> capkQueue;
    private static int capkQueueIndex;

    /**
     * -1 means the user has not chosen an application. Once selectApplication stores an index,
     * later onRequestSelectApplication calls reuse it without asking again, until startTransaction
     * or startSwipe resets it.
     */
    private int selectedApplication;

    /**
     * Creates an EmvTransaction with no amount, so the state checks in startSwipe and the reader
     * callbacks have an object to work on before any startTransaction.
     */
    public CardReaderManager(final Context context, final ReaderCallback callback) {
        this.context = context;
        transaction = new EmvTransaction(context, ReaderType.A200_READER);
        this.callback = callback;
        contextHolder = new ReaderContextHolder(context);
        selectedApplication = -1;
    }

    /**
     * Needs an initialized reader. A disconnected reader makes the app reset it through
     * onReaderReset; a connected one goes straight into swipe mode.
     */
    public void checkReaderReady() {
        if (!reader.isConnected()) {
            callback.onReaderReset();
        } else {
            startSwipe();
        }
    }

    /**
     * Sends command to get current KSN.
     */
    public void requestKsn() {
        if (reader == null) {
            return;
        }
        // Counting here lets onError(DEVICE_BUSY) retry only when the busy reply follows a KSN
        // request.
        busyRetryCount++;
        Logging.logVerbose("getKsn");
        reader.requestKsn();
    }

    /**
     * Sends a command to request the CAPK list.
     *
     * @param getCapksHandler the request completion handler
     */
    public void getCapkList(final CardFlightReaderRequestHandler getCapksHandler) {
        Logging.logDebug("getCAPKList");
        // Replaces any handler stored by getDeviceInfo, so device info that arrives later also
        // goes to this handler.
        infoHandler = getCapksHandler;
        reader.requestCapkList();
    }

    /**
     * Unlike most methods here, it checks for a null reader, so it is usable before
     * initializeReader and after destroyReader.
     */
    public boolean isReaderConnected() {
        if (reader == null) {
            return false;
        }
        return reader.isConnected();
    }

    /**
     * Enable or disable swipe timeout
     *
     * @param enabled flag to override power-timeout behavior
     */
    public void setSwipeTimeoutEnabled(final boolean enabled) {
        Logging.logVerbose("override swipe timeout: " + enabled);
        swipeTimeoutEnabled = enabled;
    }

    /**
     * Resets the per-transaction state and then arms the reader for a dip or, if EMV is off for
     * this reader type, for a swipe.
     */
    public void startTransaction(final int amount, final HashMap transactionOptions) {
        // Clearing resultTries to 0 makes tryGiveTransactionResult hold the next result until a
        // second trigger or a card removal.
        selectedApplication = -1;
        transactionStarted = false;
        resultTries = 0;

        // Writes into the caller's own map, so the caller's options gain the reader_type entry.
        if (transactionOptions != null) {
            transactionOptions.put("reader_type", ReaderType.A200_READER);
        }

        // Without EMV support, startSwipe reuses the current transaction object and only changes
        // its state.
        if (CardFlight.getInstance().readerIsEmvEnabled(ReaderType.A200_READER)) {
            transaction = new EmvTransaction(context, ReaderType.A200_READER, amount, transactionOptions);
            // checkCard arms the reader. Its answer comes back through onReturnCheckCardResult,
            // where WAITING_FOR_DIP selects the processDip path for an inserted card.
            transaction.setState(TransactionStatus.WAITING_FOR_DIP);
            reader.checkCard();
        } else {
            startSwipe();
        }
    }

    /**
     * Sends a command to start listening for a swipe, without performing any EMV transaction.
     */
    public void startSwipe() {
        selectedApplication = -1;
        transactionStarted = false;
        // WAITING_FOR_SWIPE makes an inserted chip card produce a removal prompt instead of chip
        // processing.
        transaction.setState(TransactionStatus.WAITING_FOR_SWIPE);
        callback.showMessage(CFEMVMessage.USE_MAG_READER);
        reader.checkCard();
    }

    /**
     * Asks for the card to be pulled and lets the transaction choose its next state. Callers read
     * the state afterward: WAITING_FOR_DIP leads to TRY_DIP_AGAIN and FALLBACK leads to
     * USE_MAG_READER.
     */
    public void handleFailedDip() {
        Logging.logVerbose("failedCardDip");
        // Setting WAITING_FOR_REMOVAL shows REMOVE_CARD and arms checkCard, unless the state is
        // already that or is still UNKNOWN.
        setCardState(CardPresenceState.WAITING_FOR_REMOVAL);
        transaction.retryDip();
    }

    /**
     * Runs only from setCardState on a change to REMOVED. The old state tells an expected removal,
     * after a removal prompt, from a card pulled in the middle of processing.
     */
    public void onCardRemoved(final CardPresenceState oldCardState) {
        Logging.logVerbose("cardRemoved: oldCardState=" + oldCardState + " transactionState=" + transaction.getState());
        cardState = CardPresenceState.REMOVED;
        boolean waitForReturn = false;
        // The card was pulled while a removal was expected. The message depends on what the
        // transaction still needs: another dip, a swipe, or the delivery of a finished result.
        if (oldCardState == CardPresenceState.WAITING_FOR_REMOVAL) {
            CFEMVMessage message = CFEMVMessage.UNKNOWN;
            switch (transaction.getState()) {
                case WAITING_FOR_DIP:
                    message = CFEMVMessage.USE_CHIP_READER;
                    break;
                case ERRORED_OUT:
                case FALLBACK:
                    message = CFEMVMessage.USE_MAG_READER;
                    break;
                // The outcome was held by tryGiveTransactionResult while the card was in. Now that
                // the card is out, it is shown and checkCard is not armed again.
                case PENDING_APPROVAL:
                case PENDING_DENIAL:
                case PENDING_ERROR:
                    message = transaction.getEmvMessage();
                    waitForReturn = true;
                    break;
                default:
                    // Nothing to update
                    break;
            }
            callback.showMessage(message);
            if (waitForReturn) {
                // The transaction state advances before the result is shown, so the callback sees
                // the state that follows the pending one.
                transaction.advanceState();
                callback.showTransactionResult(message,
                        transaction.getCharge(),
                        transaction.getSignatureRequired(),
                        transaction.getBackendError());
            } else {
                // The reader may already be gone after destroyReader; that case is only logged.
                try {
                    reader.checkCard();
                } catch (NullPointerException ex) {
                    Logging.logVerbose("cardRemoved: Error calling checkCard: " + ex.getLocalizedMessage());
                }
            }
        } else {
            // The card left before any removal prompt, for example in the middle of a dip. The
            // pending check is cancelled and the transaction ends with an ICC_CARD_REMOVED error
            // and no charge.
            if (reader != null) {
                reader.cancelCheckCard();
            }
            callback.showTransactionResult(CFEMVMessage.ICC_CARD_REMOVED, null, false,
                    new CardFlightError(CFEMVMessage.ICC_CARD_REMOVED.getMessage(), CFEMVMessage.ICC_CARD_REMOVED.getCode()));
        }
    }

    /**
     * Stores the choice so that a repeated onRequestSelectApplication in the same transaction is
     * answered automatically with the same index.
     */
    public void selectApplication(final int applicationSelection) {
        Logging.logVerbose("********** selectApplication (applicationSelection - " + applicationSelection + ") **********");
        selectedApplication = applicationSelection;
        reader.selectApplication(applicationSelection);
    }

    private boolean canRunAutoConfig() {
        return callback.isAutoConfigReady();
    }

    /**
     * Builds a new SDK handle on this instance. Because the handle is static, releasing the old
     * one first also ends any handle that another instance created.
     */
    public void initializeReader() {
        Logging.logVerbose("initializeReader");
        if (reader != null) {
            reader.release();
        }

        reader = CardReaderSdk.create(context, this);

        // Reads the auto-config settings string that onAutoConfigCompleted saved, so a reader
        // configured earlier is set up again without another auto-config run.
        SharedPreferences prefs = context.getSharedPreferences("com.miurasystems.miuralibrary",
                Context.MODE_PRIVATE);
        boolean hasAudioAutoConfigSettings = prefs.contains("bbpos_auto_config_settings");

        Logging.logVerbose("hasAudioAutoConfigSettings=" + hasAudioAutoConfigSettings);

        if (hasAudioAutoConfigSettings) {
            String autoConfigSettings = prefs.getString("bbpos_auto_config_settings", null);
            Logging.logVerbose("applying autoConfig settings (" + autoConfigSettings + ")");
            // A key that is present but holds a null or empty string is only logged, and the
            // reader keeps its default audio settings.
            if (autoConfigSettings == null || autoConfigSettings.isEmpty()) {
                Logging.logVerbose("applying autoConfig settings: error");
            } else {
                reader.applyAutoConfig(autoConfigSettings);
                Logging.logVerbose("applying autoConfig settings: success");
            }
        }

        Logging.logVerbose("starting audio");
        // Audio is enabled before it is started. Both calls come after any saved settings are
        // applied, so the connection starts with them in place.
        reader.setAudioEnabled(true);
        reader.startAudio();
    }

    /**
     * Tears down the shared reader and tells the app if it was waiting for a card.
     */
    public void destroyReader() {
        if (transaction != null) {
            Logging.logVerbose("transaction state=" + transaction.getState());
            // Only the two waiting states report READER_DISCONNECTED. A transaction in processing
            // or with a pending result ends without that error.
            switch (transaction.getState()) {
                case WAITING_FOR_SWIPE:
                case WAITING_FOR_DIP:
                    callback.showError(CardFlightError.READER_DISCONNECTED);
                    break;
                default:
                    break;
            }
        } else{
           Logging.logVerbose("transaction=null");
        }
        // Disconnect, audio off, stop swipe, then release. A NullPointerException from the SDK
        // during this sequence is only logged, and the handle then stays set.
        try {
            if (reader != null) {
                reader.disconnect();
                reader.setAudioEnabled(false);
                reader.stopSwipe();
                reader.release();
                // Later null checks in the callbacks rely on this to see that the reader is gone.
                reader = null;
            }
        } catch (final NullPointerException e) {
            if (e.getMessage() != null && e.getMessage().length() > 0) {
                Logging.logVerbose(e.getMessage());
            } else {
                Logging.logVerbose("failed to destroy reader!");
            }
        }
    }

    /**
     * By magnetic-stripe service-code convention, a first digit of 2 or 6 marks a card that also
     * has a chip. For example, "201" gives true and "101" gives false. An empty code also counts
     * as a chip card.
     */
    private boolean isChipServiceCode(final String serviceCode) {
        if(serviceCode.length() > 0){
          final String firstDigit = serviceCode.substring(0, 1);
          return firstDigit.equals("2") || firstDigit.equals("6");
        } else{
            return true;
        }
    }

    /**
     * Returns a Card only for a usable swipe. It returns null after redirecting a
     * fallback-eligible chip card to the chip reader, when neither encrypted track 1 nor track 2
     * is present, or when the last four digits are 0000. Parse errors are thrown to
     * onReturnCheckCardResult, which reports them as SWIPE_INVALID.
     */
    private Card parseSwipedCard(final Hashtable<String, String> decodeData)
            throws Exception {
        Logging.logVerbose("swipedCard()");

        // A chip card swiped while the transaction can still use the chip is sent back to the chip
        // reader, and checkCard is armed for the dip.
        if (isChipServiceCode(decodeData.get("serviceCode")) && transaction.isFallbackEligible()) {
            Logging.logVerbose("onReturnCheckCardResult: swipedCard: case 1");
            callback.showMessage(CFEMVMessage.USE_CHIP_READER);
            reader.checkCard();
        } else {
            Logging.logVerbose("swipedCard: case 2");
            String maskedCardNumber;

            // Prefers the masked PAN. The full PAN is used only when the masked one comes back
            // empty.
            String pan = decodeData.get("maskedPAN");
            if (pan.isEmpty()) {
                pan = decodeData.get("PAN");
            }

            String expiry = decodeData.get("expiryDate");
            String encTracks = decodeData.get("encTracks");
            String encTrack1 = decodeData.get("encTrack1");
            String encTrack2 = decodeData.get("encTrack2");
            String encTrack3 = decodeData.get("encTrack3");

            // The swipe data may carry the name under either spelling of the key. Trimming removes
            // the padding that stripe name fields carry.
            String cardholderName = decodeData.get("cardHolderName");
            if (cardholderName == null) {
                cardholderName = decodeData.get("cardholderName");
            }
            if (cardholderName != null) {
                cardholderName = cardholderName.trim();
            }

            String ksn = decodeData.get("ksn");

            // At least one encrypted track must be present and non-empty. The FALLBACK state is
            // recorded on the card, so a swipe after a failed dip is marked as a fallback.
            if ((encTrack1 != null && !encTrack1.isEmpty()) || (encTrack2 != null && !encTrack2.isEmpty())) {
                final boolean isFallback = transaction.getState() == TransactionStatus.FALLBACK;
                // For a PAN "424242******4242", firstSix is "424242", lastFour is "4242", and the
                // masked number is "**** **** ****4242". No space is added before the last four.
                final String firstSix = pan.substring(0, 6);
                final String lastFour = pan.substring(pan.length() - 4, pan.length());
                maskedCardNumber = "**** **** ****" + lastFour;

                // A last four of 0000 makes the method return null, and the caller then reports
                // SWIPE_INVALID.
                if (lastFour.equalsIgnoreCase("0000")) {
                    return null;
                }

                // The expiry is read as YYMM. "2709" gives year 27 and month 9, because
                // Integer.valueOf("09") is 9.
                final Integer month = Integer.valueOf(expiry.substring(2, 4));
                final Integer year = Integer.valueOf(expiry.substring(0, 2));
                // Ok, so we're finally ready to create a Card for the app to use
                final Card card = new Card(maskedCardNumber, month, year, "",
                        cardholderName, firstSix, lastFour, CardType.fromFirstTwo(firstSix), isFallback);

                // A track the reader did not send goes as an empty one.
                card.setCardData(ReaderType.A200_READER, buildTlvPayload(ksn, encTrack1 == null ? "" : encTrack1,
                        encTrack2 == null ? "" : encTrack2));

                return card;
            }
        }
        return null;
    }

    /**
     * Builds a string of three length-prefixed fields: KSN, encrypted track 1 and encrypted track
     * 2. Lengths count characters. A 20-character KSN, a 160-character track 1 and an empty track
     * 2 give "14" plus the KSN, "0a0" plus track 1, and "000". Longer values are not cut off: a
     * 4096-character track gets a four-digit length.
     */
    private String buildTlvPayload(final String ksn, final String encTrack1, final String encTrack2) {
        final StringBuilder cardData = new StringBuilder();

        // KSN length is padded to two hex digits, track lengths to three
        String hexKsnLength = Integer.toHexString(ksn.length());
        if (hexKsnLength.length() == 1) {
            hexKsnLength = "0" + hexKsnLength;
        }
        // Integer.toHexString produces lowercase digits, so a length of 26 is written as "1a".
        cardData.append(hexKsnLength).append(ksn);

        String hexTrack1Length = Integer.toHexString(encTrack1.length());
        if (hexTrack1Length.length() == 1) {
            hexTrack1Length = "0" + hexTrack1Length;
        }
        if (hexTrack1Length.length() == 2) {
            hexTrack1Length = "0" + hexTrack1Length;
        }
        cardData.append(hexTrack1Length).append(encTrack1);

        String hexTrack2Lenght = Integer.toHexString(encTrack2.length());
        if (hexTrack2Lenght.length() == 1) {
            hexTrack2Lenght = "0" + hexTrack2Lenght;
        }
        if (hexTrack2Lenght.length() == 2) {
            hexTrack2Lenght = "0" + hexTrack2Lenght;
        }
        cardData.append(hexTrack2Lenght).append(encTrack2);
        return cardData.toString();
    }

    /**
     * Starts auto-config only when the app reports it is ready. Otherwise the app sees
     * DEVICE_TIMEOUT.
     */
    public void runAutoConfig() {
        Logging.logVerbose("runAutoConfig");
        if (canRunAutoConfig()) {
            reader.startAutoConfig();
        } else {
            Logging.logVerbose("runAutoConfig: AutoConfig cannot run");
            callback.showError(CardFlightError.DEVICE_TIMEOUT);
        }
    }

    /**
     * Looks up a string resource by name and returns "" when no resource with that name exists.
     */
    private String getStringResource(final String resourceName) {
        String checkString = "";
        try {
            final int resourceIdentifier = ResourceHelper.getIdentifier(context, "string", resourceName);
            checkString = context.getString(resourceIdentifier);
        } catch (final Resources.NotFoundException ex) {
           //Not Found
        }
        return checkString;
    }

    /**
     * Any exception from the SDK here is swallowed, so calling this when no swipe is running does
     * not fail.
     */
    public void stopSwipe() {
        Logging.logVerbose("stopSwipe");
        if (reader != null) {
            try {
                reader.stopSwipe();
            } catch (final Exception e) {
               //Do nothing
            }
        }
    }

    /**
     * Sends the amount as written in currency units: 12.5 becomes "12.5". The cashback of "0.00",
     * the fixed currency code and the GOODS type are the same ones startEmvTransaction sends.
     */
    public void setTransactionAmount(final double amount) {
        Logging.logVerbose("transactionAmount(" + amount + ")");
        reader.startTransaction(
            String.valueOf(amount),
            "0.00",
            "840",
            CardReaderSdk.TransactionType.GOODS
        );
    }

    /**
     * If the transaction or the reader is gone by the time the card number arrives, the app is
     * told to reset and the reader is torn down instead of continuing.
     */
    private void startEmvTransaction() {
        if(transaction == null || reader == null){
           Logging.logVerbose("startEMVTransaction - transaction lost...resetting reader");
           callback.onReaderReset();
           destroyReader();
           return;
        }

        // Marks that chip processing has begun, so a later USE_MAG_STRIPE display request is
        // treated as a dip failure.
        transactionStarted = true;
        // The stored amount is in cents: 1250 is sent as "12.5". With no positive amount, only the
        // START action is sent.
        if (transaction.getAmount() > 0) {
            Logging.logVerbose("startEMVTransaction");
            reader.startTransaction(String.valueOf(transaction.getAmount()/100.0),
                    "0.00",
                    "840",
                    CardReaderSdk.TransactionType.GOODS);
        }
        reader.performAction(CardReaderSdk.CheckAction.START);
    }

    private void onSwipeFailed(final String errorMessage) {
        Logging.logVerbose("swipeFailedWithError(" + errorMessage + ")");
        callback.showError(CardFlightError.SWIPE_INVALID);
    }


    /**
     * Shares infoHandler with getCapkList, so a CAPK detail that arrives later also goes to this
     * handler.
     */
    public void getDeviceInfo(final CardFlightReaderRequestHandler getDeviceInfoHandler) {
        Logging.logDebug("getDeviceInfo");
        infoHandler = getDeviceInfoHandler;
        reader.requestDeviceInfo();
    }

    /**
     * When the card is expected to come out, starts the removal timer. If no check-card result
     * cancels it before it fires, the card is marked REMOVED and onCardRemoved runs.
     */
    @Override
    public void onWaitingForCard(final CardReaderSdk.CardWaitEvent event) {
        Logging.logVerbose("onWaitingForCard(" + event.toString() + ")");
        if (cardState == CardPresenceState.WAITING_FOR_REMOVAL) {
            cardRemovalTimer.startTimer(2, new TimeoutTimer.TimeoutListener() {
                @Override
                public void onTimeout() {
                    setCardState(CardPresenceState.REMOVED);
                }
            });
        }
        callback.showWaitingForCard();
    }

    /**
     * Handles every check-card result. It ignores results while a removal is pending, otherwise
     * chooses the next step from the result and the transaction state, and usually ends by arming
     * checkCard again.
     */
    @Override
    public void onReturnCheckCardResult(final CardReaderSdk.CheckCardResult result, final Hashtable<String, String> decodeData) {
        Logging.logVerbose("checkCardResult=" + result.toString());
        // A result means the reader is still talking, so the removal timer from onWaitingForCard
        // is stopped.
        cardRemovalTimer.cancelTimer();
        // Even a NONE result is skipped here. Removal is therefore detected by the removal timer
        // or by an INSERT_CARD display request, not by this method.
        if (cardState == CardPresenceState.WAITING_FOR_REMOVAL) {
            Logging.logVerbose("skipping card result (cardState=" + cardState + ")");
            if (reader == null) {
                initializeReader();
            }
            reader.checkCard();
            return;
        }
        String checkResultLog = "";
        switch (result) {
            // Before any transaction starts, an empty slot means nothing. Later it counts as a
            // removal, which setCardState still ignores when the state is UNKNOWN.
            case NONE:
                checkResultLog = "NO CARD";
                if (transaction.getState() != TransactionStatus.NEW) {
                    setCardState(CardPresenceState.REMOVED);
                }
                break;
            // An inserted chip card is processed only while a dip is expected. In swipe or
            // fallback mode it is rejected with a removal prompt, and in any other state checkCard
            // is armed again.
            case ICC:
                if (CardFlight.getInstance().readerIsEmvEnabled(ReaderType.A200_READER)) {
                    checkResultLog = "INSERTED CARD";

                    setCardState(CardPresenceState.INSERTED);
                    if (transaction.getState() == TransactionStatus.WAITING_FOR_DIP) {
                        callback.showCardEvent(ReaderState.CARD_INSERTED);
                        callback.showMessage(CFEMVMessage.PLEASE_WAIT);
                        transaction.setState(TransactionStatus.WAITING_FOR_DIP);
                        // The flag is held only for the duration of the processDip call, so an
                        // onPowerDown during it keeps the reader awake.
                        dipInProgress = true;
                        if (reader != null) {
                            reader.processDip();
                        }
                        dipInProgress = false;
                    } else if (transaction.getState() == TransactionStatus.WAITING_FOR_SWIPE
                            || transaction.getState() == TransactionStatus.FALLBACK) {
                        // A chip card inserted while a swipe is expected: the user is sent to the
                        // stripe reader and asked to pull the card.
                        callback.showMessage(CFEMVMessage.USE_MAG_READER);
                        setCardState(CardPresenceState.WAITING_FOR_REMOVAL);
                        dipInProgress = true;
                    } else {
                        dipInProgress = true;
                        if (reader != null) {
                            reader.checkCard();
                        }
                    }
                } else {
                    // The reader reported a chip card, but EMV is off for this reader type.
                    callback.showError(CardFlightError.DIP_NOT_SUPPORTED);
                }
                break;
            // A bad swipe resets the app's swipe view, reports SWIPE_INVALID and arms checkCard
            // again, creating a reader first if it was torn down.
            case BAD_SWIPE:
                checkResultLog = "BAD SWIPE";
                callback.resetSwipe();
                callback.showError(CardFlightError.SWIPE_INVALID);
                if (reader == null) {
                    initializeReader();
                }
                reader.checkCard();
                break;
            // A card the chip reader could not use. During a dip it counts as a failed dip, and
            // handleFailedDip's chosen state picks the next prompt. In swipe or fallback mode the
            // card must be pulled. Otherwise checkCard is armed again.
            case NOT_ICC:
                checkResultLog = "NOT ICC CARD";
                if (cardState != CardPresenceState.WAITING_FOR_REMOVAL
                        && transaction.getState() == TransactionStatus.WAITING_FOR_DIP) {
                    Logging.logVerbose("onReturnCheckCardResult (Not ICC) - not waiting for removal, waiting for dip");
                    handleFailedDip();
                    // The state here is the one handleFailedDip just set: another dip attempt or a
                    // fall back to the stripe.
                    switch (transaction.getState()) {
                        case WAITING_FOR_DIP:
                            callback.showMessage(CFEMVMessage.TRY_DIP_AGAIN);
                            if (reader != null) {
                                reader.checkCard();
                            }
                            break;
                        case FALLBACK:
                            callback.showMessage(CFEMVMessage.USE_MAG_READER);
                            if (reader != null) {
                                reader.checkCard();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (transaction.getState() == TransactionStatus.WAITING_FOR_SWIPE
                        || transaction.getState() == TransactionStatus.FALLBACK) {
                    Logging.logVerbose("onReturnCheckCardResult (Not ICC) - waiting for swipe or fallback");
                    callback.showMessage(CFEMVMessage.USE_MAG_READER);
                    setCardState(CardPresenceState.WAITING_FOR_REMOVAL);
                } else {
                    Logging.logVerbose("onReturnCheckCardResult (Not ICC) - else");
                    if (reader != null) {
                        reader.checkCard();
                    }
                }
                break;
            // The reader asks for the chip. During a dip this counts as a failed dip. In swipe or
            // fallback mode the swipe view is reset and the stripe prompt repeats.
            case USE_ICC_CARD:
                checkResultLog = "USE ICC CARD";
                if (cardState != CardPresenceState.WAITING_FOR_REMOVAL
                        && transaction.getState() == TransactionStatus.WAITING_FOR_DIP) {
                    handleFailedDip();
                } else if (transaction.getState() == TransactionStatus.WAITING_FOR_SWIPE
                        || transaction.getState() == TransactionStatus.FALLBACK) {
                    callback.resetSwipe();
                    callback.showMessage(CFEMVMessage.USE_MAG_READER);
                    reader.checkCard();
                } else {
                    reader.checkCard();
                }
                break;
            // A magnetic-stripe read. parseSwipedCard runs first and may already have redirected a
            // chip card to the chip reader.
            case MCR:
                checkResultLog = "MCR";
                try {
                    final Card card = parseSwipedCard(decodeData);
                    // A service code starting with 2 or 6 marks a chip card. Such a swipe is
                    // accepted only in swipe or fallback mode; otherwise the app is told a dip is
                    // required and checkCard is armed again.
                    final String firstChar = decodeData.get("serviceCode").substring(0, 1);
                    final boolean requireDip = firstChar.equals("2") || firstChar.equals("6");

                    if (transaction.getState() != TransactionStatus.WAITING_FOR_SWIPE
                            && transaction.getState() != TransactionStatus.FALLBACK
                            && requireDip) {
                        Logging.logVerbose("onReturnCheckCardResult: case MCR: require dip");
                        callback.showRequireDip();
                        reader.checkCard();
                    } else if (card != null) {
                        // An accepted card goes to the app, and checkCard is not armed again on
                        // this path.
                        Logging.logVerbose("onReturnCheckCardResult: case MCR: card != null");
                        callback.onCardRead(card);
                    } else {
                        Logging.logVerbose("onReturnCheckCardResult: case MCR: card == null");
                        callback.resetSwipe();
                        callback.showError(CardFlightError.SWIPE_INVALID);
                        reader.checkCard();
                    }
                } catch (final Exception e) {
                    // Any parse failure, such as a short PAN or a malformed expiry, is reported as
                    // an invalid swipe and the reader is armed again.
                    Logging.logVerbose("onReturnCheckCardResult: case MCR: Error: " + e.getLocalizedMessage());
                    callback.resetSwipe();
                    callback.showError(CardFlightError.SWIPE_INVALID);
                    if (reader != null) {
                        reader.checkCard();
                    }
                    e.printStackTrace();
                }
                break;
            // These two results only reset the swipe view. checkCard is not armed again here.
            case TRACK2_ONLY:
                checkResultLog = "TRACK 2 ONLY";
                callback.resetSwipe();
                break;
            case NO_RESPONSE:
                checkResultLog = "NO RESPONSE";
                callback.resetSwipe();
                break;
            // A failed magnetic head gives the same SWIPE_INVALID error as a bad swipe, then the
            // reader is armed again.
            case MAG_HEAD_FAIL:
                checkResultLog = "MAG HEAD FAILURE";
                onSwipeFailed("Magnetic Head Failure");
                callback.resetSwipe();
                reader.checkCard();
                break;
            default:
                //nothing to do
                break;
        }
        Logging.logVerbose("onReturnCheckCardResult: " + checkResultLog);
    }

    /**
     * This and the next two callbacks are only logged.
     */
    @Override
    public void onReturnCancelCheckCardResult(final boolean success) {
        Logging.logVerbose("Exception onReturnCancelCheckCardResult(" + success + ")");
    }

    @Override
    public void onReturnEncryptPinData(final Hashtable<String, String> encryptedPinSessionKeyData) {
        Logging.logVerbose("Exception onReturnEncryptPinResult");
    }

    @Override
    public void onReturnEncryptDataResult(final boolean success, final Hashtable<String, String> data) {
        Logging.logVerbose("Exception onReturnEncryptDataResult");
    }

    /**
     * Turns the reader's key-value table into indented JSON and hands it to infoHandler. A
     * JSONException from the formatting is only printed, and the handler then gets nothing.
     */
    @Override
    public void onReturnDeviceInfo(final Hashtable<String, String> message) {
        try {
            Logging.logVerbose("info: " + new JSONObject(message).toString(4));
            if (infoHandler != null) infoHandler.onRequestResult(new JSONObject(message).toString(4));
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the list and starts the detail walk with entry 0. The post-increment leaves
     * capkListIndex at 1 for onReturnCapkDetail. The app receives the whole list after the first
     * detail request has been sent.
     */
    @Override
    public void onReturnCapkList(final List<CapkEntry> capkList) {
        Logging.logDebug("onReturnCAPKList");
        CardReaderManager.capkList = capkList;
        capkListIndex = 0;
        reader.requestCapkDetail(CardReaderManager.capkList.get(capkListIndex++).location);
        callback.onCapkListReceived(capkList);
    }

    /**
     * Reports one CAPK as JSON (index, RID, modulus, location) and then requests the next. With
     * three entries: entry 0 is requested, the index goes to 1; the first detail requests entry 1
     * (index 2); the second requests entry 2 (index 3); the third sees 3 < 3 fail and stops.
     */
    @Override
    public void onReturnCapkDetail(final CapkEntry capkDetail) {
        Logging.logDebug("onReturnCAPKDetail for location " + capkDetail.location);

        final JSONObject capkDetailObj = new JSONObject();
        try {
            capkDetailObj.put("index", capkDetail.index);
            capkDetailObj.put("RID", capkDetail.rid);
            capkDetailObj.put("modulus", capkDetail.modulus);
            capkDetailObj.put("location", capkDetail.location);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (infoHandler != null) {
            try {
                infoHandler.onRequestResult(capkDetailObj.toString(4));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            Logging.logDebug("onReturnCapkDetail: " + capkDetailObj.toString(4));
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (capkListIndex < capkList.size()) {
            reader.requestCapkDetail(capkList.get(capkListIndex++).location);
        }
    }

    /**
     * Only logged.
     */
    @Override
    public void onReturnCapkLocation(final String location) {
        Logging.logVerbose("onReturnCAPKLocation(" + location + ")");
    }

    /**
     * Reports the entry at capkQueueIndex to capkUpdateHandler and moves on only after a success.
     * With two queued entries at index 0, a success sends entry 1; the next success finds 2 > 2
     * false and stops. A failure ends the chain at once.
     */
    @Override
    public void onReturnUpdateCapkResult(final boolean result) {
        Logging.logDebug("onReturnUpdateCAPKResult(" + result + ")");
        if (capkUpdateHandler != null) {
            final JSONObject capkObj = new JSONObject();
            try {
                capkObj.put("location", capkQueue.get(capkQueueIndex).location);
                capkObj.put("modulus", capkQueue.get(capkQueueIndex).modulus);
            } catch (final JSONException e) {
                e.printStackTrace();
            }

            try {
                capkUpdateHandler.onRequestResult(capkObj.toString(4));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        if (result && capkQueue.size() > capkQueueIndex + 1) {
            reader.updateCapk(capkQueue.get(++capkQueueIndex));
        }
    }

    @Override
    public void onReturnEmvReportList(final Hashtable<String, String> emvReportList) {
        Logging.logVerbose("onReturnEmvReportList");
        final StringBuilder emvReportStr = new StringBuilder();
        final Object[] data = emvReportList.keySet().toArray();
        Arrays.sort(data);
        for (final Object var : data) {
            final String val = emvReportList.get(var);
            emvReportStr.append(var + ": " + val + "\n");
        }
    }

    @Override
    public void onReturnEmvReport(final String emvReport) {
        Logging.logVerbose("onReturnEmvReport");
        final StringBuilder emvOutput = new StringBuilder();
        final Hashtable<String, String> list = CardReaderSdk.parseEmvReport(emvReport);
        final Object[] data = list.keySet().toArray();
        Arrays.sort(data);
        for (final Object var : data) {
            if (!((String) var).matches(".*[a-z].*")) {
                final String valString = list.get(var);
                emvOutput.append(var + ": " + valString + "\n");
            }
        }
    }

    /**
     * Maps the reader's final chip result onto the transaction state and then tries to release it
     * through tryGiveTransactionResult. Approvals and declines keep their pending state. Every
     * other result becomes PENDING_ERROR with the matching message.
     */
    @Override
    public void onReturnTransactionResult(final CardReaderSdk.TransactionResult transactionResult, final Hashtable<String, String> transactionInfo) {
        Logging.logVerbose("transactionResult=" + transactionResult.toString() + " transactionState=" + (transaction != null ? transaction.getState() : "null"));
        CFEMVMessage emvMessage = CFEMVMessage.UNKNOWN;
        switch (transactionResult) {
            case APPROVED:
                transaction.setState(TransactionStatus.PENDING_APPROVAL);
                break;
            case DECLINED:
                transaction.setState(TransactionStatus.PENDING_DENIAL);
                break;
            case APPLICATION_BLOCKED:
                emvMessage = CFEMVMessage.APPLICATION_BLOCKED;
                break;
            case CAPK_FAIL:
                emvMessage = CFEMVMessage.CAPK_FAIL;
                break;
            case CARD_BLOCKED:
                emvMessage = CFEMVMessage.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                emvMessage = CFEMVMessage.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                emvMessage = CFEMVMessage.CONDITIONS_NOT_SATISFIED;
                break;
            // The card left during processing. Any charge already created is voided; the void's
            // outcome is only logged.
            case ICC_CARD_REMOVED:
                if (transaction.getChargeToken() != null) {
                    Charge.processVoid(transaction.getChargeToken(), new CardFlightPaymentHandler() {
                        @Override
                        public void transactionSuccessful(final Charge charge) {
                            Logging.logVerbose("onReturnTransactionResult - ICC_CARD_REMOVED: void successful");
                        }

                        @Override
                        public void transactionFailed(final CardFlightError error) {
                            Logging.logVerbose("onReturnTransactionResult - ICC_CARD_REMOVED: void failed - " + error.toString());
                        }
                    });
                }
                // This extra count makes the following tryGiveTransactionResult call release the
                // result at once.
                resultTries++;
                emvMessage = CFEMVMessage.ICC_CARD_REMOVED;
                break;
            case INVALID_ICC_DATA:
                emvMessage = CFEMVMessage.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                emvMessage = CFEMVMessage.MISSING_DATA;
                break;
            case NO_EMV_APPS:
                emvMessage = CFEMVMessage.NO_EMV_APP;
                break;
            case TERMINATED:
                emvMessage = CFEMVMessage.TERMINATED;
                break;
            // Treated like a failed dip. In FALLBACK the reader is armed at once for the swipe.
            case NOT_ICC:
                handleFailedDip();
                switch (transaction.getState()) {
                    case WAITING_FOR_DIP:
                        emvMessage = CFEMVMessage.TRY_DIP_AGAIN;
                        break;
                    case FALLBACK:
                        emvMessage = CFEMVMessage.USE_MAG_READER;
                        if (reader != null) {
                            reader.checkCard();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every result that did not set an approval or denial ends here as PENDING_ERROR carrying
        // emvMessage. That includes NOT_ICC and results not listed above, which carry UNKNOWN.
        if (transaction.getState() != TransactionStatus.PENDING_APPROVAL &&
                transaction.getState() != TransactionStatus.PENDING_DENIAL) {
            transaction.setState(TransactionStatus.PENDING_ERROR, emvMessage);
        }
        Logging.logVerbose("giving transaction result from onReturnTransactionResult");
        tryGiveTransactionResult();
    }

    /**
     * Records the new state every time but acts only on a real change. Prompts or results follow
     * only on a change to INSERTED, or on a change from any state other than UNKNOWN.
     */
    private void setCardState(final CardPresenceState newCardState) {
        final CardPresenceState oldCardState = cardState;
        cardState = newCardState;
        Logging.logDebug("oldCardState=" + oldCardState + " newCardState=" + newCardState);
        // For example, UNKNOWN to REMOVED is stored silently. INSERTED to REMOVED runs
        // onCardRemoved, which reports ICC_CARD_REMOVED. WAITING_FOR_REMOVAL to REMOVED runs
        // onCardRemoved, which shows the next prompt or the held result.
        if (oldCardState == newCardState || (newCardState != CardPresenceState.INSERTED && oldCardState == CardPresenceState.UNKNOWN)) {
            Logging.logDebug("skipping");
        } else {
            switch (newCardState) {
                // checkCard is armed so the next result or the removal timer can notice the card
                // leaving.
                case WAITING_FOR_REMOVAL:
                    callback.showMessage(CFEMVMessage.REMOVE_CARD);
                    reader.checkCard();
                    break;
                case REMOVED:
                    callback.showCardRemoved();
                    onCardRemoved(oldCardState);
                    break;
                case INSERTED:
                    callback.showCardInserted();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called from onReturnTransactionResult, onReturnBatchData and a DECLINED display request. On
     * an approved online sale, the transaction result raises the count to 1 and waits. The batch
     * data success raises it to 2 and releases it. If the card is still in, it is then asked out,
     * and onCardRemoved shows the outcome.
     */
    private void tryGiveTransactionResult() {
        resultTries++;
        // A card that is already out releases the result on the first call.
        if ((resultTries > 1) || (cardState == CardPresenceState.REMOVED)) {
            Logging.logVerbose("giving transaction result (transactionState=" + transaction.getState() + " cardState=" + cardState + ")");
            // With the card still in, the result is not shown here. The state moves to
            // WAITING_FOR_REMOVAL, and the result is shown by onCardRemoved once the card is
            // pulled. In the UNKNOWN state nothing happens.
            switch (cardState) {
                case WAITING_FOR_REMOVAL:
                case INSERTED:
                    setCardState(CardPresenceState.WAITING_FOR_REMOVAL);
                    break;
                // The card is already out, so the outcome is shown now and swipe listening stops.
                case REMOVED:
                    callback.showMessage(transaction.getEmvMessage());
                    callback.showTransactionResult(transaction.getEmvMessage(),
                            transaction.getCharge(),
                            transaction.getSignatureRequired(),
                            transaction.getBackendError());
                    stopSwipe();
                    break;
                default:
                    break;
            }
        } else {
            Logging.logVerbose("waiting to give transaction result until card removed (tries=" + resultTries + " cardState=" + cardState + " transactionState=" + transaction.getState() + ")");
        }
    }

    /**
     * Only logged; the next callback does nothing.
     */
    @Override
    public void onReturnReadTerminalSettingResult(final CardReaderSdk.TerminalSetting terminalSetting, final String value) {
        Logging.logVerbose("onReturnReadTerminalSettingResult(" + terminalSetting + ", " + value);
    }

    @Override
    public void onTerminalSettingResult(final CardReaderSdk.TerminalSetting terminalSetting) {
    }

    /**
     * The first six and last four digits and the card type are stored before the EMV transaction
     * starts, because onRequestFinalConfirm reads them later.
     */
    @Override
    public void onReturnEmvCardNumber(final String tlv) {
        Logging.logVerbose("onReturnEmvCardNumber");
        transaction.setFirstSix(Card.extractFirst6(tlv));

        transaction.setLastFour(Card.extractLast4(tlv));

        transaction.setCardType(CardType.fromFirstTwo(tlv).getName());

        // The amount and the START action go to the reader only after the card details are stored.
        startEmvTransaction();
    }

    @Override
    public void onOnlineProcessDataDetected() {
    }

    /**
     * A reversal voids the charge if one was created. Only a communication failure of that void
     * changes the state, to PENDING_ERROR. No result is released from here.
     */
    @Override
    public void onReturnReversalData(final String reversalData) {
        Logging.logVerbose("onReturnReversalData");
        if (transaction.getChargeToken() != null && transaction.getChargeToken().length() > 0) {
            Charge.processVoid(transaction.getChargeToken(), new CardFlightPaymentHandler() {
                @Override
                public void transactionSuccessful(final Charge charge) {
                    Logging.logVerbose("onReturnReversalData: transactionSuccessful");
                }

                @Override
                public void transactionFailed(final CardFlightError error) {
                    Logging.logVerbose("onReturnReversalData: transactionFailed: " + error.getMessage());
                    if (error == CardFlightError.COMMUNCATION_ERROR) {
                        transaction.setState(TransactionStatus.PENDING_ERROR, CFEMVMessage.COMMUNICATIONS_ERROR);
                    }

                }
            });
        }
    }

    /**
     * This callback and each one below it up to onReturnNfcDetectCardResult are only logged.
     */
    @Override
    public void onReturnPowerOnIccResult(final boolean result, final String data, final String atr, final int responseTime) {
        Logging.logVerbose("onReturnPowerOnIccResult(" + result + ")");
    }

    @Override
    public void onReturnPowerOffIccResult(final boolean result) {
        Logging.logVerbose("onReturnPowerOffIccResult(" + result + ")");
    }

    @Override
    public void onReturnApduResult(final boolean result, final String responseApdu, final int sw) {
        Logging.logVerbose("onReturnApduResult(" + result + ")");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(final boolean result, final String serialNumber) {
        Logging.logVerbose("onReturnApduResultWithPkcs7Padding(" + result + ")");
    }

    @Override
    public void onReturnViposExchangeApduResult(final String data) {
        Logging.logVerbose("onReturnViposExchangeApduResult(" + data + ")");
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> apduResultMap) {
        Logging.logVerbose("onReturnViposBatchExchangeApduResult");
    }

    @Override
    public void onReturnEmvCardBalance(final boolean result, final String data) {
        Logging.logVerbose("onReturnEmvCardBalance(" + result + ", " + data + ")");
    }

    @Override
    public void onReturnEmvCardDataResult(final boolean result, final String data) {
        Logging.logVerbose("onReturnEmvCardDataResult(" + result + ")");
    }

    @Override
    public void onReturnEmvLoadLog(final String[] results) {
        Logging.logVerbose("onReturnEmvLoadLog");
    }

    @Override
    public void onReturnEmvTransactionLog(final String[] results) {
        Logging.logVerbose("onReturnEmvTransactionLog");
    }

    @Override
    public void onReturnNfcDataExchangeResult(final boolean result, final Hashtable<String, String> decodeData) {
        Logging.logVerbose("onReturnNfcDataExchangeResult");
    }

    @Override
    public void onReturnNfcDetectCardResult(final Hashtable<String, Object> tlvDataList) {
        Logging.logVerbose("onReturnNfcDetectCardResult");
    }

    /**
     * Ends any DEVICE_BUSY retry loop and forwards the track KSN. The other values are read but
     * not passed on.
     */
    @Override
    public void onReturnKsn(final Hashtable<String, String> decodeData) {
        Logging.logVerbose("onReturnKsn");
        String pinKsnVal;
        String trackKsnVal;
        String emvKsnVal;
        String uidVal;
        String csnVal;

        // Resetting to 0 stops further busy retries and makes a later DEVICE_BUSY report an error
        // at once.
        busyRetryCount = 0;

        // Each key that is absent becomes "", so no value below is null.
        if (decodeData.get("pinKsn") == null) {
            pinKsnVal = "";
        } else {
            pinKsnVal = decodeData.get("pinKsn");
        }
        if (decodeData.get("trackKsn") == null) {
            trackKsnVal = "";
        } else {
            trackKsnVal = decodeData.get("trackKsn");
        }
        if (decodeData.get("emvKsn") == null) {
            emvKsnVal = "";
        } else {
            emvKsnVal = decodeData.get("emvKsn");
        }
        if (decodeData.get("uid") == null) {
            uidVal = "";
        } else {
            uidVal = decodeData.get("uid");
        }
        if (decodeData.get("csn") == null) {
            csnVal = "";
        } else {
            csnVal = decodeData.get("csn");
        }
        // This test always passes, so onKsnReceived runs on every KSN reply, with "" when trackKsn
        // is absent.
        if (trackKsnVal != null) {
            ksn = trackKsnVal;
            callback.onKsnReceived(ksn);
        }
        // Only the presence of a PIN KSN is signalled; its value is not passed on.
        if (pinKsnVal == null || pinKsnVal.isEmpty()) {
        } else {
            callback.onPinKsnReceived();
        }
    }

    @Override
    @Deprecated
    public void onRequestReferral(final String message) {
    }

    @Override
    @Deprecated
    public void onRequestAdvice(final String message) {
    }

    @Override
    @Deprecated
    public void onReturnStartEmvResult(final CardReaderSdk.DeviceEvent deviceEvent, final String ksn) {
    }

    /**
     * Leaves the amount to the app. setTransactionAmount is the method here that sends an amount
     * to the reader.
     */
    @Override
    public void onRequestSetAmount() {
        Logging.logVerbose("onRequestSetAmount");
        callback.promptAmount();
    }

    @Override
    @Deprecated
    public void onRequestPinEntry() {
        Logging.logVerbose("(deprecated)onRequestPinEntry");
    }

    /**
     * Answers the reader's ID check with true without asking the user.
     */
    @Override
    public void onRequestVerifyId(final String message) {
        Logging.logVerbose("onRequestVerifyID");
        reader.confirmVerification(true);
    }

    /**
     * Sends local time as twelve digits, two each for year, month, day, hour, minute and second.
     * Locale.US keeps the digits ASCII on any device locale.
     */
    @Override
    public void onRequestTerminalTime() {
        Logging.logVerbose("onRequestTerminalTime");
        final String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        if (reader != null) {
            reader.setTerminalTime(terminalTime);
        }
    }

    /**
     * Maps reader display events to app messages. Events left as UNKNOWN are not shown. DECLINED
     * also settles the transaction, and INSERT_CARD also counts as a card removal.
     */
    @Override
    public void onRequestDisplayText(final CardReaderSdk.DisplayTextEvent displayTextEvent) {
        CFEMVMessage message = CFEMVMessage.UNKNOWN;
        switch (displayTextEvent) {
            case AMOUNT:
                message = CFEMVMessage.AMOUNT_OK;
                break;
            case AMOUNT_OK_OR_NOT:
                message = CFEMVMessage.AMOUNT_OK;
                break;
            case CALL_YOUR_BANK:
                message = CFEMVMessage.CALL_BANK;
                break;
            case CARD_ERROR:
                message = CFEMVMessage.CARD_ERROR;
                break;
            // Becomes a denial unless an error is already pending, and counts as one trigger
            // toward releasing the result. No message is shown for it.
            case DECLINED:
                if (transaction.getState() != TransactionStatus.PENDING_ERROR) {
                    transaction.setState(TransactionStatus.PENDING_DENIAL);
                }
                tryGiveTransactionResult();
                break;
            case ENTER_AMOUNT:
                message = CFEMVMessage.ENTER_AMOUNT;
                break;
            case ENTER_PIN:
                message = CFEMVMessage.ENTER_PIN;
                break;
            case INCORRECT_PIN:
                message = CFEMVMessage.INCORRECT_PIN;
                break;
            case INSERT_CARD:
                message = CFEMVMessage.INSERT_CARD;
                break;
            case NOT_ACCEPTED:
                message = CFEMVMessage.NOT_ACCEPTED;
                break;
            case ONLINE_REQUIRED:
                message = CFEMVMessage.ONLINE_REQUIRED;
                break;
            case PIN_OK:
                message = CFEMVMessage.PIN_OK;
                break;
            case PLEASE_WAIT:
                message = CFEMVMessage.PLEASE_WAIT;
                break;
            case PRESENT_ONLY_ONE_CARD:
                message = CFEMVMessage.PRESENT_ONLY_ONE_CARD;
                break;
            case PROCESSING:
                message = CFEMVMessage.PROCESSING;
                break;
            case PROCESSING_ERROR:
                message = CFEMVMessage.PROCESSING_ERROR;
                break;
            case TRANSACTION_TERMINATED:
                message = CFEMVMessage.TRANSACTION_CANCELLED;
                break;
            case TRY_AGAIN:
                message = CFEMVMessage.TRY_AGAIN;
                break;
            case USE_CHIP_READER:
                message = CFEMVMessage.USE_CHIP_READER;
                break;
            // After chip processing has begun, this turns into a dip failure on the transaction.
            // Before that, only the prompt is shown.
            case USE_MAG_STRIPE:
                if (transactionStarted) {
                    transaction.handleDipFailure(true);
                }
                message = CFEMVMessage.USE_MAG_READER;
                break;
            case WELCOME:
                message = CFEMVMessage.WELCOME;
                break;
            default:
                break;
        }
        // UNKNOWN covers both the unlisted events and DECLINED, so none of them reaches
        // showMessage.
        if (message != null && message != CFEMVMessage.UNKNOWN) {
            Logging.logVerbose("onRequestDisplayText - " + displayTextEvent.toString());
            callback.showMessage(message);
        } else {
            Logging.logVerbose("onRequestDisplayText - " + displayTextEvent.toString() + " (blocked)");
        }
        // The reader is asking for a card, so the slot is empty. Changing to REMOVED runs the
        // removal handling when the old state allows it.
        if (message == CFEMVMessage.INSERT_CARD) {
            setCardState(CardPresenceState.REMOVED);
        }
    }

    /**
     * A null message tells the app to clear its display.
     */
    @Override
    public void onRequestClearDisplay() {
        Logging.logVerbose("onRequestClearDisplay");
        callback.showMessage(null);
    }

    /**
     * The app is asked only when no application has been chosen in this transaction. After
     * selectApplication, the stored index answers again automatically.
     */
    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        Logging.logVerbose("onRequestSelectApplication");
        if(selectedApplication < 0) {
            callback.onSelectApplication(applications);
        } else{
            Logging.logVerbose("onRequestSelectApplication: skipped");
            selectApplication(selectedApplication);
        }
    }

    /**
     * Passes the first six, last four and card type stored by onReturnEmvCardNumber, in that
     * order, to onCardDetails. confirmPendingCharge is the method here that answers the reader.
     */
    @Override
    public void onRequestFinalConfirm() {
        Logging.logVerbose("onRequestFinalConfirm");
        callback.onCardDetails(transaction.getFirstSix(), transaction.getLastFour(),
                transaction.getCardType());
    }

    /**
     * Sets the state to PENDING before the reader is told whether the charge goes ahead.
     */
    public void confirmPendingCharge(final Boolean approved) {
        transaction.setState(TransactionStatus.PENDING);
        reader.confirmCharge(approved.booleanValue());
    }

    /**
     * Gets the host response the card needs. With no network the reader gets a null response at
     * once. Otherwise the card TLV goes to the backend, and the response TLV, or null, goes back
     * to the reader.
     */
    @Override
    public void onRequestOnlineProcess(final String tlvData) {
        Logging.logVerbose("onRequestOnlineProcess");
        if (ConnectionUtils.isDeviceOffline(context)) {
            reader.sendOnlineResponse((String)null);
        } else {
            transaction.submitDipTransaction(tlvData, new CardFlightRequestHandler() {
                @Override
                public void requestSuccessful(final JSONObject response) {
                    try {
                        Logging.logVerbose("onlineProcessTLV: Response = " + response.toString(4));
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject charge;
                    try {
                        // The backend reply is either the charge itself (a string status at the
                        // top level) or a wrapper holding it under options.
                        if (response.has("status") && (response.get("status") instanceof String)) {
                            charge = response;
                        } else {
                            charge = (JSONObject) response.get("options");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logging.logVerbose("onRequestOnlineProcess: Invalid Response");
                        return;
                    }

                    try {
                        Logging.logVerbose("charge=" + charge.toString(4));
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }

                    // get the vault token, if any, for the user to store
                    if (charge.has("card") && charge.optJSONObject("card").has("vault")) {
                        // A vault token in the charge's card object goes to the app before the
                        // reader is answered.
                        callback.onVaultToken(charge.optJSONObject("card").optString("vault"));
                    }

                    // A missing response_tlv, or one that cannot be read, is sent to the reader as
                    // null.
                    if (reader != null) {
                        if (charge.has("response_tlv")) {
                            try {
                                reader.sendOnlineResponse(charge.getString("response_tlv"));
                            } catch (final JSONException e) {
                                reader.sendOnlineResponse((String) null);
                                e.printStackTrace();
                            }
                        } else {
                            Logging.logVerbose("onRequestOnlineProcess: Invalid Response");
                            reader.sendOnlineResponse((String) null);
                        }
                    } else {
                        // The reader was torn down while the request was in flight. A new one is
                        // created and the transaction ends with DEVICE_ERROR and no charge.
                        initializeReader();
                        callback.showTransactionResult(CFEMVMessage.DEVICE_ERROR, null, false,
                                new CardFlightError(CFEMVMessage.DEVICE_ERROR.getMessage(), CFEMVMessage.DEVICE_ERROR.getCode()));
                    }
                }

                // A communication failure becomes PENDING_ERROR. Any other failure is a denial
                // that still passes any response_tlv from options to the reader. If none can be
                // read, the reader gets null.
                @Override
                public void requestFailed(final CardFlightError error, final JSONObject response) {
                    try {
                        Logging.logVerbose("onRequestOnlineProcess: onlineProcessTLV: fail: " + response.toString(4));
                    } catch (final JSONException | NullPointerException e) {
                        Logging.logVerbose("onRequestOnlineProcess: onlineProcessTLV: fail: " + error.toString());
                    }
                    String responseTlv = null;
                    if (error == CardFlightError.COMMUNCATION_ERROR) {
                        transaction.setState(TransactionStatus.PENDING_ERROR, CFEMVMessage.COMMUNICATIONS_ERROR);
                    } else {
                        transaction.setState(TransactionStatus.PENDING_DENIAL);
                        if (response != null && response.has("options")) {
                            try {
                                final JSONObject data = response.getJSONObject("options");
                                if (data.has("response_tlv")) {
                                    try {
                                        responseTlv = data.getString("response_tlv");
                                    } catch (final JSONException e) {
                                        Logging.logVerbose("onRequestOnlineProcess - failed with malformed tlv");
                                    }
                                } else {
                                    Logging.logVerbose("onRequestOnlineProcess - failed with no tlv");
                                }
                            } catch (final JSONException e) {
                                Logging.logVerbose("onRequestOnlineProcess - failed with malformed options");
                            }
                        } else {
                            Logging.logVerbose("onRequestOnlineProcess - failed with no options");
                        }
                    }
                    if (reader != null) {
                        reader.sendOnlineResponse(responseTlv);
                    }
                }
            });
        }
    }

    /**
     * Reports server connectivity as true without checking it.
     */
    @Override
    public void onRequestCheckServerConnectivity() {
        Logging.logVerbose("onRequestCheckServerConnectivity");
        reader.checkServerConnectivity(true);
    }

    /**
     * With no charge token nothing is posted and no result is released from here, so the held
     * result waits for a removal or another trigger.
     */
    @Override
    public void onReturnBatchData(final String posIdData) {
        Logging.logVerbose("onReturnBatchData");
        if (transaction.getChargeToken() == null) {
            return;
        }

        // A confirmed post counts as one trigger toward releasing the result held by
        // tryGiveTransactionResult.
        transaction.postConfirmation(posIdData, new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(final JSONObject response) {
                try {
                    Logging.logVerbose("sendBatchTLV: Response = " + response.toString(4));
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                Logging.logVerbose("giving transaction result from onReturnBatchData");
                tryGiveTransactionResult();
            }

            // A failed post voids the charge. A successful void makes the transaction DECLINED and
            // a failed void makes it UNKNOWN; either way the result is released.
            @Override
            public void requestFailed(final CardFlightError error, final JSONObject response) {
                Logging.logVerbose("onReturnBatchData: sendBatchTLV: fail: error: " + error.toString());
                Charge.processVoid(transaction.getChargeToken(), new CardFlightPaymentHandler() {
                    @Override
                    public void transactionSuccessful(final Charge charge) {
                        transaction.setState(TransactionStatus.DECLINED);
                        Logging.logVerbose("giving transaction result from onReturnBatchData - successful void");
                        tryGiveTransactionResult();
                    }

                    @Override
                    public void transactionFailed(final CardFlightError error) {
                        transaction.setState(TransactionStatus.UNKNOWN);
                        Logging.logVerbose("giving transaction result from onReturnBatchData - failed void");
                        tryGiveTransactionResult();
                    }
                });
            }
        });
    }

    /**
     * This and the next two callbacks are only logged.
     */
    @Override
    public void onUsbConnected() {
        Logging.logVerbose("onUsbConnected");
    }

    @Override
    public void onUsbDisconnected() {
        Logging.logVerbose("onUsbDisconnected");
    }

    @Override
    public void onNoDeviceDetected() {
        Logging.logVerbose("no device detected");
    }

    @Override
    public void onReturnTransactionLog(final String transactionData) {
        Logging.logVerbose("onReturnTransactionLog");
    }

    /**
     * The cast drops the fraction, so 57.9 is reported as 57.
     */
    @Override
    public void onAutoConfigProgressUpdate(final double progress) {
        Logging.logVerbose("onAutoConfigProgressUpdate(" + progress + ")");
        callback.onAutoConfigProgress((int) progress);
    }

    /**
     * Saves the settings string and the has-run flag, so initializeReader applies them again next
     * time. Then it requests the KSN, whose reply goes to onKsnReceived.
     */
    @Override
    public void onAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
        Logging.logVerbose("onAutoConfigCompleted: isDefaultSettings=" + isDefaultSettings + " autoConfigSettings=" + autoConfigSettings);
        final SharedPreferences settings = context.getSharedPreferences("com.miurasystems.miuralibrary",
                Context.MODE_PRIVATE);
        settings.edit()
                .putString("bbpos_auto_config_settings", autoConfigSettings)
                .putBoolean("bbpos_auto_config_has_run", true)
                .apply();
        callback.showAutoConfigDone();
        requestKsn();
    }

    @Override
    public void onDevicePlugged() {
        Logging.logVerbose("onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {
        Logging.logVerbose("onDeviceUnplugged");
    }

    /**
     * Records whether auto-config should count as done. Only PHONE_NOT_SUPPORTED marks it run, so
     * that auto-config is not retried. Every other error stores false and leaves the saved
     * settings string alone.
     */
    @Override
    public void onAutoConfigError(final CardReaderSdk.AutoConfigError autoConfigError) {
        Logging.logVerbose("onAutoConfigError(" + autoConfigError.toString() + ")");
        final SharedPreferences prefs = context.getSharedPreferences("com.miurasystems.miuralibrary",
                Context.MODE_PRIVATE);
        boolean hasAudioAutoConfigRun = false;
        switch (autoConfigError) {
            case PHONE_NOT_SUPPORTED:
                Logging.logVerbose("onAutoConfigError: Phone not supported");
                hasAudioAutoConfigRun = true;
                callback.hideProgress();
                callback.showError(CardFlightError.DEVICE_NOT_SUPPORTED);
                break;
            case INTERRUPTED:
                Logging.logVerbose("onAutoConfigError: Interrupted");
                callback.hideProgress();
                break;
            default:
                Logging.logVerbose("onAutoConfigError: Unknown");
                break;
        }
        prefs.edit().putBoolean("bbpos_auto_config_has_run", hasAudioAutoConfigRun).apply();
    }

    /**
     * Without a callback to warn, the reader is torn down instead.
     */
    @Override
    public void onBatteryLow(final CardReaderSdk.BatteryStatus batteryStatus) {
        Logging.logVerbose("onBatteryLow(" + batteryStatus.toString() + ")");
        if (callback != null) {
            callback.onBatteryLow();
        } else {
            destroyReader();
        }
    }

    /**
     * Keeps the reader awake during a dip or when swipe timeout is off. Otherwise it asks the app
     * to prompt only if a transaction is still open, meaning not NEW, APPROVED, DECLINED or
     * ERRORED_OUT.
     */
    @Override
    public void onPowerDown() {
        Logging.logVerbose("onPowerDown");
        if ((dipInProgress || !swipeTimeoutEnabled) && reader != null) {
            Logging.logVerbose("powering back on");
            reader.checkCard();
        } else {
            if (transaction != null && transaction.getState() != TransactionStatus.NEW
                    && transaction.getState() != TransactionStatus.APPROVED
                    && transaction.getState() != TransactionStatus.DECLINED
                    && transaction.getState() != TransactionStatus.ERRORED_OUT) {
                callback.showPowerDownPrompt();
            }
        }
    }

    @Override
    public void onDeviceHere(final boolean result) {
        Logging.logVerbose("onDeviceHere(" + result + ")");
    }

    /**
     * Turns reader errors into app errors. DEVICE_BUSY may retry instead, and communication errors
     * and timeouts go to auto-config. The resource text is only logged; the app gets the enum name
     * with code 1.
     */
    @Override
    public void onError(final CardReaderSdk.ReaderError readerError, final String errDesc) {
        Logging.logVerbose("onError(" + readerError.toString() + ")");
        String checkString = "";
        switch (readerError) {
            case DEVICE_BUSY:
                checkString = getStringResource("device_busy");
                // Count 0 means the busy reply did not follow a KSN request. The app then gets
                // READER_BUSY here and again from the generic error below. After a KSN request the
                // count is 1, and retries happen at counts 1 and 3. A third busy reply sees count
                // 5, resets it and shows READER_BUSY.
                if (busyRetryCount == 0) {
                    callback.showError(CardFlightError.READER_BUSY);
                } else if (busyRetryCount < 4) {
                    busyRetryCount++;
                    busyRetryTimer.startTimer(1, new TimeoutTimer.TimeoutListener() {
                        @Override
                        public void onTimeout() {
                            requestKsn();
                        }
                    });
                    return;
                } else {
                    busyRetryCount = 0;
                    callback.showError(CardFlightError.READER_BUSY);
                    return;
                }
                break;
            case CASHBACK_NOT_SUPPORTED:
                checkString = getStringResource("cashback_not_supported");
                break;
            case CMD_NOT_AVAILABLE:
                checkString = getStringResource("command_not_available");
                break;
            case CRC_ERROR:
                checkString = getStringResource("crc_error");
                break;
            case INPUT_INVALID:
                checkString = getStringResource("input_invalid");
                break;
            case INPUT_INVALID_FORMAT:
                checkString = getStringResource("invalid_format");
                break;
            case INPUT_OUT_OF_RANGE:
                checkString = getStringResource("out_of_range");
                break;
            case INPUT_ZERO_VALUES:
                checkString = getStringResource("zero_values");
                break;
            // runAutoConfig itself checks readiness and reports DEVICE_TIMEOUT when the app is not
            // ready.
            case COMM_ERROR:
                // Run auto config here
                runAutoConfig();
                return;
            // Same outcome as COMM_ERROR, with the readiness check done here first.
            case TIMEOUT:
                // Run auto config here
                if (canRunAutoConfig()) {
                    runAutoConfig();
                } else {
                    callback.showError(CardFlightError.DEVICE_TIMEOUT);
                }
                return;
            case UNKNOWN:
                checkString = getStringResource("unknown_error");
                break;
            default:
                break;
        }
        // Only the enum name reaches the app; checkString goes to the log.
        callback.showError(new CardFlightError(readerError.name(), 1));
        Logging.logVerbose("onError: " + checkString);
    }

    /**
     * This and the next callback do nothing.
     */
    @Override
    public void onBatchDataAvailable() {
    }

    @Override
    public void onReversalDataAvailable() {
    }

    //-------------------- API
    public interface ReaderCallback {
        /**
         * Every prompt, card, error and result from the manager reaches the app through these
         * methods.
         */
        void showPowerDownPrompt();

        void onBatteryLow();

        void onSelectApplication(final ArrayList<String> applications);

        void promptAmount();

        void hideProgress();

        void showRequireDip();

        void onPinKsnReceived();

        void onKsnReceived(final String ksn);

        void showCardInserted();

        void showCardRemoved();

        void onAutoConfigProgress(final int progress);

        void showAutoConfigDone();

        void showMessage(final CFEMVMessage message);

        /**
         * Called before most invalid-swipe errors and before swipe prompts that repeat.
         */
        void resetSwipe();

        void showCardEvent(final ReaderState readerState);

        void showError(final CardFlightError error);

        /**
         * charge is null and error is set when the card is pulled early or the device fails.
         * Otherwise the charge and signature flag come from the transaction.
         */
        void showTransactionResult(final CFEMVMessage message, final Charge charge,
                                          final Boolean emvSignRequired, final CardFlightError error);

        void onCardRead(final Card card);

        void showWaitingForCard();

        /**
         * Gates runAutoConfig and the TIMEOUT branch of onError.
         */
        boolean isAutoConfigReady();

        void onVaultToken(final String vaultToken);

        /**
         * onRequestFinalConfirm passes the first six digits, the last four digits and the card
         * type, in that order.
         */
        void onCardDetails(final String chargeId, final String authCode,
                           final String signatureData);

        /**
         * Called when the reader is not connected or the transaction was lost before chip
         * processing.
         */
        void onReaderReset();

        void onCapkListReceived(final List<CapkEntry> capkList);
    }
}
