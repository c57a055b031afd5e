/*
 * Coordinates Bluetooth card readers: it picks a bonded device, creates a controller for that
 * device's reader family, and relays the controller's events to a CardFlightDeviceHandler. A
 * connect attempt starts 500 ms after construction. connect resets state through destroyReaders,
 * then chooseDevice either uses the single matching device or hands the list to the handler, and
 * selectDevice routes the device by DeviceFilter to one of the try methods. readerType records
 * which of the three controller fields is live, and public commands such as beginSwipe or
 * beginEmvTransaction dispatch on it. The connecting flag blocks overlapping connects; it is
 * cleared on success, on failure reports and in destroyReaders.
 */
package com.ralnenor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * This is the initial step in bluetooth reader communications. This class checks for supported bluetooth
 * readers, and creates the associated classes.
 */
public class BluetoothReader implements CardReaderListener {

    private CardFlightDeviceHandler deviceHandler;
    private CardFlightAutoConfigHandler autoConfigHandler;

    private BasicReaderRequestListener b550Reader;
    private ReaderRequestListener b500Reader;
    private BTMagReader btMagReader;
    private BTMagReader.BTMagReaderListener btMagListener;

    /**
     * The type of the controller now created, or UNKNOWN when there is none, in which case
     * isReaderReady returns false.
     */
    private ReaderType readerType = ReaderType.UNKNOWN;
    /**
     * The type passed to the constructor; every connect uses it to filter bonded devices, and
     * UNKNOWN accepts any supported reader.
     */
    private ReaderType readerTypeOverride = ReaderType.UNKNOWN;
    private boolean initialized = false;
    private ArrayList<BluetoothDevice> foundDevices;
    /**
     * Reset to zero on each fresh connect and raised only when a device is reported unsupported.
     */
    public int connectAttempts = 0;
    private ReaderInitListener readerStateHandler;

    public boolean autoReconnect  = true;
    private ProfileResource deviceHelper;

    /**
     * Set by connect and cleared when an attempt ends, so a second connect made while it is true
     * only logs. Being volatile makes writes to it visible across threads.
     */
    public volatile boolean connecting = false;

    private boolean notifyOnChange = true;
    private Context appContext;
    public static String deviceVersion = "N/A";

    public BluetoothReader(Context applicationContext, CardFlightDeviceHandler deviceHandler, ReaderInitListener readerStateHandler, ReaderType readerType) {
        appContext = applicationContext;
        this.deviceHandler = deviceHandler;
        this.readerStateHandler = readerStateHandler;
        deviceHelper = new ProfileResource(applicationContext);

        Logging.logVerbose("new BluetoothReader with " + ((this.deviceHandler == null) ? "null" : "valid") + " device handler");
        readerTypeOverride = readerType;
        Logging.logVerbose("readerTypeOverride set to " + readerTypeOverride.toString());
        initContext(applicationContext);
    }

    private void initContext(Context appContext) {
        Logging.logVerbose("commonInit");
        this.appContext = appContext.getApplicationContext();
        // The Handler binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, and connect later runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, 500);
    }

    public void setDeviceHandler(CardFlightDeviceHandler handler) {
        deviceHandler = handler;
        Logging.logVerbose("setDeviceHandler (" + ((deviceHandler == null)?"null":"valid") + ")");
    }

    public void setAutoConfigHandler(CardFlightAutoConfigHandler handler) {
        autoConfigHandler = handler;
    }

