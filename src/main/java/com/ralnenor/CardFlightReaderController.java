/*
 * Drives a card reader through a payment: connecting and reconnecting over Bluetooth, prompting on
 * the reader's screen, reading swiped and dipped cards, and running the EMV contact flow through
 * online authorization and confirmation. The current transaction, card presence state and entry
 * method are shared by the reader callbacks and by the SDK callbacks that run later. A contact
 * result is usually held until the card is removed; it is then delivered through the state
 * listener into onCardPresenceChanged. Calls must come in order: the constructor registers with
 * the SDK, onDeviceFound connects, onConnected runs reader setup, and a transaction must exist
 * before card data or responses are acted on. Reader responses go through processResponse, which
 * routes them to online authorization, confirmation or decline.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.ResponseTypeMapper.ResponseType;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CardFlightReaderController implements CardPresenceListener, ReaderRequestListener, BluetoothScanListener, ConfigVersions.ConfigVersionsListener, SdkEventListener {

    /**
     * Null when no transaction is running. onCardPresenceChanged, sendTransactionResult and the
     * EMV callbacks dereference it without a check, so they rely on one being set.
     */
    protected EmvTransaction transaction;

    private Context context;
    protected CardReaderListener display;
    private ConfigVersions versionTracker;
    private ReaderType readerType;
    /**
     * Characters per row on the reader display. Text is padded to whole rows of this width, and
     * each wrapped line is cut to four rows (84 characters).
     */
    private final int lineWidth = 21;
    /**
     * Last known card presence. It is set by updateCardState, and also directly by markTapped and
     * sendTransactionResult; it stays null until first set.
     */
    private CardPresenceState cardState;
    /**
     * Starts as this controller. chainStateListener swaps in a wrapper so that the next presence
     * event can run extra work first.
     */
    private CardPresenceListener stateListener;
    /**
     * Reset to NONE for each new transaction, then set to DIPPED, SWIPED or TAPPED by whichever
     * path reads the card first.
     */
    private EntryMode cardEntryMethod;
    /**
     * Cleared when the reader announces an MPI restart, so that the disconnect which follows
     * reconnects instead of being reported.
     */
    private boolean shouldAllowDisconnect;
    private boolean connected;
    private BluetoothDevice bluetoothDevice;
    /**
     * Kept from onReaderRequest. onConnected passes null here.
     */
    private CardFlightReaderRequestHandler requestHandler;

    public CardFlightReaderController(Context context, CardReaderListener display) {
        this.context = context;
        this.display = display;
        // Defaults to the B500 type. A subclass changes it after this constructor has finished.
        setReaderType(ReaderType.B500_READER);
        stateListener = this;
        connected = false;
        shouldAllowDisconnect = true;
        versionTracker = new ConfigVersions(this);

        display.onReaderConnecting();

        // Registers for SDK events only after the display has been told the reader is connecting.
        ReaderSdk.getInstance().registerListener(this);
    }

    @Override
    public void onReaderRequest(CardFlightReaderRequestHandler handler) {
        // Runs after every connection. Software info and PED config feed versionTracker, which
        // calls onVersionsReady once all versions are in; if the PED config request fails,
        // hardReset reports the reader type instead.
        requestHandler = handler;
        registerBatteryListener();
        syncSystemClock();
        requestSoftwareInfo();
        requestPedConfig();
    }

    @Override
    public void onReady() {
        // A transaction in any state except UNKNOWN is dropped. cancelTransaction then disconnects
        // and runs onDisconnected at once.
        if (transaction != null && transaction.getState() != TransactionStatus.UNKNOWN) {
            transaction = null;
        }

        showReadyMessage();
        cancelTransaction();
    }

    @Override
    public void beginEmvTransaction(int amount, HashMap<String, Object> params) {
        // A new transaction always replaces the current one, and any reader action still
        // running for the old one is aborted first.
        if (transaction != null) {
            transaction = null;
            abortActions();
        }

        // NONE lets markTapped recognise a later contactless response as a tap.
        cardEntryMethod = EntryMode.NONE;
        transaction = new EmvTransaction(context, getReaderType(), amount, params);
        startTransaction();
    }

    @Override
    public void processEmvTransaction(boolean proceed) {
        // True continues a card that is waiting for confirmation into online authorization. False
        // only aborts the reader, leaving the transaction state as it is.
        if (proceed) {
            startOnlineAuthorization();
        } else {
            abortActions();
        }
    }

    @Override
    public void startSwipe() {
        cardEntryMethod = EntryMode.NONE;
        // Always builds a fresh transaction without an amount, replacing any current one.
        transaction = new EmvTransaction(context, getReaderType());
        transaction.setState(TransactionStatus.WAITING_FOR_SWIPE);
        displayMessage(CFEMVMessage.USE_MAG_READER);
        checkCardStatus(true);
    }

    @Override
    public void resetTransaction() {
        transaction = null;
        // False stops the card-status monitoring started by a transaction.
        checkCardStatus(false);
    }

    @Override
    public void disconnectReader() {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        IConnection connection = connectionManager.getConnection();
        connection.disconnect();
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {
        // A null device is ignored, so no connection is attempted.
        if (bluetoothDevice == null) {
            return;
        }
        Logging.logDebug(
                "device: name=" + bluetoothDevice.getName() +
                " address=" + bluetoothDevice.getAddress());

        ReaderMessages messages = ReaderMessages.getInstance();
        ConnectionManager connectionManager = ConnectionManager.getInstance();

        // Registers the message route for this device name. The callback only logs each response
        // payload, and logs "unknown" if turning it into text throws.
        connectionManager.sendMessage(
            messages,
            bluetoothDevice.getName(),
            this, new ResponseCallback() {
                @Override
                public void onResponse(ResponseFrame rf) {
                    try {
                        Logging.logDebug("received response message: " + new String(rf.getPayload()));
                    } catch (Exception e) {
                        Logging.logDebug("received response message: unknown");
                    }
                }
            });
        connectionManager.connectDevice(bluetoothDevice);
        // Remembered so that onDisconnected can reconnect to the same device after a reader
        // restart.
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public void onConnected() {
        Logging.logDebug("connected " + getReaderType().toString());
        connected = true;
        ReaderMessages messages = ReaderMessages.getInstance();
        messages.setPolling(false);
        // A null handler is passed because the setup calls only need the connection.
        onReaderRequest(null);
    }

    @Override
    public void onDisconnected() {
        Logging.logDebug("disconnected shouldAllowDisconnect=" + shouldAllowDisconnect);
        connected = false;
        // Once a restart has been announced, the disconnect is hidden: the last device is
        // reconnected and the flag is re-armed. Each MPIRestarting status allows one such
        // reconnect.
        if (shouldAllowDisconnect) {
            display.onReaderDisconnected();
        } else {
            onDeviceFound(bluetoothDevice);
            shouldAllowDisconnect = true;
        }
    }

    @Override
    public void onReaderActive(boolean active) {
        // Only the inactive case is reported; becoming active needs no action here.
        if (!active) {
            display.onConnectionFailed();
        }
    }

    @Override
    public void onKeyPressed(int key) {
        Logging.logDebug("key pressed: " + key);
    }

    @Override
    public void onCardData(CardData cardData) {

        Logging.logDebug("transactionState=" + (transaction == null ? "null" : transaction.getState()) +
                "\ncardData: " + cardData.toString());

        String sredKsn;
        String sredData;
        // Inserts and swipes are acted on only while the transaction waits for a card or is in
        // FALLBACK. In any other state, or with no transaction, they are ignored.
        if (cardData.getCardStatus().isInserted() || cardData.getCardStatus().isSwiped()) {
            if (transaction != null && (transaction.getState() == TransactionStatus.WAITING_FOR_SWIPE ||
                transaction.getState() == TransactionStatus.WAITING_FOR_DIP ||
                transaction.getState() == TransactionStatus.WAITING_FOR_TAP ||
                transaction.getState() == TransactionStatus.FALLBACK)) {
                Card card = null;
                // An insert goes to the chip path and a swipe to the magnetic path. A card that
                // reports both counts as an insert.
                if (cardData.getCardStatus().isInserted()) {
                    if (!CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
                        display.onError(CardFlightError.DIP_NOT_SUPPORTED);
                    } else {
                        updateCardState(CardPresenceState.INSERTED);
                        // A card inserted while a swipe is expected, or during fallback, is not
                        // read. It is only asked to be removed, which shows REMOVE_CARD.
                        if (transaction.getState() == TransactionStatus.WAITING_FOR_SWIPE ||
                                transaction.getState() == TransactionStatus.FALLBACK) {
                            updateCardState(CardPresenceState.WAITING_FOR_REMOVAL);
                            return;
                        }
                        displayMessage(CFEMVMessage.PLEASE_WAIT);
                        // The state is set to WAITING_FOR_DIP even if a tap was awaited, which
                        // stops onCardPresenceChanged ignoring presence events.
                        transaction.setState(TransactionStatus.WAITING_FOR_DIP);

                        if (cardData.getCardStatus().isChipReady()) {    // try contact transaction
                            cardEntryMethod = EntryMode.DIPPED;
                            startContactTransaction();
                        } else {
                            // A card with no chip ready is asked to be removed, and the
                            // transaction retries the dip.
                            cancelPendingCard();
                        }
                    }
                } else if (cardData.getCardStatus().isSwiped()) {
                    // A chip card swiped while a dip or tap is expected is refused with
                    // USE_CHIP_READER. In WAITING_FOR_SWIPE or FALLBACK the same swipe is
                    // accepted.
                    if (cardData.getCardStatus().isChipReady() && (transaction.getState() == TransactionStatus.WAITING_FOR_DIP ||
                            transaction.getState() == TransactionStatus.WAITING_FOR_TAP)) {
                        displayMessage(CFEMVMessage.USE_CHIP_READER);
                        return;
                    }

                    boolean usedFallback = transaction.getState() == TransactionStatus.FALLBACK;
                    if (cardData.getCardStatus().hasTrackData()) {
                        String cardNumber = cardData.getTrack2Data().getPan();
                        String expiry = cardData.getTrack2Data().getExpirationDate();
                        // The PAN must have at least 6 characters and the expiry must be at least
                        // two numeric characters, or substring or parseInt throws. For an expiry
                        // of "2512" the first integer passed is 12 and the second is 25. For the
                        // PAN "4111111111111111" the first six are "411111", the last four are
                        // "1111", and the type comes from "41".
                        card = new Card(cardNumber,
                                Integer.parseInt(expiry.substring(2)),
                                Integer.parseInt(expiry.substring(0, 2)),
                                "", "",
                                cardNumber.substring(0, 6),
                                cardNumber.substring(cardNumber.length() - 4),
                                CardType.fromFirstTwo(cardNumber.substring(0, 2)), usedFallback);
                    } else if (cardData.getCardStatus().isEmpty()) {
                        // A swipe with no track data still yields a card, with all fields null and
                        // an UNKNOWN type, so the display still receives onCardRead.
                        card = new Card(null, null, null, null, null,
                                null, null, CardType.UNKNOWN_CARD, usedFallback);
                    }
                    if (card != null) {
                        cardEntryMethod = EntryMode.SWIPED;
                        sredKsn = cardData.getSredKsn();
                        sredData = cardData.getSredData();
                        if (sredKsn != null && sredData != null) {
                            // The card data is the KSN length in lowercase hex, then the KSN, then
                            // the encrypted data. For example, a 20-character KSN gives the prefix
                            // "14".
                            card.setCardData(getReaderType(), String.format("%s%s%s", Integer.toString(sredKsn.length(), 16), sredKsn, sredData));
                        }
                        display.onCardRead(card);
                        showReadyMessage();
                    }
                }
            }
        } else {
            // A status that is neither inserted nor swiped counts as a removal. It is acted on
            // only once a transaction has moved past NEW and is not waiting for a swipe or tap;
            // the REMOVED check drops repeats.
            if (transaction != null &&
                    transaction.getState() != TransactionStatus.NEW &&
                    transaction.getState() != TransactionStatus.WAITING_FOR_SWIPE &&
                    transaction.getState() != TransactionStatus.WAITING_FOR_TAP &&
                    cardState != CardPresenceState.REMOVED) {
                updateCardState(CardPresenceState.REMOVED);
            }
        }
    }

    @Override
    public void onDeviceStatus(DeviceStatus status, String message) {
        Logging.logDebug("device status: " + (int) status.getCode() + "\ns: " + message);

        switch (status) {
            case MPIRestarting:
                // Arms the reconnect in onDisconnected for the disconnect that follows the
                // restart.
                shouldAllowDisconnect = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBatteryStatus(BatteryStatus batteryStatus) {
        Logging.logDebug("battery status: " + (int) batteryStatus.getLevel());
    }

    @Override
    public void onBarcodeScan(String s) {
        Logging.logDebug("barcode scan: " + s);
    }

    @Override
    public void onVersionsReady(ConfigVersions configVersions) {
        Logging.logDebug("all versions set!");
        // The display learns the reader type only after ConfigVersions reports that all versions
        // are set.
        display.onReaderType(getReaderType());
    }

    @Override
    public void onCardPresenceChanged(CardPresenceState state) {
        // Reached through notifyCardState. A transaction must exist, since its state is read at
        // once. When the call comes from updateCardState, cardState still holds the state before
        // the removal.
        Logging.logDebug("cardState=" + state + " transactionState=" + transaction.getState());
        // UNKNOWN states are ignored, and so is every event while a tap is awaited.
        if (state != CardPresenceState.UNKNOWN && transaction.getState() != TransactionStatus.WAITING_FOR_TAP) {
            // A card pulled out during authorization or confirmation puts the transaction in ERROR
            // with ICC_CARD_REMOVED.
            if (transaction.getState() == TransactionStatus.PENDING ||
                    transaction.getState() == TransactionStatus.WAITING_FOR_CONFIRMATION) {
                transaction.setState(TransactionStatus.ERROR);
                transaction.setState(TransactionStatus.ERROR, CFEMVMessage.ICC_CARD_REMOVED);
            }
            boolean hasResult = false;
            // A card removed when no removal was expected, and that was not tapped, ends the
            // charge as a decline. While waiting for a dip, a card removed after being inserted is
            // asked to use the chip reader again.
            if (this.cardState != CardPresenceState.WAITING_FOR_REMOVAL && cardEntryMethod != EntryMode.TAPPED) {
                if (transaction.getState() != TransactionStatus.WAITING_FOR_DIP) {
                    displayMessage(CFEMVMessage.ICC_CARD_REMOVED);
                    display.onChargeComplete(null, false, CFEMVMessage.ICC_CARD_REMOVED,
                            new CardFlightError(CFEMVMessage.ICC_CARD_REMOVED.getMessage(),
                                    CardFlightError.DECLINED.getCode()));
                } else if (transaction.getState() == TransactionStatus.WAITING_FOR_DIP &&
                        this.cardState == CardPresenceState.INSERTED) {
                    displayMessage(CFEMVMessage.USE_CHIP_READER);
                }
            } else {
                CFEMVMessage message = CFEMVMessage.UNKNOWN;
                // An expected removal, or a tap, shows the prompt for the current state. In the
                // three PENDING result states it shows the transaction's own message and delivers
                // the held result.
                switch (transaction.getState()) {
                    case WAITING_FOR_DIP:
                        message = CFEMVMessage.USE_CHIP_READER;
                        break;
                    case WAITING_FOR_SWIPE:
                        message = CFEMVMessage.USE_MAG_READER;
                        break;
                    case ERRORED_OUT:
                    case FALLBACK:
                        message = CFEMVMessage.USE_MAG_READER;
                        break;
                    case PENDING_APPROVAL:
                    case PENDING_DENIAL:
                    case PENDING_ERROR:
                        message = transaction.getEmvMessage();
                        hasResult = true;
                        break;
                    default:
                        break;
                }
                displayMessage(message);
                if (hasResult) {
                    // The state is advanced before the charge is reported, so any later presence
                    // event no longer matches a PENDING state.
                    transaction.advanceState();
                    display.onChargeComplete(transaction.getCharge(), transaction.getSignatureRequired(),
                            message, transaction.getBackendError());
                }
            }
        }
    }

    /**
     * True starts monitoring for card presence changes and false stops it. Both callbacks only
     * log.
     */
    protected void checkCardStatus(final boolean shouldMonitor) {
        ReaderSdk.getInstance().checkCardStatus(shouldMonitor, new CommandCallback() {
            @Override
            public void onSuccess() {
                Logging.logDebug("checking for card status changes");
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to check for card status changes");
            }
        });
    }

    private void registerBatteryListener() {
        ReaderSdk.getInstance().registerBatteryListener(new BatteryStatusCallback() {
            @Override
            public void onStatus(int health, int level) {
                Logging.logDebug(String.format(Locale.US, "Battery Status: %d%s", level, "%"));
                // Every report at or below 20 percent warns the display: 20 warns, 21 does not.
                // The log line reads like "Battery Status: 20%".
                if (level <= 20) {
                    display.onBatteryLow();
                }
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to get battery status");
            }
        });
    }

    private void syncSystemClock() {
        ReaderSdk.getInstance().requestSystemClock(new ClockCallback() {
            @Override
            public void onClock(Date date) {
                // The reader clock is set to the phone's time only when the two differ by more
                // than 10000 ms. A 9 s gap leaves it alone; an 11 s gap resets it.
                if (Math.abs(date.getTime() - (new Date()).getTime()) > 10000) {
                    Logging.logDebug("setting system clock");
                    setSystemClock(new Date());
                }
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to get system clock");
            }
        });
    }

    private void setSystemClock(Date date) {
        ReaderSdk.getInstance().setSystemClock(date, new CommandCallback() {
            @Override
            public void onSuccess() {
                Logging.logDebug("set system clock");
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to set system clock");
            }
        });
    }

    private void requestSoftwareInfo() {
        ReaderSdk.getInstance().requestSoftwareInfo(new SoftwareInfoCallback() {
            @Override
            public void onSoftwareInfo(SoftwareInfo softwareInfo) {
                Logging.logDebug("Software Info: " + softwareInfo.toString());
                // Together with the PED config version map, these values let versionTracker call
                // onVersionsReady.
                versionTracker.setMpiVersion(softwareInfo.getMpiVersion());
                versionTracker.setOsVersion(softwareInfo.getOsVersion());
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to get software info");
            }
        });
    }

    private void requestPedConfig() {
        ReaderSdk.getInstance().requestPedConfig(new PedConfigCallback() {
            @Override
            public void onPedConfig(HashMap<String, String> hashMap) {
                Logging.logDebug("PED Config: " + new JSONObject(hashMap));
                versionTracker.setVersionMap(hashMap);
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to get PED config");
                // When the PED config fails, hardReset reports the reader type whether or not the
                // reset succeeds, so the display still moves on without onVersionsReady.
                hardReset();
            }
        });
    }

    private void hardReset() {
        Logging.logDebug("hard reset requested");
        ReaderSdk.getInstance().hardReset(new CommandCallback() {
            @Override
            public void onSuccess() {
                Logging.logDebug("system was hard reset");
                display.onReaderType(getReaderType());
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to hard reset system");
                display.onReaderType(getReaderType());
            }
        });
    }

    private void showMessage(final String message) {
        // The message is wrapped into 21-character rows, then each row is centred. A null message
        // stays null.
        final String text = centerText(wrapMessage(message));
        ReaderSdk.getInstance().displayText(text, new CommandCallback() {
            @Override
            public void onSuccess() {
                Logging.logDebug("showing message: " + (text == null ? "null" : text));
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to show message: " + (text == null ? "null" : text));
            }
        });
    }

    // MARK: EMV

    private void startContactTransaction() {
        // Runs only on EMV-enabled readers. Otherwise nothing starts and the card stays where it
        // is. A start failure asks for the card to be removed and retries the dip.
        if (CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
            ReaderSdk.getInstance().startEmvTransaction(
                    TransactionType.Purchase,
                    transaction.getAmount(),
                    transaction.getCurrencyCode(), new TransactionBytesCallback() {
                @Override
                public void onBytes(byte[] bytes) {
                    Logging.logDebug("Contact transaction bytes received");
                    processResponse(bytes);
                }

                @Override
                public void onFailure() {
                    Logging.logDebug("Error - failed to start transaction");
                    cancelPendingCard();
                }
            });
        }
    }

    protected void processResponse(byte[] response) {
        // Null or empty replies are ignored.
        if (response == null || response.length == 0) {
            return;
        }

        // The frame is parsed here for its TLV payload, and parsed again for
        // handleOnlineAuthorization, which needs its status word.
        List<TlvNode> tlv = TlvCodec.parseTlv(ResponseFrame.parse(response).getPayload());
        ResponseType resultType = ResponseTypeMapper.mapResponseType(tlv);
        Logging.logDebug("TemplateType: "+resultType+"\nTLV: "+tlv);

        switch (resultType) {
            case ONLINE_AUTHORIZATION_REQUIRED:
                handleOnlineAuthorization(ResponseFrame.parse(response), tlv);
                break;
            case TRANSACTION_APPROVED:
                confirmOnline();
                break;
            case TRANSACTION_DECLINED:
                // A decline that comes after a charge was created voids that charge, passing the
                // EMV tag string.
                if (transaction != null && transaction.getChargeToken() != null) {
                    transaction.voidCharge(transaction.getChargeToken(), buildTagString(tlv));
                }
                // When no insert or swipe has set the entry method, the response is treated as
                // coming from a tap.
                markTapped();
                transaction.setState(TransactionStatus.PENDING_DENIAL);
                sendTransactionResult(true);
                break;
            // Other response types are logged and take no action.
            default:
                break;
        }
    }

    private void handleOnlineAuthorization(ResponseFrame rf, List<TlvNode> tlv) {
        // No transaction, or non-empty last four digits already set below, means this online request
        // is skipped. This keeps a repeated request from being processed twice.
        if (transaction == null || (transaction.getLastFour() != null && !transaction.getLastFour().isEmpty())) {
            Logging.logDebug("skipping onlineAuthorizationRequired");
            return;
        }

        Logging.logDebug("ResponseMessage: isSuccess=" + rf.isSuccess() + " getSw=" + rf.getStatusWord());
        // This must run before setTapped below, which reads the entry method it may set.
        markTapped();
        String cardNumber;
        // The card number comes from the masked PAN if present, otherwise from the ICC masked
        // track 2, otherwise from the alternative masked track 2.
        TlvNode panNode = TlvSearch.find(tlv, TlvTagType.Masked_PAN);
        TlvNode iccTrackNode = TlvSearch.find(tlv, TlvTagType.ICC_Masked_Track_2);
        TlvNode altTrackNode = TlvSearch.find(tlv, TlvTagType.Alternative_Masked_Track_2);
        int firstDelim;
        if (panNode != null) {
            cardNumber = panNode.getValueHex();
        } else if (iccTrackNode != null) {
            // In the hex form of track 2 the PAN ends at the 'd' separator, with '=' as a second
            // choice. For "1234567890123456d2512" the number is the 16 characters before 'd'.
            firstDelim = iccTrackNode.getValueHex().indexOf("d");
            if (firstDelim < 0) {
                firstDelim = iccTrackNode.getValueHex().indexOf("=");
            }
            if (firstDelim >= 0) {
                cardNumber = iccTrackNode.getValueHex().substring(0, firstDelim);
            } else {
                // A track with no separator gives an empty card number, as does a response with
                // none of the three tags.
                cardNumber = "";
            }
        } else if (altTrackNode != null) {
            firstDelim = altTrackNode.getValueHex().indexOf("d");
            if (firstDelim < 0) {
                firstDelim = altTrackNode.getValueHex().indexOf("=");
            }
            if (firstDelim >= 0) {
                cardNumber = altTrackNode.getValueHex().substring(0, firstDelim);
            } else {
                cardNumber = "";
            }
        } else {
            cardNumber = "";
        }

        transaction.setTapped(cardEntryMethod == EntryMode.TAPPED);
        transaction.setFirstSix(Card.extractFirst6(cardNumber));
        transaction.setLastFour(Card.extractLast4(cardNumber));
        transaction.setCardType(CardType.fromFirstTwo(cardNumber).getName());

        transaction.setDescription(buildTagString(tlv));
        // The transaction now waits for processEmvTransaction(true) to start online authorization,
        // after the display has received the card details.
        transaction.setState(TransactionStatus.WAITING_FOR_CONFIRMATION);
        display.onCardDetails(transaction.getFirstSix(), transaction.getLastFour(), transaction.getCardType());
    }

    private void continueTransaction(List<TlvNode> issuerResponse) {
        // A null issuer response sends an empty list. The reader's reply goes back through
        // processResponse, which ends in approval or decline.
        ArrayList<TlvNode> nodes = new ArrayList<>();
        if (issuerResponse != null) {
            nodes.addAll(issuerResponse);
        }
        ReaderSdk.getInstance().continueTransaction(nodes, new ContinueCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                processResponse(bytes);
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - failed to continue transaction");
            }
        });
    }

    private void abortActions() {
        ReaderSdk.getInstance().abortActions(new CommandCallback() {
            @Override
            public void onSuccess() {
                Logging.logDebug("aborted actions");
            }

            @Override
            public void onFailure() {
                Logging.logDebug("Error - unable to abort actions");
            }
        });
    }

    /**
     * notifies handler of status so UX can be changed,
     * displays card prompt message on payment device
     * @param m CFEMVMessage Enum containing the status code on the card transaction
     */
    protected void displayMessage(CFEMVMessage m) {
        // The prompt goes both to the app and, wrapped and centred, to the reader's screen.
        display.onEmvMessage(m);
        showMessage(m.getMessage());
    }

    /**
     * if reader is dip enabled, then send command for transaction
     */
    protected void startTransaction() {
        // On EMV readers the contact transaction is not started here. It starts in onCardData when
        // a chip-ready card is inserted. Other readers fall back to swipe only.
        if (CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
            checkCardStatus(true);
            displayMessage(CFEMVMessage.DIP_OR_SWIPE);
            transaction.setState(TransactionStatus.WAITING_FOR_DIP);
        } else {
            startSwipe();
        }
    }

    protected void setReaderType(ReaderType readerType) {
        Logging.logDebug("readerType="+readerType);
        this.readerType = readerType;
    }

    protected ReaderType getReaderType() {
        // Logs on every call, so reader-type lookups appear throughout the debug log.
        Logging.logDebug("readerType="+readerType);
        return readerType;
    }
    private void showReadyMessage() {
        showMessage("Ready");
    }

    private void cancelTransaction() {
        // onDisconnected runs immediately, without waiting for the connection to report the
        // disconnect.
        disconnectReader();
        onDisconnected();
    }

    // MARK: status management

    private void updateCardState(CardPresenceState cardState) {
        Logging.logDebug("cardState="+cardState);
        // Only REMOVED, INSERTED and WAITING_FOR_REMOVAL have side effects. Any other state is
        // only stored.
        switch(cardState) {
            case REMOVED:
                Logging.logDebug("cardEntryMethod="+(cardEntryMethod == null ? "null" : cardEntryMethod));
                // Removal is reported only for cards that were dipped or swiped. The listener
                // receives the state from before the removal, because the field is updated after
                // this switch.
                if (cardEntryMethod != null && cardEntryMethod != EntryMode.TAPPED) {
                    display.onCardRemoved();
                    notifyCardState(this.cardState);
                }
                break;
            case INSERTED:
                display.onCardDipped();
                break;
            case WAITING_FOR_REMOVAL:
                displayMessage(CFEMVMessage.REMOVE_CARD);
                break;
        }
        // This assignment must come after the switch, since the REMOVED case passes the old value
        // to the listener.
        this.cardState = cardState;
        Logging.logDebug("cardState(set)="+this.cardState);
    }

    private void notifyCardState(CardPresenceState cs) {
        // The listener may be a chained wrapper rather than this controller.
        stateListener.onCardPresenceChanged(cs);
    }

    // MARK: EMV responses

    private String buildTagString(List<TlvNode> tlv) {
        StringBuilder builder = new StringBuilder();
        // The list is walked in EmvTags order, and each tag found in the TLV list is added. A tag
        // that is not found adds nothing.
        for (TlvTagType tag:EmvTags.getEmvTags()) {
            builder.append(formatTag(tlv, tag));
        }

        return builder.toString();
    }

    private String formatTag(List<TlvNode> tlv, TlvTagType tagType) {
        StringBuilder builder = new StringBuilder();
        // The found value is re-encoded with its tag and written as uppercase hex, for example
        // bytes 0x9F 0x02 become "9F02". If encoding throws a NullPointerException, the tag adds
        // nothing.
        TlvNode node = TlvSearch.find(tlv, tagType);
        if (node != null) {
            try {
                byte[] encoded = TlvCodec.encodeTlvWithTag(tagType, node.getValue());
                for (byte b : encoded) {
                    builder.append(String.format("%02X", b));
                }
            } catch (NullPointerException e) {
                //noop
            }
        }

        return builder.toString();
    }

    private void startOnlineAuthorization() {
        displayMessage(CFEMVMessage.PROCESSING);
        transaction.processOnline(new StringResultCallback() {
            @Override
            public void onSuccess(String result) {
                // A hex issuer response is parsed to TLV and sent to the reader. A null result
                // continues the reader with no issuer data.
                if (result == null) {
                    continueTransaction((List<TlvNode>) null);
                } else {
                    List<TlvNode> tlv = TlvCodec.parseTlv(ByteUtils.hexToBytes(result));
                    continueTransaction(tlv);
                }
            }

            @Override
            public void onError(CardFlightError cardFlightError) {
                // On failure the reader is aborted and the charge is voided with no tag string.
                // The result, a decline, is then given as for a denial.
                abortActions();
                transaction.voidCharge(transaction.getChargeToken(), null);
                transaction.setState(TransactionStatus.PENDING_ERROR);
                sendTransactionResult(true);
            }
        });
    }

    private void confirmOnline() {
        transaction.postConfirmation(new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject result) {
                Logging.logDebug("confirmOnline: success");
                // Approval monitors card status so the removal can deliver the held result. Denial
                // stops monitoring.
                transaction.setState(TransactionStatus.PENDING_APPROVAL);
                sendTransactionResult(true);
                checkCardStatus(true);
            }

            @Override
            public void requestFailed(CardFlightError error, JSONObject result) {
                Logging.logDebug("confirmOnline: error: " + error.getMessage());
                transaction.setState(TransactionStatus.PENDING_DENIAL);
                sendTransactionResult(true);
                checkCardStatus(false);
            }
        });
    }

    private void sendTransactionResult(boolean shouldClientify) {
        Logging.logDebug("cardState="+cardState+" cardMethod="+cardEntryMethod+" transactionState="+transaction.getState());
        // A tapped card is never removed, so the result is pushed at once through the listener.
        // The TAPPED cardState set by markTapped leads onCardPresenceChanged into its result
        // branch.
        if (cardEntryMethod == EntryMode.TAPPED) {
            notifyCardState(cardState);
        } else {
            Logging.logVerbose("waiting to give transaction result until card removed");
            if (shouldClientify) {
                // With the card still in, the reader prompts for removal and the result waits for
                // that removal. If the card is already out, the result is shown now. Any other
                // state delivers nothing.
                switch (cardState) {
                    case INSERTED:
                    case WAITING_FOR_REMOVAL:
                        updateCardState(CardPresenceState.WAITING_FOR_REMOVAL);
                        break;
                    case REMOVED:
                        displayMessage(transaction.getEmvMessage());
                        display.onChargeComplete(transaction.getCharge(), transaction.getSignatureRequired(),
                                transaction.getEmvMessage(), transaction.getBackendError());
                }
            } else {
                // cardState is forced to WAITING_FOR_REMOVAL both before and after the REMOVED
                // update. The listener therefore sees an expected removal, and the stored state
                // stays WAITING_FOR_REMOVAL. The next presence event then restarts the transaction
                // before reaching this controller.
                cardState = CardPresenceState.WAITING_FOR_REMOVAL;
                updateCardState(CardPresenceState.REMOVED);
                cardState = CardPresenceState.WAITING_FOR_REMOVAL;
                chainStateListener(new CardPresenceListener() {
                    @Override
                    public void onCardPresenceChanged(CardPresenceState cardState) {
                        startTransaction();
                    }
                }, this);
            }
        }
    }

    private void cancelPendingCard() {
        // Prompts for removal first, then lets the transaction retry the dip.
        updateCardState(CardPresenceState.WAITING_FOR_REMOVAL);
        transaction.retryDip();
    }

    private void chainStateListener(final CardPresenceListener previous, final CardPresenceListener next) {
        // The next event goes to previous. The wrapper is then replaced by one that forwards to
        // next. When next is null the wrapper stays in place and forwards every event to previous.
        stateListener = new CardPresenceListener() {
            @Override
            public void onCardPresenceChanged(CardPresenceState cardState) {
                previous.onCardPresenceChanged(cardState);
                if (next != null) {
                    chainStateListener(next, null);
                }
            }
        };
    }

    private void markTapped() {
        // This applies only while the entry method is NONE, so an insert (DIPPED) or a swipe
        // (SWIPED) set earlier is never overwritten.
        if (cardEntryMethod == EntryMode.NONE) {
            cardState = CardPresenceState.TAPPED;
            cardEntryMethod = EntryMode.TAPPED;
        }
    }

    // MARK: String handling

    private String wrapMessage(String message) {
        if (message == null) {
            return null;
        }
        // Each newline-separated line is wrapped on its own into whole rows, and the results are
        // joined with no separator. The four-row cap applies to each line, not to the total.
        String[] lines = message.trim().split("\n");

        StringBuilder builder = new StringBuilder();
        for (String line:lines) {
            String wrapped = wrapLine(line);
            builder.append(wrapped);
        }

        return builder.toString();
    }

    private String wrapLine(String line) {
        if (line == null) {
            return null;
        }
        String[] words = line.trim().split(" ");

        StringBuilder builder = new StringBuilder();
        for (String w:words) {
            // The column reached on the current row.
            int offset = builder.length() % lineWidth;
            // The word fits with a trailing space. For example, "Ready" at column 0 uses 6 of the
            // 21 columns.
            if (offset + w.length() + 1 < lineWidth) { // can add another word
                builder.append(w);
                builder.append(' ');
            } else if (offset + w.length() == lineWidth) { // can add another word
                builder.append(w);
            } else {    //add extra padding to the end of the line, and add the word on a new line
                // The rest of the row is filled with spaces and the word starts a new row. A word
                // longer than 21 characters runs on across rows.
                builder.append(spaces(lineWidth - builder.length() % lineWidth));
                builder.append(w);
                builder.append(' ');
            }
        }

        // fill in the last little bit with padding
        if (builder.length() % lineWidth > 0) {
            int offset = lineWidth - builder.length() % lineWidth;
            builder.append(spaces(offset));
        }

        // Anything past four rows (84 characters) is dropped.
        if (builder.length() > lineWidth*4) {
            builder.delete(lineWidth*4, builder.length());
        }

        return builder.toString();
    }

    public String centerText(String message) {
        if (message == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        int offset = 0;
        // Expects a length that is a whole multiple of lineWidth, as wrapMessage produces.
        // Otherwise substring throws on the last row.
        while (offset < message.length()) {
            String line = message.substring(offset, offset+lineWidth);
            // The whitespace trimmed from a row is split, with the extra space placed after.
            // "Ready" plus 16 spaces becomes 8 spaces, "Ready", then 8 spaces.
            int delta = line.length() - line.trim().length();
            builder.append(spaces(delta / 2));
            builder.append(line.trim());
            builder.append(spaces(delta / 2 + delta % 2));
            offset += lineWidth;
        }

        // Blank rows are added above short text: two above a single row, one above two rows. Three
        // or more rows are left as they are.
        switch (builder.length()) {
            case 1 * lineWidth:
                builder = prependPadding(builder);
                builder = prependPadding(builder);
                break;
            case 2 * lineWidth:
                builder = prependPadding(builder);
                break;
        }

        return builder.toString();
    }

    private StringBuilder prependPadding(StringBuilder builder) {
        builder.insert(0, spaces(lineWidth));
        return builder;
    }

    private char[] spaces(int length) {
        char[] spaces = new char[length];
        Arrays.fill(spaces, ' ');
        return spaces;
    }
}
