// Stand-in for the B500/B550 vendor reader SDK, playing the reader device too.
package com.ralnenor;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader's commands, answered by the reader this stand-in plays. Each fails at once when no
 * reader is connected. Answers and events come on the main looper, as frames in the ResponseFrame
 * layout (start byte, mode, length, TLV payload, status word 90 00, XOR checksum) built with the
 * project's TLV types from the card a run presents through the static hooks below.
 */
public class ReaderSdk {
    static final String MPI_VERSION = "5.3.1";
    static final String OS_VERSION = "8.2.0";
    /** The Triple DES key the reader encrypts swiped tracks (SRED data) with; the stand-in server decrypts with it. */
    public static final String SRED_KEY = "B500 stand-in SRED key!!";

    private static ReaderSdk instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SdkEventListener listener;
    private BatteryStatusCallback batteryListener;
    private boolean monitoringCardStatus;
    private String displayedText;
    private long clockOffset;
    private int batteryLevel = 80;
    private int swipes;
    private String pan;
    private String expiry;
    private String name;
    private boolean inserted;
    private TransactionBytesCallback pendingTap;
    private int tapAmount;
    private int tapCurrency;
    private TransactionType tapType;

    public static synchronized ReaderSdk getInstance() {
        if (instance == null) {
            instance = new ReaderSdk();
        }
        return instance;
    }

    /**
     * A run presents a card (expiry as YYMM): a swipe or a dip is reported while card status is
     * monitored, a dipped card stays in until removeCard, a tap answers a running contactless
     * transaction. A swipe sends the masked track 2, and tracks 1 and 2 encrypted as SRED data
     * under a new KSN; a service code starting with 2 or 6 marks the card as chip-capable. A PAN
     * with a character other than a digit stands for a damaged stripe, read as it is.
     */
    public static void presentCard(String pan, String expiry, String serviceCode, String name, EntryMode mode) {
        ReaderSdk sdk = getInstance();
        sdk.pan = pan;
        sdk.expiry = expiry;
        sdk.name = name;
        if (mode == EntryMode.SWIPED) {
            String track = ";" + sdk.maskedPan('*') + "=" + expiry + serviceCode + "?";
            String tracks = "%B" + pan + "^" + name + "^" + expiry + serviceCode + "?;" + pan + "=" + expiry + serviceCode + "?";
            String ksn = String.format("FFFF9876543210E%05X", ++sdk.swipes);
            sdk.cardEvent(serviceCode.matches("[26].*") ? 0x02 : 0x00, 0x07,
                    new TlvNode(TlvTagType.Masked_Track_2, track.getBytes()),
                    new TlvNode(TlvTagType.SRED_KSN, ByteUtils.hexToBytes(ksn)),
                    new TlvNode(TlvTagType.SRED_Data, encrypt(tracks.getBytes(StandardCharsets.US_ASCII))));
        } else if (mode == EntryMode.DIPPED) {
            sdk.inserted = true;
            sdk.cardEvent(0x03, 0x00);
        } else if (mode == EntryMode.TAPPED && sdk.pendingTap != null) {
            sdk.reply(sdk.pendingTap, sdk.onlineRequest(sdk.tapType, sdk.tapAmount, sdk.tapCurrency, "07"));
            sdk.pendingTap = null;
        }
    }

    public static void removeCard() {
        ReaderSdk sdk = getInstance();
        if (sdk.inserted) {
            sdk.inserted = false;
            sdk.cardEvent(0x00, 0x00);
        }
    }

    public static void setBatteryLevel(int level) {
        ReaderSdk sdk = getInstance();
        sdk.batteryLevel = level;
        if (sdk.batteryListener != null && sdk.isConnected()) {
            sdk.reportBattery(sdk.batteryListener);
        }
    }

    /**
     * With true the reader refuses every connection until called with false.
     */
    public static void failConnections(boolean fail) {
        ConnectionManager.getInstance().refuseConnections(fail);
    }

