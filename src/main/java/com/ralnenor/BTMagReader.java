/*
 * Bridges one Bluetooth magstripe connection to the BluetoothReader coordinator. It builds a
 * BluetoothCardReader, registers itself as that connection's ReaderListener, and turns the
 * connection's callbacks into reader-level notifications. The coordinator drives connecting,
 * swiping and disconnecting, while onReady, onMessage, onData and onConnectionLost come back from
 * the connection. When ready, it either pushes a fixed configuration first or reports the
 * connection at once, and then sets sub mode '0'. Swipe payloads are split on '^' into a masked
 * Card, and the static cardString holds the last framed data packet until a disconnect clears it.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralnenor.models.Card;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

/**
 * Handles BT Magstripe Readers
 */
public class BTMagReader implements ReaderListener {

    /**
     * Receives the connect-failure and invalid-device reports from onMessage, so setListener must
     * have been called before such a message arrives.
     */
    private BTMagReaderListener listener;

    public interface BTMagReaderListener {
        void onConnectFailed();
        void onDeviceInvalid();
    }

    private BluetoothCardReader btConnection;

    /**
     * Static, so every instance shares it: state-18 data packets set it and a disconnect resets it
     * to empty.
     */
    public static String cardString = "";
    private BluetoothReader readerCallback;

    /**
     * When true, onReady sends the configuration in applyDefaultSettings before the reader is
     * reported connected; when false, onReady reports it at once.
     */
    public boolean useDefaultSettings = false;
    /**
     * Create the bluetooth connection and listen to it
     *  @param context           Application appContext for BLE connection
     * @param readerCallback The bluetooth reader to notify about reader events
     */
    public BTMagReader(Context context, BluetoothReader readerCallback) {
        Logging.logVerbose("new BTMagReader");
        this.readerCallback = readerCallback;
        // The connection is created here but not opened; connectDevice opens it, and its listener
        // calls come back to this object.
        btConnection = new BluetoothCardReader(context);
        btConnection.setListener(this);
    }

    /**
     * Initializes the BT Mag Reader to the device selected by the user
     */
    public void connectDevice(BluetoothDevice chosenDevice) {
        Logging.logVerbose("setBluetoothDevice(" + chosenDevice.getName() + ")");
        btConnection.connect(chosenDevice);
    }

