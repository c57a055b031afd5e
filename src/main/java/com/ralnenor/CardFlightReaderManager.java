/*
 * Manages card readers attached through a wired headset jack or an enabled Bluetooth adapter. It
 * probes three reader types one at a time until one confirms, then routes swipe and EMV requests
 * to whichever type was selected. A headset-plug receiver registered at construction calls
 * connect() on plug and tears readers down on unplug. Probing runs through the private try
 * methods, which destroy the previous reader, bump a per-type retry count and, for two types, post
 * a 100 ms check that either requests a KSN or falls into deviceTimeout, which picks the next
 * type. Reader classes report back through the public callbacks, which update the shared
 * connecting, readerAttempt and currentReader state and forward results to the host's device and
 * auto-config handlers.
 */
package com.ralnenor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.BroadReaderType;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.HashMap;
import java.util.Map;

public class CardFlightReaderManager
{

    //////////////////
    // Reader Types //
    //////////////////

    private ReaderType readerAttempt        = ReaderType.UNKNOWN;
    /**
     * Type chosen once a reader has confirmed its connection through readerConnected; UNKNOWN
     * until then and after every destroyAllReaders. The field above, readerAttempt, instead holds
     * the type most recently started by a try method, and deviceTimeout, autoConfigFailed and
     * deviceNotSupported read it to choose or filter the next step.
     */
    private ReaderType currentReader        = ReaderType.UNKNOWN;
    /**
     * Type probed first by connect(), and in deviceTimeout it selects which rotation order the
     * probe follows. UNKNOWN and A200_READER both start with the walker type. It must be non-null
     * because the constructor calls toString on it.
     */
    private ReaderType readerTypeOverride   = ReaderType.UNKNOWN;

    /**
     * Receives ACTION_HEADSET_PLUG broadcasts; registered once in commonInit and unregistered by
     * stopReader, and nothing in this class registers it again, so after stopReader plug events no
     * longer start a connection.
     */
    protected BroadcastReceiver headsetReceiver;

    public static String readerSerialNumber = "N/A";

    // References to readers
    private CardReaderManager walkerReader;
    /**
     * Each try method calls destroyAllReaders before building its reader, so at most one of the
     * three reader instances exists after any attempt starts.
     */
    private ShuttleReader shuttleReader;
    private RamblerReaderListener ramblerReader;

    /**
     * Built fresh, with the handlers current at that moment, on every tryWalker; setDeviceHandler
     * pushes a later device handler to it, while setAutoConfigHandler does not.
     */
    private ReaderEventForwarder walkerHandler;

    // Variables to report to host applications
    private CardFlightDeviceHandler deviceHandler;
    /**
     * Its presence also raises maxRetries from 2 to 5 per reader type.
     */
    private CardFlightAutoConfigHandler autoConfigHandler;
    /**
     * Called without null checks in destroyAllReaders, setReader and onReaderReady, so the
     * constructor argument must not be null.
     */
    private ReaderInitListener readerStatusListener;

    /**
     * Set false by readyToSwipe() after its first run with a rambler reader; nothing in this class
     * sets it back to true.
     */
    public boolean readyToSwipe = true;
    /**
     * Marks a probe in progress so connect() and the headset receiver do not start a second one.
     * Volatile so a write from one thread, such as a host calling connect(), is seen by the
     * main-looper callbacks that also read and clear it.
     */
    public volatile boolean connecting = false;
    /**
     * Attempts per reader type in the current probing run. Audio-jack types start at 0; a missing
     * key or null value makes the matching canRetry check false, while a try method treats it as 0
     * and stores 1. The unplug branch of the headset receiver clears the map.
     */
    private Map<ReaderType, Integer> retryCounts = new HashMap<>();
    /**
     * Kept so the setting can be applied to whichever reader is selected later, from
     * readerConnected.
     */
    private boolean swipeTimeoutEnabled = true;

    // Class Variables
    private Context appContext;

    /**
     * Built from the caller's context before commonInit swaps to the application context. Reset
     * after a reader is ready, after a matching not-supported report, and when auto configuration
     * finishes or fails.
     */
    private ProfileResource volumeController;
    /**
     * Assigned only in setAudioToMax, which the constructor reaches through commonInit and
     * registerListeners; connect() and canRetry dereference it, so they depend on that order.
     */
    private AudioManager audioManager;