    /**
     * A fresh SDK and reader, with no card and no connection.
     */
    public static synchronized void reset() {
        instance = null;
        ConnectionManager.reset();
    }

    /**
     * Keeps only the latest listener.
     */
    public void registerListener(SdkEventListener listener) {
        this.listener = listener;
    }

    public void registerBatteryListener(BatteryStatusCallback callback) {
        batteryListener = callback;
        if (isConnected()) {
            reportBattery(callback);
        } else {
            callback.onFailure();
        }
    }

    public void checkCardStatus(boolean monitor, CommandCallback callback) {
        if (acknowledge(callback)) {
            monitoringCardStatus = monitor;
        }
    }

    public void displayText(String text, CommandCallback callback) {
        if (acknowledge(callback)) {
            displayedText = text;
        }
    }

    public void setSystemClock(Date date, CommandCallback callback) {
        if (acknowledge(callback)) {
            clockOffset = date.getTime() - System.currentTimeMillis();
        }
    }

    /**
     * Restarts the reader: card monitoring, the screen and any running transaction are cleared.
     */
    public void hardReset(CommandCallback callback) {
        if (acknowledge(callback)) {
            monitoringCardStatus = false;
            displayedText = null;
            pendingTap = null;
        }
    }

    public void abortActions(CommandCallback callback) {
        if (acknowledge(callback)) {
            pendingTap = null;
        }
    }