    public void setListener(BTMagReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Tell BT Mag Reader to begin swiping mode
     */
    public void beginSwipe() {
        Logging.logVerbose("beginSwipe");
        // beginSwipe sends sub mode '1'; stopSwipe and onReady both send '0'.
        btConnection.setSubMode('1');
    }

    /**
     * Tell the BT Mag Reader to cancel swiping mode
     */
    public void stopSwipe() {
        Logging.logVerbose("stopSwipe");
        btConnection.setSubMode('0');
    }

    public void notifyReaderConnected() {
        Logging.logVerbose("readerConnected");
        readerCallback.onReaderConnected(ReaderType.BTMAG_READER);
    }

    public void handleReaderDisconnected() {
        Logging.logVerbose("readerDisconnected");
        readerCallback.notifyReaderDisconnected();
        // The stored packet is dropped only after the disconnect has been reported.
        cardString = "";
    }

    public void notifyDeviceNotSupported() {
        readerCallback.notifyDeviceUnsupported();
    }

    public void disconnect() {
        btConnection.disconnect();
    }

    @Override
    public void onReady() {
        Logging.logVerbose("onConnected");
        if (useDefaultSettings) {
            applyDefaultSettings();
        } else {
            notifyReaderConnected();
        }
        // Runs after either branch, so the reader ends in sub mode '0' whether or not the
        // configuration was sent.
        btConnection.setSubMode('0');
    }

    @Override
    public void onMessage(int messageID, String message) {
        Logging.logVerbose("onConnecting - " + message + " (" + messageID + ")");
        // IDs 0 to 3, 6 and 21 are handled, each named by its log label, and any other ID is only
        // logged. IDs 2 and 3 both report an invalid device, and IDs 1 and 21 both report a failed
        // connect.
        switch(messageID) {
            case 0:
                Logging.logVerbose("ERROR_UNSUPPORTED");
                notifyDeviceNotSupported();
                break;
            case 1:
                Logging.logVerbose("ERROR_EXCEPTION");
                listener.onConnectFailed();
                break;
            case 2:
                Logging.logVerbose("ERROR_NO_BLUETOOTH_DEVICE");
                listener.onDeviceInvalid();
                break;
            case 3:
                Logging.logVerbose("ERROR_INVALID_ADDRESS");
                listener.onDeviceInvalid();
                break;
            case 6:
                Logging.logVerbose("OPERATION_OK");
                break;
            case 21:
                Logging.logVerbose("OPERATION_FAILED");
                listener.onConnectFailed();
                break;
        }
    }

    @Override
    public void onConnectionLost() {
        Logging.logVerbose("onDisconnected");
        handleReaderDisconnected();
    }

    @Override
    public void onData(int state, byte[] response) {
        Logging.logVerbose("onReceivedData i=" + state + " bytes=" + response);
        switch (state) {
            // State 18 frames a packet by dropping its first two and last two bytes: a 10-byte
            // response gives 6 bytes, copied from indexes 2 to 7.
            case 18:
                if (response == null || response.length < 4) {
                    Logging.logVerbose("received data too short");
                    break;
                }
                byte[] data = new byte[response.length - 4];
                System.arraycopy(response, 2, data, 0, data.length);
                cardString = new String(data);
                break;
            case 19:
                String dataStr = new String(response);
                Logging.logVerbose("waiting for swipe cardString length=" + dataStr.length());
                // More than 12 characters counts as a full swipe to parse, and a null parse
                // becomes a swipe error; a shorter payload is reported only as a detected swipe.
                if (dataStr.length() > 12) {
                    Card swipedCard = parseSwipe(response);
                    if(swipedCard == null) {
                        readerCallback.notifySwipeError();
                    }
                    else {
                        readerCallback.notifyCardSwiped(swipedCard);
                    }
                } else {
                    readerCallback.notifySwipeDetected();
                }
                break;
        }
    }

    @Override
    public void onStatus(int state) {
        Logging.logVerbose("onReceivedFailed - " + state);
    }

    @Override
    public void onCommand(int command) {
        Logging.logVerbose("onReceivedSuccess - " + command);
    }

    /**
     * Parses the bytes gotten from the swipe task.
     */
    private Card parseSwipe(byte[] swipeData){
        Logging.logVerbose("getBTSwipedCardData");

        String parse = new String(swipeData);

        // A full copy of the raw bytes, attached to the Card as its hex data.
        byte[] cardData = new byte[swipeData.length];
        System.arraycopy(swipeData, 0, cardData, 0, swipeData.length);
        String[] separated = parse.split("\\^");
        // At least three '^'-separated segments are required, with the first at least 18
        // characters long and the third at least 4; otherwise the swipe yields null.
        if(separated.length < 3 || separated[0].length() < 18 || separated[2].length() < 4) {
            Logging.logVerbose("swipe failed");
            return null;
        }

        // sixDigits are characters 12 to 17 of the first segment and fourDigits are its last four;
        // only the last four appear in the masked panStr.
        String sixDigits = separated[0].substring(12,18);
        String fourDigits = separated[0].substring(separated[0].length()-4,separated[0].length());
        String panStr = "**** **** ****" + fourDigits;
        Integer expirationMonth = null, expirationYear = null;
        // The first four characters of the third segment are read as a two-digit year and then a
        // two-digit month, so "2512" gives year 25 and month 12.
        String expirationDate = separated[2].substring(0, 4);

        try {
            // The month is parsed first, so a bad month leaves both the month and the year null.
            expirationMonth = Integer.valueOf(expirationDate.substring(2,4));
            expirationYear = Integer.valueOf(expirationDate.substring(0,2));
        } catch (NumberFormatException e) {
            // an unparsable expiration date leaves the year unset
        }

        // The card type is chosen from sixDigits, and the middle segment goes into the Card
        // unchanged.
        CardType cardType = CardType.fromFirstTwo(sixDigits);
        Card c = new Card(panStr, expirationMonth, expirationYear, "", separated[1], sixDigits, fourDigits, cardType, false);
        c.setCardDataHex(ReaderType.BTMAG_READER, cardData);
        return c;
    }

    /**
     * Send configuration settings to the BT Mag reader
     */
    private void applyDefaultSettings () {
        Logging.logVerbose("setDefaultSettings");
        // Sets the track requirement, encryption and mode on the connection, then sends two fixed
        // commands in order.
        btConnection.setTrackRequire('3');
        btConnection.setEncryption('1');
        btConnection.setMode('1');

        byte[] setupCommand = hexToBytes("025385013103E7");
        // A failed send drops the connection and ends here, before the next command and the
        // connected callback.
        if (!btConnection.sendBytes(setupCommand)) {
            Logging.logVerbose("Encoding command failed to send! Please check status of BT Reader.");
            btConnection.disconnect();
            return;
        }
        byte[] expCardCommand = hexToBytes("02535001310332");
        if (!btConnection.sendBytes(expCardCommand)) {
            Logging.logVerbose("ExpirationDate command failed to send! Please check status of BT Reader.");
            btConnection.disconnect();
            return;
        }
        // This method is reached only from onReady while useDefaultSettings is true, so here it
        // reports the connection in place of notifyReaderConnected.
        if(useDefaultSettings) {
            readerCallback.onReaderConnected(ReaderType.BTMAG_READER);
        }
    }

    /**
     * Converts a hex string to a byte array
     * @param s String to be converted
     * @return byte array of the converted string
     */
    private static byte[] hexToBytes(String s) {
        // Reads two hex characters per byte, high nibble first, so "3F" gives (3 << 4) + 15 = 63;
        // the input length must be even.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