    /**
     * Seeds retryCounts with 0 for every reader type whose broad type is AUDIOJACK, stores the
     * override, then registers the headset receiver and maximises the music volume through
     * commonInit. connect() is not called here.
     */
    public CardFlightReaderManager(Context context, CardFlightDeviceHandler handler, ReaderInitListener listener, ReaderType readerTypeOverride)
    {
        this.appContext             = context;
        this.deviceHandler          = handler;
        this.readerStatusListener   = listener;
        volumeController = new ProfileResource(appContext);
        for (ReaderType readerType : ReaderType.values())
        {
            if (readerType.getBroadReaderType() == BroadReaderType.AUDIOJACK) {
                retryCounts.put(readerType, 0);
            }
        }

        this.readerTypeOverride = readerTypeOverride;

        Logging.logDebug("mReaderTypeOverride set to " + this.readerTypeOverride.toString());

        commonInit(appContext);
    }

    /**
     * Replaces the stored context with its application context before the receiver is registered
     * on it and before any reader is built from it.
     */
    private void commonInit(Context context)
    {
        Logging.logDebug("commonInit");

        this.appContext         = context.getApplicationContext();
        this.headsetReceiver    = createHeadsetReceiver();

        // Register any listeners for the reader
        registerListeners();
    }

    /**
     * Shuttle and rambler readers report through this manager's callbacks, which read
     * deviceHandler at call time, so only the walker's forwarder needs the new handler pushed to
     * it.
     */
    public void setDeviceHandler(CardFlightDeviceHandler handler)
    {
        this.deviceHandler = handler;
        if (walkerHandler != null)
        {
            walkerHandler.setDeviceHandler(deviceHandler);
        }
    }

    public void setAutoConfigHandler(CardFlightAutoConfigHandler handler)
    {
        autoConfigHandler = handler;
    }

    /**
     * Returns true only when a known reader type is selected and its matching instance exists.
     * With UNKNOWN the timeout flag is forced off, so the method just returns false; with a known
     * type, a null instance and the flag true, it also calls readerDisconnected, which notifies
     * the handler and clears connecting. Callers in this class pass true.
     */
    public boolean isReaderInitialized(boolean readerConnectTimeoutEnabled)
    {
        Logging.logDebug("isReaderInitialized");

        boolean bReaderInitialized = false;

        switch (currentReader)
        {
            case UNKNOWN:
                readerConnectTimeoutEnabled = false;
                break;
            case SHUTTLE_READER:
                bReaderInitialized = (shuttleReader != null);
                break;
            case A100_READER:
                bReaderInitialized = (ramblerReader != null);
                break;
            case A200_READER:
                bReaderInitialized = (walkerReader != null);
                break;
        }

        if(!bReaderInitialized &&
                readerConnectTimeoutEnabled)
            readerDisconnected();

        return bReaderInitialized;
    }