    public void requestSystemClock(final ClockCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
            return;
        }
        final Date clock = new Date(System.currentTimeMillis() + clockOffset);
        mainHandler.post(() -> callback.onClock(clock));
    }

    public void requestSoftwareInfo(final SoftwareInfoCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
            return;
        }
        mainHandler.post(() -> callback.onSoftwareInfo(new SoftwareInfo(MPI_VERSION, OS_VERSION)));
    }

    public void requestPedConfig(final PedConfigCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
            return;
        }
        final HashMap<String, String> config = new HashMap<>();
        config.put("emv.cfg", MPI_VERSION);
        config.put("ctls.cfg", OS_VERSION);
        mainHandler.post(() -> callback.onPedConfig(config));
    }

    /**
     * Answers with the online request for the inserted card; fails when no card is in.
     */
    public void startEmvTransaction(TransactionType type, int amount, int currencyCode,
                                    TransactionBytesCallback callback) {
        if (!isConnected() || !inserted) {
            callback.onFailure();
            return;
        }
        reply(callback, onlineRequest(type, amount, currencyCode, "05"));
    }

    /**
     * Waits for a tap (presentCard with TAPPED), then answers with its online request.
     */
    public void startContactlessTransaction(TransactionType type, int amount, int currencyCode,
                                            TransactionBytesCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
            return;
        }
        pendingTap = callback;
        tapType = type;
        tapAmount = amount;
        tapCurrency = currencyCode;
    }

    /**
     * Approves when the issuer's authorisation response code (8A) is "00", else declines; the
     * cryptogram information data (9F27) says which (40 a TC, 00 an AAC).
     */
    public void continueTransaction(List<TlvNode> issuerResponse, ContinueCallback callback) {
        if (!isConnected()) {
            callback.onFailure();
            return;
        }
        boolean approved = false;
        for (TlvNode node : issuerResponse) {
            if (node.getTag().getTagValue() == 0x8A) {
                approved = "00".equals(new String(node.getValue()));
            }
        }
        TlvNode cid = new TlvNode(TlvTagType.Cryptogram_Information_Data, new byte[] {(byte) (approved ? 0x40 : 0x00)});
        reply(callback, frame(new TlvNode(approved ? TlvTagType.Transaction_Approved
                : TlvTagType.Transaction_Declined, Arrays.asList(cid))));
    }

    private byte[] onlineRequest(TransactionType type, int amount, int currency, String entryMode) {
        String digits = pan.length() % 2 == 0 ? pan : pan + "F";
        String track = maskedPan('0') + "D" + expiry + "201";
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)),
                Integer.parseInt(expiry.substring(2)));
        return frame(new TlvNode(TlvTagType.Online_Authorisation_Required, Arrays.asList(
                new TlvNode(TlvTagType.ICC_Masked_Track_2, ByteUtils.hexToBytes(track.length() % 2 == 0 ? track : track + "F")),
                new TlvNode(TlvTagType.Application_Primary_Account_Number_PAN, ByteUtils.hexToBytes(digits)),
                new TlvNode(TlvTagType.Application_Expiration_Date, ByteUtils.hexToBytes(expiry + month.lengthOfMonth())),
                new TlvNode(TlvTagType.Cardholder_Name, name.getBytes()),
                new TlvNode(TlvTagType.Amount_Authorised_Numeric, ByteUtils.hexToBytes(String.format("%012d", amount))),
                new TlvNode(TlvTagType.Transaction_Currency_Code, ByteUtils.hexToBytes(String.format("%04d", currency))),
                new TlvNode(TlvTagType.Transaction_Type, new byte[] {type.getValue()}),
                new TlvNode(TlvTagType.POS_Entry_Mode, ByteUtils.hexToBytes(entryMode)),
                // Signature for a dip, no cardholder verification for a tap
                new TlvNode(TlvTagType.Cardholder_Verification_Method_CVM_Results,
                        ByteUtils.hexToBytes("05".equals(entryMode) ? "1E0300" : "3F0000")))));
    }

    private static byte[] encrypt(byte[] tracks) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SRED_KEY.getBytes(StandardCharsets.US_ASCII), "DESede"));
            return cipher.doFinal(Arrays.copyOf(tracks, (tracks.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String maskedPan(char mask) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            masked.append(mask);
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * A card status event (mode 40): the status at the top level and in Response_Data, with any
     * card data beside it.
     */
    private void cardEvent(int status1, int status2, TlvNode... data) {
        if (!monitoringCardStatus || !isConnected()) {
            return;
        }
        byte[] status = {(byte) status1, (byte) status2};
        List<TlvNode> response = new ArrayList<>();
        response.add(new TlvNode(TlvTagType.Card_Status, status));
        response.addAll(Arrays.asList(data));
        final byte[] event = frame(0x40, new TlvNode(TlvTagType.Card_Status, status),
                new TlvNode(TlvTagType.Response_Data, response));
        mainHandler.post(() -> ConnectionManager.getInstance().receive(event));
    }

    private void reportBattery(final BatteryStatusCallback callback) {
        final int level = batteryLevel;
        mainHandler.post(() -> callback.onStatus(0, level));
    }

    /**
     * A command's answer (mode 00), handed to its callback as the whole frame.
     */
    private void reply(final TransactionBytesCallback callback, final byte[] frame) {
        mainHandler.post(() -> callback.onBytes(frame));
    }

    private static byte[] frame(TlvNode... nodes) {
        return frame(0x00, nodes);
    }

    private static byte[] frame(int mode, TlvNode... nodes) {
        List<Byte> bytes = new ArrayList<>(Arrays.asList((byte) 0x01, (byte) mode, (byte) 0));
        for (TlvNode node : nodes) {
            for (byte b : TlvCodec.encodeTlv(node)) {
                bytes.add(b);
            }
        }
        bytes.set(2, (byte) (bytes.size() - 1));
        bytes.add((byte) 0x90);
        bytes.add((byte) 0x00);
        byte[] frame = new byte[bytes.size() + 1];
        for (int i = 0; i < bytes.size(); i++) {
            frame[i] = bytes.get(i);
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    private boolean isConnected() {
        return ConnectionManager.getInstance().getConnection().isConnected();
    }

    private boolean acknowledge(CommandCallback callback) {
        if (isConnected()) {
            callback.onSuccess();
            return true;
        }
        callback.onFailure();
        return false;
    }
}