    /**
     * Check to see if the bluetooth reader device was successfully created
     *
     * @param notify true if you want to notify a disconnect when there's no reader
     * @return true if reader was created / false if not.
     */
    public boolean isReaderReady(boolean notify) {
        // A reader counts as ready when the controller field matching readerType is non-null. For
        // UNKNOWN or any other type, notify is forced off, so a disconnect is reported only when a
        // known type lacks its controller.
        boolean isInitialized = false;
        switch (readerType) {
            case B500_READER:
                if (b500Reader != null) {
                    isInitialized = true;
                }
                break;
            case B550_READER:
                if (b550Reader != null) {
                    isInitialized = true;
                }
                break;
            case BTMAG_READER:
                if (btMagReader != null) {
                    isInitialized = true;
                }
                break;
            default:
                notify = false;
        }

        Logging.logVerbose("shouldNotify=" + notify + " mReaderType=" + readerType.toString() + " isInitialized=" + isInitialized);
        if (!isInitialized && notify) {
            notifyReaderDisconnected();
        }
        return isInitialized;
    }
    /**
     * Finds the bonded bluetooth devices that match a reader type.
     *
     * @param readerType The type of reader we want to pair. ReaderType.UNKNOWN matches any
     *                   supported reader.
     * @return a list of devices that match the type of bluetooth reader we passed in.
     */
    public static ArrayList<BluetoothDevice> findBondedReaders(ReaderType readerType) {
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
        // With no Bluetooth adapter the result is an empty list.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return foundDevices;
        }
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice d : pairedDevices) {
            String nameAndAddress = d.getName() + " (" + d.getAddress() + ")";
            // Each bonded device is tested only against the filter for the requested type: UNKNOWN
            // uses isSupportedDevice, and any other type adds nothing.
            switch (readerType) {
                case B500_READER:
                    if (DeviceFilter.isB500PrefixDevice(d)) {
                        Logging.logDebug("BluetoothReader: " + readerType.toString() + ": address match found - " + nameAndAddress);
                        foundDevices.add(d);
                    }
                    break;
                case B550_READER:
                    if (DeviceFilter.isB550PrefixDevice(d)) {
                        Logging.logDebug("BluetoothReader: " + readerType.toString() + ": address match found - " + nameAndAddress);
                        foundDevices.add(d);
                    }
                    break;
                case BTMAG_READER:
                    if (DeviceFilter.isBtMagPrefixDevice(d)) {
                        Logging.logDebug("BluetoothReader: " + readerType.toString() + ": name match found - " + nameAndAddress);
                        foundDevices.add(d);
                    }
                    break;
                case UNKNOWN:
                    if (DeviceFilter.isSupportedDevice(d)) {
                        Logging.logDebug("BluetoothReader: " + readerType.toString() + ": match found - " + nameAndAddress);
                        foundDevices.add(d);
                    }
                    break;
            }

        }

        return foundDevices;
    }

    public synchronized void chooseDevice(ReaderType readerType) {
        if(deviceHandler != null) {
            Logging.logVerbose("chooseDevice - " + readerType.toString());
            foundDevices = findBondedReaders(readerType);
            // Exactly one match connects straight away; zero or several matches are handed to the
            // handler's selectBluetoothDevice.
            if (foundDevices.size() == 1) {
                selectDevice(0);
            } else {
                deviceHandler.selectBluetoothDevice(foundDevices);
            }
        }
        else {
            Logging.logVerbose("chooseDevice - " + readerType.toString() + " (device handler is null)");
            // Without a handler no device can be picked, so the attempt ends here.
            connecting = false;
        }
    }

    public void selectDevice(int chosenDevice) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (BluetoothDevice d : foundDevices) {
            sb.append(String.format(Locale.US, "{index=%d name=%s address=%s}%s", index++, d.getName(), d.getAddress(), System.getProperty("line.separator")));
        }
        Logging.logDebug(String.format(Locale.US, "index=%d deviceList=%s", chosenDevice, sb.toString().trim()));
        // An index outside the list, including any index into an empty list, reports
        // BLUETOOTH_READER_NOT_FOUND and ends the attempt.
        if (chosenDevice < 0 || chosenDevice >= foundDevices.size()) {
            connecting = false;
            deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_READER_NOT_FOUND);
            return;
        }
        BluetoothDevice d = foundDevices.get(chosenDevice);
        // The filters are tried in this order, so a device that matches the B550 filter and
        // another filter goes to the B550 controller, and a named device goes to the B500
        // controller.
        if (DeviceFilter.isB550PrefixDevice(d)) {
            tryB550Reader(d);
        } else if (DeviceFilter.isNamedDevice(d) || DeviceFilter.isB500PrefixDevice(d)) {
            tryB500Reader(d);
        } else if (DeviceFilter.isBtMagPrefixDevice(d)) {
            tryBtMagReader(d);
        }
    }

    public static boolean hasBondedReaders() {
        return findBondedReaders(ReaderType.UNKNOWN).size() > 0;
    }

    public synchronized void connect() {
        Logging.logVerbose("connect");
        // An absent or disabled Bluetooth adapter is reported as a disconnect, not as an error,
        // and leaves connecting false.
        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Logging.logVerbose("connect: Cannot connect - Bluetooth is off.");
            notifyReaderDisconnected();
            return;
        }
        if (!connecting) {
            Logging.logVerbose("connect: no reader connecting");

            connectAttempts = 0;

            // ensure we clean up previous connections if/when necessary
            destroyReaders();

            // Set only after destroyReaders, because destroyReaders clears it.
            connecting = true;
            connectToReader(readerTypeOverride);
        } else {
            Logging.logVerbose("connect: Cannot connect - Reader is already connecting...");
        }
    }

    private void connectToReader(ReaderType readerType) {
        Logging.logVerbose("connectToReader(" + readerType.ordinal() + ")");

        chooseDevice(readerType);
    }

    public void beginSwipe() {
        Logging.logVerbose("beginSwipe");
        // isReaderReady(true) reports a disconnect when the current type has no controller.
        if (!isReaderReady(true)) return;

        switch (readerType) {
            case B500_READER:
                Logging.logVerbose("B500 is being used");
                b500Reader.startSwipe();
                break;
            case B550_READER:
                Logging.logVerbose("B550 is being used");
                b550Reader.startSwipe();
                break;
            case BTMAG_READER:
                Logging.logVerbose("BT Mag is being used");
                btMagReader.beginSwipe();
                break;
            case UNKNOWN:
                Logging.logVerbose("No reader has been set");
                notifyReaderDisconnected();
                break;
        }
    }

    public void stopSwipe() {
        Logging.logVerbose("stopSwipe");
        if (!isReaderReady(true)) return;

        switch (readerType) {
            case B500_READER:
                // The EMV controllers reset their transaction, while the magstripe reader leaves
                // swipe mode.
                b500Reader.resetTransaction();
                break;
            case B550_READER:
                b550Reader.resetTransaction();
                break;
            case BTMAG_READER:
                btMagReader.stopSwipe();
                break;

        }
    }

    public void stopReader() {
        Logging.logVerbose("stopReader");
        destroyReaders();
        if (deviceHandler != null) {
            deviceHandler.readerIsDisconnected();
        }
        // The handlers are cleared after the disconnect has been sent. After that, callbacks
        // guarded by a null check do nothing until setDeviceHandler is called again.
        deviceHandler = null;
        autoConfigHandler = null;
        Logging.logVerbose("device handler set to null");
    }

    public void destroy() {
        Logging.logVerbose("destroy");
        stopReader();
    }

    public void requestCapkList(CardFlightReaderRequestHandler listener) {
        Logging.logVerbose("getCapkList");
    }

    public void cancelTransaction() {
        // Prefers the B500 controller over the B550 one and does nothing when neither exists;
        // updateCapk follows the same order.
        if (b500Reader != null) {
            b500Reader.onReady();
        } else if (b550Reader != null) {
            b550Reader.onReady();
        }
    }

    private void destroyReaders() {
        Logging.logVerbose("destroyReaders");

        // Disconnects and drops each controller, so once a try method has run at most one
        // controller exists. It then reports type UNKNOWN to the state handler and clears
        // connecting.
        if (b500Reader != null) {
            b500Reader.disconnectReader();
            b500Reader = null;
        }

        if (b550Reader != null) {
            b550Reader.disconnectReader();
            b550Reader = null;
        }

        if (btMagReader != null) {
            btMagReader.disconnect();
            Logging.logDebug("1234 - case 1");
            btMagReader = null;
        }

        readerType = ReaderType.UNKNOWN;
        readerStateHandler.onReaderTypeSelected(ReaderType.UNKNOWN);

        readerType = ReaderType.UNKNOWN;
        connecting = false;
    }


    public void updateCapk(CardFlightReaderRequestHandler listener) {
        if (b500Reader != null) {
            b500Reader.onReaderRequest(listener);
        } else if (b550Reader != null) {
            b550Reader.onReaderRequest(listener);
        }
    }

    private void tryB500Reader(BluetoothDevice d) {
        Logging.logVerbose("tryB500Reader");
        // destroyReaders runs first and resets readerType, so the new type must be set after it.
        destroyReaders();
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            readerType = ReaderType.B500_READER;
            // The controller gets the device through its BluetoothScanListener side, so the cast
            // requires it to implement that interface.
            b500Reader = new CardFlightReaderController(appContext, this);
            ((BluetoothScanListener) b500Reader).onDeviceFound(d);
        } else {
            deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_NOT_ENABLED);
        }
    }

    private void tryB550Reader(BluetoothDevice d) {
        Logging.logVerbose("tryB550Reader");
        destroyReaders();
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            readerType = ReaderType.B550_READER;
            b550Reader = new ContactlessReaderController(appContext, this);
            ((BluetoothScanListener) b550Reader).onDeviceFound(d);
        } else {
            deviceHandler.readerIsConnected(false,CardFlightError.BLUETOOTH_NOT_ENABLED);
        }

    }

    private void tryBtMagReader(BluetoothDevice bluetoothDevice) {
        Logging.logVerbose("tryBTMagReader");
        destroyReaders();
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            readerType = ReaderType.BTMAG_READER;
            // This object becomes the magstripe reader's callback. A BluetoothMagHandler over the
            // current device handler becomes its listener, and it is set before connectDevice so
            // that connect failures can reach it. Because readerType is already BTMAG here, the
            // later onReaderConnected call skips setReader.
            btMagReader = new BTMagReader(appContext, this);
            btMagListener = new BluetoothMagHandler(deviceHandler);
            btMagReader.setListener(btMagListener);
            notifyReaderConnecting();
            btMagReader.connectDevice(bluetoothDevice);
        }
        else{
            deviceHandler.readerIsConnected(false,CardFlightError.BLUETOOTH_NOT_ENABLED);
        }
    }

    private void setReader(ReaderType readerTypeToSet) {
        Logging.logVerbose("setReader(" + readerTypeToSet.toString() + ")");
        // Called with the stored value while readerType is still UNKNOWN, so its readiness check
        // returns early without notifying.
        setNotifyOnChange(notifyOnChange);
        switch (readerTypeToSet) {
            case B500_READER:
            case B550_READER:
                // readerType is set before onReaderConnected, so the nested call skips setReader
                // and does not recurse.
                readerType = readerTypeToSet;
                readerStateHandler.onReaderTypeSelected(readerTypeToSet);
                onReaderConnected(readerTypeToSet);
                break;
            case BTMAG_READER:
                readerType = readerTypeToSet;
                readerStateHandler.onReaderTypeSelected(readerTypeToSet);
                onReaderConnected(readerTypeToSet);
                break;
            default:
                // Any other type tears down all controllers and reports UNKNOWN.
                Logging.logVerbose("setReader: no reader set...");
                destroyReaders();
                readerType = ReaderType.UNKNOWN;
                readerStateHandler.onReaderTypeSelected(ReaderType.UNKNOWN);
                readerType = ReaderType.UNKNOWN;
                break;
        }
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
        if (!isReaderReady(true)) return;

        switch (readerType) {
            case B500_READER:
                break;
            case B550_READER:
                break;
        }
    }

    public void notifyReaderConnecting() {
        if(deviceHandler != null) {
            deviceHandler.readerIsConnecting();
        }
    }

    public void onReaderConnected(ReaderType connectedReaderType) {
        Logging.logVerbose("reader connect detected type=" + connectedReaderType.toString());
        // When readerType is still UNKNOWN, setReader sets it and calls back into this method. On
        // that path, onReaderTypeSelected and onInitialized run both in the nested call and again
        // here.
        if (readerType == ReaderType.UNKNOWN) {
            setReader(connectedReaderType);
        }
        readerStateHandler.onReaderTypeSelected(connectedReaderType);
        connecting = false;
        readerStateHandler.onInitialized(true, null, deviceHandler);
    }

    public void notifyReaderDisconnected() {
        Logging.logVerbose("readerDisconnected");
        if(deviceHandler != null) {
            deviceHandler.readerIsDisconnected();
        }
        // Cleared even when no handler is set.
        connecting = false;
    }

    public void notifyCardSwiped(Card card) {
        Logging.logVerbose("swipeCompleted");
        deviceHandler.readerCardResponse(card, null);
    }

    public void notifySwipeDetected() {
        Logging.logVerbose("swipeDetected");
        deviceHandler.readerSwipeDetected();
    }

    public void notifyDeviceUnsupported() {
        Logging.logVerbose("deviceNotSupported");
        // Counts the attempt, ends connecting and reports DEVICE_NOT_SUPPORTED to the handler.
        connectAttempts++;
        CardFlightError error = CardFlightError.DEVICE_NOT_SUPPORTED;
        Logging.logVerbose(error.getMessage());
        connecting = false;
        deviceHandler.readerIsConnected(false, error);
    }

    public void notifySwipeError() {
        deviceHandler.readerCardResponse(null, CardFlightError.SWIPE_ERROR);
    }

    public void handleCode(int code) {
    }

    public void beginEmvTransaction(int amount, HashMap parsedTLVFields) {
        Logging.logVerbose("beginEMVTransaction(" + amount + ")");
        // Only the B500 and B550 controllers run EMV; any other type, BTMAG included, gets
        // EMV_READER_NOT_CONNECTED when a handler is set.
        switch (readerType) {
            case B500_READER:
                b500Reader.beginEmvTransaction(amount, parsedTLVFields);
                break;
            case B550_READER:
                b550Reader.beginEmvTransaction(amount, parsedTLVFields);
                break;
            default:
                if(deviceHandler != null){
                    deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
                }
                break;
        }
    }

    public void processEmvTransaction(boolean includeReceipt) {
        Logging.logVerbose("emvProcessTransaction(" + includeReceipt + ")");
        // PROCESSING is sent before the dispatch, so the handler sees it even when the
        // not-connected error follows.
        if(deviceHandler != null) {
            deviceHandler.emvMessage(CFEMVMessage.PROCESSING);
        }
        switch (readerType) {
            case B500_READER:
                b500Reader.processEmvTransaction(includeReceipt);
                break;
            case B550_READER:
                b550Reader.processEmvTransaction(includeReceipt);
                break;
            default:
                if (deviceHandler != null) {
                    deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed() {
        // This relay and the ones below forward to the handler only when one is set.
        if (deviceHandler != null) {
            deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_READER_CONNECTION_FAILED);
        }
    }

    @Override
    public void onEmvMessage(CFEMVMessage message) {
        if(deviceHandler != null) {
            deviceHandler.emvMessage(message);
        }
    }

    @Override
    public void onCardDipped() {
        if(deviceHandler != null) {
            deviceHandler.emvCardDipped();
        }
    }

    @Override
    public void onCardRemoved() {
        if(deviceHandler != null) {
            deviceHandler.emvCardRemoved();
        }
    }

    @Override
    public void onChargeComplete(Charge charge, Boolean isChipCard, CFEMVMessage status, CardFlightError error) {
        if(deviceHandler != null) {
            deviceHandler.emvTransactionResult(charge, isChipCard, status, error);
        }
    }

    @Override
    public void onError(CardFlightError error) {
        if(deviceHandler != null) {
            deviceHandler.emvErrorResponse(error);
        }
    }

    @Override
    public void onBatteryLow() {
        if(deviceHandler != null) {
            deviceHandler.readerBatteryLow();
        }
    }

    @Override
    public void onCardRead(Card card) {
        if(deviceHandler != null) {
            deviceHandler.readerCardResponse(card, null);
        }
    }

    @Override
    public void onCardDetails(String first_six, String last_four, String type) {
        if(deviceHandler != null) {
            // The card details are passed to the handler as a map under the keys first_6, last_4
            // and card_type.
            HashMap<String, Object> resp = new HashMap<>();
            resp.put("first_6", first_six);
            resp.put("last_4", last_four);
            resp.put("card_type", type);
            deviceHandler.emvCardResponse(resp);
        }
    }

    @Override
    public void onReaderDisconnected() {
        if(deviceHandler != null) {
            deviceHandler.readerIsDisconnected();
        }
    }

    @Override
    public void onReaderConnecting() {
        if(deviceHandler != null) {
            deviceHandler.readerIsConnecting();
        }
    }

    @Override
    public void onReaderType(ReaderType readerTypeToSet) {
        Logging.logDebug("mReaderType=" + readerTypeToSet.toString());
        // Sets readerType directly, without setReader, and reports the reader connected;
        // connecting is left unchanged.
        readerType = readerTypeToSet;
        readerStateHandler.onReaderTypeSelected(readerTypeToSet);
        if(deviceHandler != null) {
            deviceHandler.readerIsConnected(true, null);
        }
    }
}