    /**
     * Start task to verify which card reader is connected to the device
     */
    public synchronized void connect()
    {
        // Three outcomes: with neither a wired headset nor an enabled Bluetooth adapter, report a
        // disconnect; with a probe already running, only log; otherwise start a new probe with the
        // override type. Synchronized so two concurrent callers cannot both pass the connecting
        // check.
        Logging.logDebug("connect");
        // Check if there is something connected or currently trying to connect
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!audioManager.isWiredHeadsetOn() && (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()))
        {
            Logging.logDebug("connect: Cannot connect - No reader attached.");
            readerDisconnected();
        }
        else if (!connecting)
        {
            Logging.logDebug("connect: no reader connecting");
            // Clean up all connections
            destroyAllReaders();

            // Set after destroyAllReaders, which clears it; the try method reached below clears
            // and sets it again the same way.
            connecting = true;

            startReaderOfType(readerTypeOverride);
        }
        else
        {
            Logging.logDebug("connect: Cannot connect - Reader is already connecting...");
        }
    }

    /**
     * Limit on attempts per reader type within one run. With 2, a full rotation tries each of the
     * three types twice, six attempts, before deviceTimeout gives up.
     */
    private int maxRetries()
    {
        return autoConfigHandler != null ? 5 : 2;
    }

    /**
     * UNKNOWN and A200_READER both fall to the default branch and start the walker reader.
     */
    private void startReaderOfType(ReaderType type) {
        Logging.logDebug("reader type=" + type.toString());

        switch (type)
        {
            case SHUTTLE_READER:
                tryShuttle();
                break;
            case A100_READER:
                tryRambler();
                break;
            default:
                tryWalker();
                break;
        }
    }

    /**
     * Does nothing unless isReaderInitialized(true) finds the selected type's instance; when a
     * known type is selected but its instance is missing, that call has also reported a
     * disconnect. The rambler is stopped before it is told it is idle.
     */
    public void beginSwipe()
    {
        Logging.logVerbose("beginSwipe");
        if (!isReaderInitialized(true))
            return;
        switch (currentReader)
        {
            case UNKNOWN:
                Logging.logVerbose("No reader has been set");
                readerDisconnected();
                break;
            case SHUTTLE_READER:
                Logging.logVerbose("Shuttle is being used");
                shuttleReader.onSwipeCardRequested();
                break;
            case A100_READER:
                Logging.logVerbose("Rambler is being used");
                ramblerReader.stopIfActive();
                ramblerReader.onReaderIdle();
                break;
            case A200_READER:
                Logging.logVerbose("Walker is being used");
                walkerReader.checkReaderReady();
                break;
        }
    }

    /**
     * Same guard as beginSwipe; with UNKNOWN selected it returns early without reporting a
     * disconnect.
     */
    public void stopSwipe()
    {
        Logging.logDebug("stopSwipe");
        if (!isReaderInitialized(true))
            return;

        switch (currentReader)
        {
            case SHUTTLE_READER:
                shuttleReader.stopSwipe();
                break;
            case A100_READER:
                ramblerReader.stopIfActive();
                break;
            case A200_READER:
                walkerReader.stopSwipe();
                break;
        }
    }

    /**
     * Tears down in this order: receiver, readers (which tells the listener UNKNOWN), a final
     * disconnect report, then both handlers are dropped so device and auto-config callbacks
     * arriving later reach no host handler.
     */
    public void stopReader()
    {
        Logging.logDebug("stopReader");
        unregisterReceivers();
        destroyAllReaders();
        if(deviceHandler != null)
            deviceHandler.readerIsDisconnected();

        deviceHandler = null;
        autoConfigHandler = null;
    }

    /**
     * Same as stopReader; calling it after stopReader reaches unregisterReceiver a second time,
     * which lands in the catch blocks there.
     */
    public void destroy()
    {
        Logging.logDebug("destroy");
        stopReader();
    }

    /**
     * Served only by the walker reader; with no walker instance the handler is not called at all.
     */
    public void getCapkList(CardFlightReaderRequestHandler handler)
    {
        Logging.logDebug("getCapkList");
        if (walkerReader != null)
            walkerReader.getCapkList(handler);

    }

    /**
     * Like getCapkList, only a walker instance answers; otherwise the handler gets no call and
     * nothing is logged.
     */
    public void getReaderInfo(CardFlightReaderRequestHandler handler)
    {
        if (walkerReader != null)
            walkerReader.getDeviceInfo(handler);
    }

    ////////////////////////////////////
    // Reader Destruction and Cleanup //
    ////////////////////////////////////

    /**
     * Cleans up reader instances and resets the connection state
     */
    private void destroyAllReaders()
    {
        // Every reader instance is released and nulled, and both currentReader and readerAttempt
        // return to UNKNOWN, so hasReader() is false afterwards. The listener is told UNKNOWN on
        // every call, including each step of a probe.
        Logging.logDebug("destroying all readers");

        if (shuttleReader != null) {
            shuttleReader.release();
            shuttleReader = null;
        }

        if (ramblerReader != null) {
            ramblerReader.stopReader();
            ramblerReader = null;
        }


        if (walkerReader != null) {
            walkerReader.destroyReader();
            walkerReader = null;
        }

        currentReader = ReaderType.UNKNOWN;
        readerStatusListener.onReaderTypeSelected(ReaderType.UNKNOWN);
        readerAttempt = ReaderType.UNKNOWN;

        // Clearing this lets connect() start a new probe. A probe sets it again in connect() and
        // in each try method, and clears it when a reader is ready or disconnects.
        connecting = false;


    }

    //////////////////////////
    // Reader Initializer
    //////////////////////////

    public void deviceTimeout() {
        // Runs when an attempt did not confirm a reader; in this class it is called from the 100
        // ms checks and from deviceNotSupported. It starts the next attempt only while some type
        // still has retries left and no reader has been selected.
        Logging.logVerbose("deviceTimeout: readerTypeOverride=" + readerTypeOverride + " readerAttempt=" + readerAttempt);

        // canRetry needs a wired headset, so with only Bluetooth it is false and the timeout is
        // reported at once.
        if (canRetry()) {
            if (!hasReader()) {
                // The override picks one of three rotations, keyed by the type just tried. UNKNOWN
                // or A200: walker, rambler, shuttle, walker. A100: rambler, walker, shuttle,
                // rambler. SHUTTLE: shuttle, walker, rambler, shuttle. For example, with override
                // UNKNOWN, readerAttempt A200_READER leads to tryRambler. Each step goes through a
                // try method, which stops with deviceNotSupported once that type's count passes
                // maxRetries.
                switch (readerTypeOverride)
                {
                    case UNKNOWN:
                    case A200_READER:
                        switch (readerAttempt)
                        {
                            case UNKNOWN:
                                tryWalker();
                                break;
                            case A100_READER:
                                tryShuttle();
                                break;
                            case SHUTTLE_READER:
                                tryWalker();
                                break;
                            case A200_READER:
                                tryRambler();
                                break;
                        }
                        break;
                    case A100_READER:
                        switch (readerAttempt)
                        {
                            case UNKNOWN:
                                tryRambler();
                                break;
                            case A100_READER:
                                tryWalker();
                                break;
                            case SHUTTLE_READER:
                                tryRambler();
                                break;
                            case A200_READER:
                                tryShuttle();
                                break;
                        }
                        break;
                    case SHUTTLE_READER:
                        switch (readerAttempt)
                        {
                            case UNKNOWN:
                                tryShuttle();
                                break;
                            case A100_READER:
                                tryShuttle();
                                break;
                            case SHUTTLE_READER:
                                tryWalker();
                                break;
                            case A200_READER:
                                tryRambler();
                                break;
                        }
                        break;
                }

            }
        } else {
                // Reports DEVICE_TIMEOUT as a card response with no card, and clears connecting so
                // a later connect() can start again. Example with maxRetries 2: once every type
                // has count 2, canRetry is false and this branch runs.
                if (!canRetry())
                {
                    CardFlightError timeout = CardFlightError.DEVICE_TIMEOUT;
                    Logging.logVerbose(timeout.getMessage());
                    if(deviceHandler != null)
                        deviceHandler.readerCardResponse(null, timeout);
                    connecting = false;
                }
        }
    }

    /**
     * True when a wired headset is present and at least one reader type has a stored count below
     * maxRetries. Types missing from retryCounts, as after the unplug branch clears it, do not
     * count as retryable until a try method records them again.
     */
    public boolean canRetry()
    {
        return audioManager.isWiredHeadsetOn() && (canRetryWalker() || canRetryRambler() || canRetryShuttle());
    }

    /**
     * A missing key or null value gives -1, which fails the range check; a stored count qualifies
     * only when 0 <= count < maxRetries. The two methods below apply the same rule to the other
     * types.
     */
    private boolean canRetryWalker() {
        int recentCount = -1;
        if (retryCounts.keySet().contains(ReaderType.A200_READER))
        {
            Integer temp = retryCounts.get(ReaderType.A200_READER);
            if (temp != null)
                recentCount = temp;
        }

        Logging.logDebug("canRetryWalker: count=" + recentCount);
        return recentCount >= 0 && recentCount < maxRetries();
    }

    private boolean canRetryRambler() {
        int recentCount = -1;
        if (retryCounts.keySet().contains(ReaderType.A100_READER))
        {
            Integer temp = retryCounts.get(ReaderType.A100_READER);
            if (temp != null)
                recentCount = temp;
        }

        Logging.logDebug("canRetryRambler: count=" + recentCount);
        return recentCount >= 0 && recentCount < maxRetries();
    }

    private boolean canRetryShuttle() {
        int recentCount = -1;
        if (retryCounts.keySet().contains(ReaderType.SHUTTLE_READER))
        {
            Integer temp = retryCounts.get(ReaderType.SHUTTLE_READER);
            if (temp != null)
                recentCount = temp;
        }

        Logging.logDebug("canRetryShuttle: count=" + recentCount);
        return recentCount >= 0 && recentCount < maxRetries();
    }

    public boolean hasReader()
    {
        return currentReader != ReaderType.UNKNOWN;
    }

    /**
     * Starts one walker attempt: counts it, builds a fresh event forwarder and reader, and after
     * 100 ms on the main looper checks whether the reader connected.
     */
    private void tryWalker()
    {
        Logging.logVerbose("trying walker");
        // Each attempt starts from a clean slate, so only one reader instance exists at a time.
        // This also resets readerAttempt to UNKNOWN and clears connecting, which is why both are
        // set again below.
        destroyAllReaders();
        connecting = true;

        int tryCount = 0;
        if (retryCounts.keySet().contains(ReaderType.A200_READER) && retryCounts.get(ReaderType.A200_READER) != null)
            tryCount = retryCounts.get(ReaderType.A200_READER);

        // Incremented before the check, so with maxRetries 2 the third call gives 3 > 2 and goes
        // to deviceNotSupported instead of building a reader. readerAttempt is set in that branch
        // because destroyAllReaders just reset it and deviceNotSupported ignores reports whose
        // type differs from readerAttempt.
        tryCount++;
        if ( tryCount > maxRetries() )
        {
            Logging.logVerbose("exceeded max number of tries!");
            readerAttempt = ReaderType.A200_READER;
            deviceNotSupported(ReaderType.A200_READER);
            return;
        }

        retryCounts.put(ReaderType.A200_READER, tryCount);
        readerAttempt = ReaderType.A200_READER;
        walkerHandler = new ReaderEventForwarder(this, deviceHandler, autoConfigHandler);
        walkerReader = new CardReaderManager(appContext, walkerHandler);
        walkerReader.initializeReader();

        // A connected walker is asked for its KSN; otherwise, including when a later
        // destroyAllReaders has nulled it, the probe moves on through deviceTimeout. The check
        // reads the field, so it sees whatever walker exists at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            public void run()
            {
                if (walkerReader != null && walkerReader.isReaderConnected())
                {
                    Logging.logDebug("tryWalkerReader: checking walker...");
                    walkerReader.requestKsn();
                }
                else
                {
                    Logging.logDebug("tryWalkerReader: walker not connected...");
                    deviceTimeout();
                }
            }
        }, 100);

    }

    /**
     * Same steps as tryWalker for the rambler type: count, cap, construct with this manager as its
     * listener, start, then a 100 ms check that requests a KSN when active or falls to
     * deviceTimeout.
     */
    private void tryRambler() {
        Logging.logVerbose("trying rambler");
        destroyAllReaders();
        connecting = true;

        int tryCount = 0;
        if (retryCounts.keySet().contains(ReaderType.A100_READER) && retryCounts.get(ReaderType.A100_READER) != null)
            tryCount = retryCounts.get(ReaderType.A100_READER);

        tryCount++;
        if ( tryCount > maxRetries() )
        {
            Logging.logVerbose("exceeded max number of tries!");
            readerAttempt = ReaderType.A100_READER;
            deviceNotSupported(ReaderType.A100_READER);
            return;
        }

        retryCounts.put(ReaderType.A100_READER, tryCount);
        readerAttempt = ReaderType.A100_READER;

        ramblerReader = new RamblerReaderListener(appContext, this);
        ramblerReader.startReader();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            public void run()
            {
                if (ramblerReader != null && ramblerReader.isReaderActive())
                {
                    Logging.logDebug("tryRamblerReader: checking rambler...");
                    ramblerReader.requestKsn();
                }
                else
                {
                    Logging.logDebug("tryRamblerReader: rambler not connected...");
                    deviceTimeout();
                }
            }
        }, 100);

    }

    /**
     * Same counting and cap as the other try methods, but it posts no follow-up check; after
     * startReader, the next step depends on the shuttle reader calling back into this manager.
     */
    private void tryShuttle() {
        Logging.logVerbose("trying shuttle");
        destroyAllReaders();
        connecting = true;

        int tryCount = 0;

        if (retryCounts.keySet().contains(ReaderType.SHUTTLE_READER) && retryCounts.get(ReaderType.SHUTTLE_READER) != null)
            tryCount = retryCounts.get(ReaderType.SHUTTLE_READER);

        tryCount++;
        if (tryCount > maxRetries()) {
            Logging.logVerbose("exceeded max number of tries!");
            readerAttempt = ReaderType.SHUTTLE_READER;
            deviceNotSupported(ReaderType.SHUTTLE_READER);
            return;
        }

        retryCounts.put(ReaderType.SHUTTLE_READER, tryCount);
        readerAttempt = ReaderType.SHUTTLE_READER;

        shuttleReader = new ShuttleReader(appContext, this);
        shuttleReader.startReader();
    }

    /**
     * Called only from readerConnected, while currentReader is still UNKNOWN. Any type other than
     * the three reader types tears everything down; a reader type is recorded, announced to the
     * listener and finished by onReaderReady.
     */
    private void setReader(ReaderType readerType)
    {
        Logging.logDebug("setReader(" + readerType.toString() + ")");

        // Runs against the reader selected before this call; readerConnected applies the setting
        // again once the new type is set.
        setSwipeTimeoutEnabled(swipeTimeoutEnabled);

        switch (readerType) {
            default:
                Logging.logDebug("setReader: no reader set...");
                destroyAllReaders();
                currentReader = ReaderType.UNKNOWN;
                readerStatusListener.onReaderTypeSelected(ReaderType.UNKNOWN);
                // Since we can't set a reader type, don't let the app proceed
                readerAttempt = ReaderType.UNKNOWN;
                break;
            case SHUTTLE_READER:
            case A100_READER:
            case A200_READER:
                currentReader = readerType;
                readerStatusListener.onReaderTypeSelected(readerType);
                onReaderReady();
                break;
        }

    }

    /**
     * Stores the flag on every call, then forwards it only when a known type is selected and its
     * instance exists. The guard passes true, so a selected type without an instance also triggers
     * a disconnect report. The shuttle reader takes the value as an override setting.
     */
    public void setSwipeTimeoutEnabled(boolean enableTimeOut)
    {
        // Call setSwipeTimeoutEnabled for the selected reader
        swipeTimeoutEnabled = enableTimeOut;
        if (isReaderInitialized(true)) {
            switch (currentReader) {
                case UNKNOWN:
                    break;
                case SHUTTLE_READER:
                    shuttleReader.setSwipeTimeoutOverride(enableTimeOut);
                    break;
                case A100_READER:
                    ramblerReader.setSwipeTimeoutEnabled(enableTimeOut);
                    break;
                case A200_READER:
                    walkerReader.setSwipeTimeoutEnabled(enableTimeOut);
                    break;
            }
        }
    }

    ///////////////////////////
    // Audio/Video Listeners //
    ///////////////////////////

    private void registerListeners()
    {
        Logging.logDebug("registerListeners");
        // Registers on the application context set in commonInit; unregisterReceivers uses the
        // same context.
        this.appContext.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        setAudioToMax();
    }

    /**
     * Sets the music stream volume of the device to its maximum
     */
    private void setAudioToMax() {
        // Looks up AudioManager on each call and sets the music stream to its maximum with no
        // flags, so no volume UI is shown. Runs at construction and on each headset plug.
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        Logging.logDebug("SetAudioToMax: mode = " + audioManager.getMode() + ", mute = " + audioManager.isMicrophoneMute() + ", music active = " + audioManager.isMusicActive());
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * An IllegalArgumentException from a receiver that is not registered is swallowed silently, so
     * repeated stopReader or destroy calls do not throw.
     */
    private void unregisterReceivers() {
        try {
            this.appContext.unregisterReceiver(headsetReceiver);
            Logging.logDebug("unregisterReceivers");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException ex) {
        }
    }

    private BroadcastReceiver createHeadsetReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the plug state from the broadcast's state extra; a missing extra defaults
                // to 0 and is handled as an unplug.
                boolean isConnected = (intent.getIntExtra("state", 0) == 1);

                if (isConnected)
                {
                    Logging.logVerbose("getBroadcastReceiver: onAuxiliaryConnected");
                    // Set Device Volume to Max
                    setAudioToMax();
                    notifyReaderConnecting();

                    // Skipped while a probe runs, so a repeated plug broadcast does not restart
                    // it; connect() checks the same flag again under its lock.
                    if (!connecting) {
                        connect();
                    }

                }
                else
                {
                    Logging.logVerbose("getBroadcastReceiver: onAuxiliaryDisconnected");

                    // Only report a disconnect and clean up when a reader is active
                    if (ramblerReader != null || shuttleReader != null || walkerReader != null) {
                        // Reports the disconnect before destroying, and only when some reader
                        // instance exists, so an unplug with nothing active sends no callback.
                        // Clearing retryCounts afterwards gives the next plug a fresh set of
                        // attempts; until a try method records a type again, canRetry treats it as
                        // exhausted.
                        readerDisconnected();
                        // Destroy active readers
                        destroyAllReaders();
                    }
                    // reset the retryCount map
                    if( retryCounts != null)
                        retryCounts.clear();
                }
            }
        };
    }

    /////////////////////////////////////
    // Reader Feeback (Public Methods) //
    /////////////////////////////////////

    /**
     * @param accountNumberIndex The index of the application to be processed further
     */
    public void emvSelectApplication(int accountNumberIndex) {
        // Only a selected walker reader handles application selection; any other type, or none,
        // gets EMV_READER_NOT_CONNECTED.
        if (currentReader == ReaderType.A200_READER) {
            walkerReader.selectApplication(accountNumberIndex);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    /**
     * Always set regardless of current reader, notifies handler that a headset has been plugged
     */
    public void notifyReaderConnecting()
    {
        // Called from the headset receiver on plug, before connect().
        if (deviceHandler != null)
            deviceHandler.readerIsConnecting();
    }


    /**
     * Reset the volume and report that the reader is ready
     */
    private void onReaderReady() {

        volumeController.reset();
        // Clearing connecting ends the probe; the init listener then gets success together with
        // the current device handler.
        connecting = false;

        readerStatusListener.onInitialized(true, null, deviceHandler);

    }


    ////////////////////////////////////
    // Reader Status Callback Methods //
    ////////////////////////////////////


    public void readerConnected(ReaderType reader)
    {
        // The host is notified of attachment on each report, even when a reader is already
        // selected.
        Logging.logVerbose("readerConnected(" + reader.toString() + ")");

        if (deviceHandler != null)
            deviceHandler.readerIsAttached();

        connecting = false;
        // Only the first reader to report a connection is selected. Later reports while
        // currentReader is set only refresh the swipe timeout setting.
        if (currentReader == ReaderType.UNKNOWN)
            setReader(reader);

        // This re-applies the stored swipe timeout setting now that currentReader is set. The call
        // at the top of setReader runs while currentReader is still UNKNOWN and so does nothing.
        setSwipeTimeoutEnabled(swipeTimeoutEnabled);
    }

    /**
     * Only notifies and clears connecting; reader instances and currentReader are left as they
     * are, so hasReader() can still be true.
     */
    public void readerDisconnected() {
        Logging.logVerbose("readerDisconnected");
        if (deviceHandler != null)
            deviceHandler.readerIsDisconnected();

        connecting = false;
    }

    public void readyToSwipe()
    {
        Logging.logVerbose("readyToSwipe");
        // Runs once while the rambler instance exists: the public flag is cleared first, then the
        // swipe is restarted through stopSwipe and beginSwipe, which for the rambler stop any
        // active operation and signal idle.
        if (ramblerReader != null && readyToSwipe)
        {
            readyToSwipe = false;

            stopSwipe();
            beginSwipe();
        }
    }

    /**
     * Forwards the card with a null error; swipeFailed and swipeTimeout below send a null card
     * with their error instead.
     */
    public void swipeCompleted(Card card) {
        Logging.logVerbose("swipeCompleted");

        if (deviceHandler != null)
            deviceHandler.readerCardResponse(card, null);
    }

    public void swipeFailed()
    {
        Logging.logVerbose("swipeFailed");
        CardFlightError err = CardFlightError.SWIPE_ERROR;
        Logging.logDebug(err.getMessage());
        if(deviceHandler != null)
            deviceHandler.readerCardResponse(null, err);
    }

    public void swipeTimeout()
    {
        Logging.logVerbose("swipeTimeout");
        CardFlightError err = CardFlightError.SWIPE_TIMEOUT;
        Logging.logDebug(err.getMessage());
        if(deviceHandler != null)
            deviceHandler.readerCardResponse(null, err);
    }

    public void deviceNotSupported(final ReaderType readerType)
    {
        // Frame 0 is this method and frame 1 its caller; the caller is captured now because the
        // posted runnable runs from the main looper with a different stack.
        StackTraceElement[] ste = new Exception().getStackTrace();
        final StackTraceElement caller = ste[1];
        Logging.logVerbose("deviceNotSupported called by " + caller.getClassName() + "." + caller.getMethodName());
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Logging.logVerbose("deviceNotSupported called by " + caller.getClassName() + "." + caller.getMethodName());

                // Drops stale reports: readerAttempt changes with each try method, so a
                // not-supported report from a reader the probe has already moved past is ignored.
                // For example, a rambler report arriving after tryShuttle set readerAttempt to
                // SHUTTLE_READER is skipped.
                if (readerType == readerAttempt) {
                    CardFlightError err = CardFlightError.DEVICE_NOT_SUPPORTED;
                    Logging.logDebug(err.getMessage());
                    volumeController.reset();
                    connecting = false;

                    // Retries go back through deviceTimeout; once no type can retry, the host gets
                    // readerIsConnected(false, DEVICE_NOT_SUPPORTED).
                    if (canRetry()) {
                        deviceTimeout();
                    } else {
                        if (deviceHandler != null)
                            deviceHandler.readerIsConnected(false, err);
                    }

                } else {
                    Logging.logVerbose("deviceNotSupported: skipping for readerType=" + readerType);
                }
            }
        });
    }


    ////////////////////////////////
    // Auto Configuration Methods //
    ////////////////////////////////


    public void autoConfigUpdate(int totalPercentage)
    {
        Logging.logDebug("autoConfigUpdate(" + totalPercentage + ")");

        // Without an auto-config handler the progress value is only logged.
        if (autoConfigHandler != null)
            autoConfigHandler.autoConfigProgressUpdate(totalPercentage);
    }

    public void autoConfigFinished()
    {
        Logging.logDebug("autoConfigFinished");

        if(autoConfigHandler != null)
            autoConfigHandler.autoConfigFinished();

        volumeController.reset();
    }

    public void autoConfigFailed() {
        Logging.logDebug("autoConfigFailed");

        // Ignored once a reader is selected. Otherwise advances to the next type in the walker,
        // rambler, shuttle rotation regardless of the override; for example A200_READER becomes
        // A100_READER and tryRambler runs. The try method enforces the per-type cap.
        if (!hasReader()) {

            if (autoConfigHandler != null)
                autoConfigHandler.autoConfigFailed();

            volumeController.reset();
            // Move on to the next reader type
            switch (readerAttempt)
            {
                case UNKNOWN:
                    readerAttempt = ReaderType.A200_READER;
                    break;
                case SHUTTLE_READER:
                    readerAttempt = ReaderType.A200_READER;
                    break;
                case A100_READER:
                    readerAttempt = ReaderType.SHUTTLE_READER;
                    break;
                case A200_READER:
                    readerAttempt = ReaderType.A100_READER;
                    break;
            }
            // The try method reached here calls destroyAllReaders, which resets readerAttempt,
            // then sets it again to this same type.
            startReaderOfType(readerAttempt);
        }
    }



    /////////////////////////
    // EMV Reader Feedback //
    /////////////////////////

    public void beginEmvTransaction(int amount, HashMap miscData)
    {
        Logging.logVerbose("beginEMVTransaction(" + amount + ")");

        // Unlike the two EMV methods below, this also requires the walker instance to exist.
        if (currentReader == ReaderType.A200_READER && walkerReader != null) {
           walkerReader.startTransaction(amount, miscData);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void emvTransactionAmount(double transactionAmount)
    {
        Logging.logVerbose("emvTransactionAmount("+transactionAmount+")");

        if (currentReader == ReaderType.A200_READER) {
            walkerReader.setTransactionAmount(transactionAmount);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void emvProcessTransaction(boolean proceed) {
        Logging.logVerbose("emvProcessTransaction(" + proceed + ")");

        // PROCESSING is sent before the reader check, so without a selected walker the host sees
        // PROCESSING followed by EMV_READER_NOT_CONNECTED.
        if (deviceHandler != null)
            deviceHandler.emvMessage(CFEMVMessage.PROCESSING);

        if (currentReader == ReaderType.A200_READER) {
            walkerReader.confirmPendingCharge(proceed);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

}
