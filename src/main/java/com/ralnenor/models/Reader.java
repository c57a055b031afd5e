/*
 * Reader is a front for one active card reader at a time, held in the static fields
 * audioJackReader or bluetoothReader, and each call is forwarded to whichever is non-null, with
 * the audio-jack one checked first. The device and auto-config handlers are stored here and either
 * passed to the current reader or used to build a new one. The setup methods check microphone
 * permission first and do nothing more if it is denied. Readers report back through
 * onReaderTypeSelected, which records readerType, and onInitialized, which relays connection
 * results. getDefault lazily builds a shared instance and tearDown stops and drops it.
 */
package com.ralnenor.models;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ralnenor.BluetoothReader;
import com.ralnenor.CardFlightReaderManager;
import com.ralnenor.ProfileResource;
import com.ralnenor.ReaderInitListener;
import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.util.Constants;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class Reader implements ReaderInitListener {

    /**
     * Volatile, so the double-checked locking in getDefault never hands another thread a partly
     * built instance.
     */
    private static volatile Reader _reader = null;

    /**
     * These are static, so they are shared by every Reader object, including ones made with the
     * public constructor, and each constructor call replaces appContext.
     */
    private static Context appContext;
    private static CardFlightReaderManager audioJackReader;
    private static BluetoothReader bluetoothReader;
    private CardFlightDeviceHandler deviceHandler;
    private CardFlightAutoConfigHandler autoConfigHandler;
    private ReaderType preferredReaderType;
    private ReaderType readerType;

    public Reader(Context context) {
        deviceHandler = null;
        autoConfigHandler = null;
        preferredReaderType = ReaderType.UNKNOWN;
        readerType = ReaderType.UNKNOWN;

        appContext = context;
    }

    /**
     * The context only matters on the first call, or the first after tearDown; later calls return
     * the existing instance and ignore the argument.
     */
    public static Reader getDefault(Context context) {
        if (_reader == null) {
            synchronized (Reader.class) {
                if (_reader == null) {
                    _reader = new Reader(context);
                    Logging.logDebug("new reader created");
                }
            }
        }

        return _reader;
    }

    public Reader setDeviceHandler(CardFlightDeviceHandler handler) {
        Logging.logDebug("setDeviceHandler");

        deviceHandler = handler;
        // The handler is kept even when permission is denied, so a reader created later still
        // receives it.
        if (checkMicrophonePermission()) {
            if (audioJackReader != null) {
                audioJackReader.setDeviceHandler(deviceHandler);
            } else if (bluetoothReader != null) {
                bluetoothReader.setDeviceHandler(deviceHandler);
            } else {
                // With no reader yet, setting the device handler is what starts one: an audio-jack
                // manager with type UNKNOWN, which can later report the real type through
                // onReaderTypeSelected.
                audioJackReader = new CardFlightReaderManager(appContext, deviceHandler, this, ReaderType.UNKNOWN);
            }

        }

        return this;
    }

    public Reader setAutoConfigHandler(CardFlightAutoConfigHandler handler) {
       autoConfigHandler =  handler;
        if (checkMicrophonePermission()) {
            if (audioJackReader != null) {
                audioJackReader.setAutoConfigHandler(autoConfigHandler);
            } else if (bluetoothReader != null) {
                bluetoothReader.setAutoConfigHandler(autoConfigHandler);
            } else {
                // deviceHandler is still null here if this is called before setDeviceHandler.
                audioJackReader = new CardFlightReaderManager(appContext, deviceHandler, this, ReaderType.UNKNOWN);
                audioJackReader.setAutoConfigHandler(autoConfigHandler);
            }
        }

        return this;
    }

    /**
     * When shouldRestart is false, only the preference is stored and the current reader is left
     * alone. The type must not be null, because it is dereferenced straight away.
     */
    public Reader setPreferredReader(ReaderType type, boolean shouldRestart) {
        Logging.logDebug("type=" + type.toString() + "shouldRestart=" + shouldRestart);

        preferredReaderType = type;
        if (shouldRestart && checkMicrophonePermission()) {
            // Both old readers are destroyed and cleared before building the new one, so
            // afterwards only the new reader is non-null.
            if (bluetoothReader != null) {
                bluetoothReader.destroy();
                bluetoothReader = null;
            }
            if (audioJackReader != null) {
                audioJackReader.destroy();
                audioJackReader = null;
            }

            // Example: B550_READER has broad type BLUETOOTH and builds a BluetoothReader, while
            // SHUTTLE_READER or UNKNOWN takes the audio-jack branch. Only that branch is given the
            // auto-config handler.
            switch (preferredReaderType.getBroadReaderType()) {
                case BLUETOOTH:
                    bluetoothReader = new BluetoothReader(appContext, deviceHandler, this, type);
                    break;
                case AUDIOJACK:
                default:
                    audioJackReader = new CardFlightReaderManager(appContext, deviceHandler, this, type);
                    audioJackReader.setAutoConfigHandler(autoConfigHandler);
                    break;
            }
        }
        return this;
    }

    public Reader setPreferredReader(ReaderType type) {
        return setPreferredReader(type, true);
    }

    /**
     * With isBluetooth true, an audio-jack reader is swapped for a Bluetooth one and an existing
     * Bluetooth reader is reconnected. With false, a Bluetooth reader is swapped for an audio-jack
     * one. When no reader exists, nothing is created.
     */
    public Reader setIsBluetoothReader(boolean isBluetooth) {
        Logging.logDebug("setIsBluetoothReader - " + isBluetooth);
        if (checkMicrophonePermission()) {
            if (isBluetooth && audioJackReader != null) {
                audioJackReader.destroy();
                audioJackReader = null;
                bluetoothReader = new BluetoothReader(appContext, deviceHandler, this, ReaderType.UNKNOWN);
            } else if (!isBluetooth && bluetoothReader != null) {
                bluetoothReader.destroy();
                bluetoothReader = null;
                audioJackReader = new CardFlightReaderManager(appContext, deviceHandler, this, ReaderType.UNKNOWN);
            } else if (isBluetooth && bluetoothReader != null) {
                bluetoothReader.connect();
            }
        }

        return this;
    }

    /**
     * Static, so it acts on the shared instance: the reader is stopped and the instance dropped,
     * and the next getDefault builds a fresh one.
     */
    public static void tearDown() {
        Logging.logDebug("tearDown");

        if (_reader != null) {
            _reader.stopReader();
            _reader = null;
        }
    }

    /**
     * The same index goes to the Bluetooth reader through handleCode.
     */
    public static void selectApplication(int index) {
        if (audioJackReader != null) {
            audioJackReader.emvSelectApplication(index);
        } else if (bluetoothReader != null) {
            bluetoothReader.handleCode(index);
        }
    }

    public boolean hasPairedDevice()
    {
        return BluetoothReader.hasBondedReaders();
    }

    /**
     * True while a Bluetooth reader object exists, whether or not it is connected.
     */
    public boolean isTryingBluetooth()
    {
        return bluetoothReader != null;
    }

    public static ArrayList<BluetoothDevice> getBluetoothDevices(ReaderType readerType)
    {
        return BluetoothReader.findBondedReaders(readerType);
    }

    public Reader swipeHasTimeout(boolean hasTimeout) {
        Logging.logDebug("swipeHasTimeout - " + hasTimeout);

        if (audioJackReader != null) {
            audioJackReader.setSwipeTimeoutEnabled(hasTimeout);
        } else if (bluetoothReader != null) {
            // For Bluetooth the flag is passed to setNotifyOnChange.
            bluetoothReader.setNotifyOnChange(hasTimeout);
        }

        return this;
    }

    public void beginSwipe() {
        Logging.logVerbose("beginSwipe");
        // Passing true lets the active reader notify the user itself; this also returns early when
        // no reader exists, because the check then gives false.
        if (!checkReaderInitialized(true)) {
            Logging.logVerbose("beginSwipe: reader not initialized");
            return;
        }

        if (audioJackReader != null) {
            audioJackReader.beginSwipe();
        } else if (bluetoothReader != null) {
            bluetoothReader.beginSwipe();
        } else {
            Logging.logVerbose("beginSwipe: no active reader");
        }
    }

    /**
     * Gives false when neither reader exists; otherwise it is the active reader's own readiness
     * check.
     */
    private boolean checkReaderInitialized(boolean notifyUser) {
        Logging.logDebug("isReaderInitialized");
        boolean isInitialized = false;
        if (audioJackReader != null) {
            isInitialized = audioJackReader.isReaderInitialized(notifyUser);
        } else if (bluetoothReader != null) {
            isInitialized = bluetoothReader.isReaderReady(notifyUser);
        } else {
            Logging.logDebug("isReaderInitialized: no active reader");
        }

        return isInitialized;
    }

    /**
     * Auto configuration is started by calling connect on the active reader.
     */
    public void startAutoConfigProcess() {
        Logging.logDebug("startAutoConfigProcess");
        if (audioJackReader != null) {
            audioJackReader.connect();
        } else if (bluetoothReader != null) {
            bluetoothReader.connect();
        }
    }

    /**
     * Static and independent of any reader; profiles are fetched with the given context.
     */
    public static void loadReaderProfiles(Context delegate_context) {
        ProfileResource prof = new ProfileResource(delegate_context);
        prof.fetchProfiles();
    }

    /**
     * For a Bluetooth reader the handler is passed to updateCapk.
     */
    public void getReaderInfo(CardFlightReaderRequestHandler handler) {
        if (audioJackReader != null) {
            audioJackReader.getReaderInfo(handler);
        } else if (bluetoothReader != null) {
            bluetoothReader.updateCapk(handler);
        }
    }

    /**
     * readerType stays UNKNOWN until a reader calls onReaderTypeSelected.
     */
    public String getReaderName() {
        return readerType.toString();
    }

    public int getReaderType() {
        // This is the ordinal, so the value can be passed back to ReaderType.fromInteger;
        // A100_READER gives 3.
        return readerType.ordinal();
    }

    @Override
    public void onReaderTypeSelected(ReaderType readerType) {
        Logging.logDebug("readerType=" + readerType.toString());
        this.readerType = readerType;
    }

    public void stopReader() {
        Logging.logDebug("stopReader");
        if (audioJackReader != null) {
            audioJackReader.stopReader();
            audioJackReader = null;
        } else if (bluetoothReader != null) {
            bluetoothReader.stopReader();
            bluetoothReader = null;
        }
    }

    public void stopSwipe() {
        Logging.logVerbose("stopSwipe");
        if (audioJackReader != null) {
            audioJackReader.stopSwipe();
        } else if (bluetoothReader != null) {
            bluetoothReader.stopSwipe();
        }
    }

    public void destroy() {
        Logging.logVerbose("destroy");
        if (audioJackReader != null) {
            audioJackReader.destroy();
        } else if (bluetoothReader != null) {
            bluetoothReader.destroy();
        }
    }

    public void getCapkList(CardFlightReaderRequestHandler handler) {
        Logging.logVerbose("getCapkList");
        if (audioJackReader != null) {
            audioJackReader.getCapkList(handler);
        } else if (bluetoothReader != null) {
            bluetoothReader.requestCapkList(handler);
        }
    }

    /**
     * Example: amount 500 with null params sends a new map holding amount 500; a map that already
     * has an amount keeps its own value.
     */
    public void beginEMVTransaction(int amount, HashMap params) {
        Logging.logVerbose("Reader: beginEMVTransaction(" + amount + ", hashmap)");

        params = addAmountToParams(amount, params);
        if (audioJackReader != null) {
            audioJackReader.beginEmvTransaction(amount, params);
        } else if (bluetoothReader != null) {
            bluetoothReader.beginEmvTransaction(amount, params);
        }
    }

    /**
     * The flag goes into the same map, and the two-argument overload runs addAmountToParams again,
     * which finds the amount already present.
     */
    public void beginEMVTransaction(int amount, HashMap params, boolean vaultCard) {
        Logging.logVerbose("Reader: beginEMVTransaction(" + amount + ", hashmap, " + vaultCard + ")");
        params = addAmountToParams(amount, params);
        params.put("vault_card", vaultCard);
        beginEMVTransaction(amount, params);
    }

    /**
     * Only a Bluetooth reader is cancelled; with an audio-jack reader this does nothing.
     */
    public void clearTransactionResultAndDisconnect() {
        if (bluetoothReader != null) {
            bluetoothReader.cancelTransaction();
        }
    }

    /**
     * The caller's map is changed in place and returned, or a new map is built when it is null.
     */
    private HashMap addAmountToParams(int amount, HashMap params) {
        if (params == null) {
            params = new HashMap();
        }
        if (!params.containsKey(Constants.REQUEST_KEY_AMOUNT)) {
            params.put(Constants.REQUEST_KEY_AMOUNT, amount);
        }
        return params;
    }

    /**
     * Only the audio-jack reader takes a separate amount.
     */
    public void emvTransactionAmount(double amount) {
        Logging.logVerbose("emvTransactionAmount(" + amount + ")");
        if (audioJackReader != null) {
            audioJackReader.emvTransactionAmount(amount);
        }
    }

    public void emvProcessTransaction(boolean process) {
        Logging.logVerbose("emvProcessTransaction(" + process + ")");
        if (audioJackReader != null) {
            audioJackReader.emvProcessTransaction(process);
        } else if (bluetoothReader != null) {
            bluetoothReader.processEmvTransaction(process);
        }
    }

    /**
     * Does nothing unless a Bluetooth reader exists.
     */
    public void selectBluetoothDevice(int index) {
        if (bluetoothReader != null) {
            bluetoothReader.selectDevice(index);
        }
    }

    /**
     * Any non-null handler is told whether the reader is connected, with the error if not.
     */
    @Override
    public void onInitialized(boolean success, CardFlightError error, CardFlightDeviceHandler handler) {
        if (handler != null) {
            handler.readerIsConnected(success, error);
        }
    }

    /**
     * Every setup method, including those that switch to Bluetooth, depends on RECORD_AUDIO being
     * granted. On denial the device handler, if set, is sent NO_MICROPHONE_PERMISSION, and false
     * is returned.
     */
    private boolean checkMicrophonePermission() {
        boolean hasPermission = true;
        boolean denied = (appContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED);
        Logging.logDebug("needs microphone permission: " + denied);
        if (denied) {
            hasPermission = false;
            if (deviceHandler != null) {
                deviceHandler.emvMessage(CFEMVMessage.NO_MICROPHONE_PERMISSION);
            }
        }
        return hasPermission;
    }
}
