/*
 * Drives an A200Reader, sim, through models/Reader as an app would, with this class as the device,
 * auto-config and request handler. Every callback appends one string to events. Each test follows
 * the same pattern: it triggers an action, makes sim act on the card, then calls expect, which
 * scans forward from the cursor seen while pumping the main looper. plugIn must run before any
 * reader call, because it installs sim and sets the handlers before the headset broadcast, so the
 * connect events are caught. tearDown undoes both Reader's setup and sim's install.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.Reader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The A200 jobs, through models/Reader as an app drives it, against the stand-in reader at the
 * phone's audio and the stand-in payment server.
 */
public class A200ReaderTest extends ServerTestBase
        implements CardFlightDeviceHandler, CardFlightAutoConfigHandler, CardFlightReaderRequestHandler {
    /**
     * The last four digits, 0010, and the first six, 476173, are what the swipe and dip assertions
     * expect.
     */
    private static final String VISA = "4761739001010010";
    /**
     * Synchronized, so appends from callbacks and the test thread's reads can interleave without
     * corrupting the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index of the first event expect has not yet examined. Events before it, matched or passed
     * over, are never looked at again.
     */
    private int seen;
    /**
     * Built with 3000. autoConfigFindsTheReadersCarrier swaps in one built with 11025 before
     * plugIn, so the instance created here is then never installed.
     */
    private A200Reader sim = new A200Reader(3000);
    private Reader reader;
    /**
     * Set by readerCardResponse and overwritten by each later swipe, so a test that charges an
     * earlier card keeps its own reference to it.
     */
    private Card card;
    private Charge charge;
    /**
     * Thread that delivered the last emvErrorResponse, checked by capkListWithAnEmptySlot.
     */
    private Thread errorThread;

    @Before
    public void setUp() {
        ControllerState.reset();
        // RECORD_AUDIO is granted and a wired headset reported before any test plugs the reader
        // in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
    }

    @After
    public void tearDown() {
        // Reader.tearDown runs after every test. sim.uninstall runs even when the test never
        // called plugIn.
        Reader.tearDown();
        sim.uninstall();
    }

    /** The app sets its handlers, then the reader is plugged in. */
    private void plugIn(boolean autoConfig) {
        sim.install();
        reader = Reader.getDefault(ctx);
        // Only autoConfigFindsTheReadersCarrier asks for this. The other tests connect without an
        // auto-config handler.
        if (autoConfig) {
            reader.setAutoConfigHandler(this);
        }
        reader.setDeviceHandler(this);
        // state 1 with a microphone reports a headset plugged in. fifteenDigitSwipeThenUnplug
        // sends state 0 to unplug it.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    private void connect() throws InterruptedException {
        plugIn(false);
        expect("readerIsConnected true null");
    }

    /** Runs the main looper in step with the clock until the event comes; earlier ones are passed over. */
    private String expect(String prefix) throws InterruptedException {
        // Up to 1500 rounds of run(10), about 15 s of both real time and looper time, before the
        // test fails.
        for (int i = 0; i < 1500; i++) {
            // Events that do not match are consumed here too, so expected events must arrive in
            // the order the test asks for them. For example, expect("autoConfigFinished") skips
            // past "autoConfigProgressUpdate 0".
            while (seen < events.size()) {
                String event = events.get(seen++);
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            run(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no " + prefix + " in " + events);
        return null;
    }

    /** Runs the main looper in step with the clock for that long. */
    private void run(int millis) throws InterruptedException {
        // millis is taken in whole 10 ms steps: run(3000) is 300 steps, and anything under 10 runs
        // none.
        for (int i = 0; i < millis / 10; i++) {
            // The sleep gives the reader's other threads real time, while idleFor advances the
            // main looper's clock by the same 10 ms.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void connects() throws Exception {
        connect();
        // contains searches every event, including those expect already passed over, so the attach
        // may come anywhere before the connect.
        assertTrue(events.contains("readerIsAttached"));
        assertEquals(4, reader.getReaderType());
    }

    /** Requests to connect while the reader is being probed leave that probe to finish. */
    @Test
    public void connectWhileConnecting() throws Exception {
        plugIn(false);
        // Two more requests arrive while the plug-in probe is still running. The first
        // readerIsConnected after that must still be a success with no error.
        reader.startAutoConfigProcess();
        reader.startAutoConfigProcess();
        assertEquals("readerIsConnected true null", expect("readerIsConnected"));
        assertEquals(4, reader.getReaderType());
    }

    @Test
    public void autoConfigFindsTheReadersCarrier() throws Exception {
        // Replaced before plugIn, because plugIn installs whatever sim holds.
        sim = new A200Reader(11025);
        plugIn(true);
        // These three prefixes must come in this order, because expect never looks back.
        expect("autoConfigProgressUpdate 0");
        expect("autoConfigFinished");
        expect("readerIsConnected true null");
    }

    @Test
    public void swipesGiveCardsThatAreCharged() throws Exception {
        connect();
        reader.beginSwipe();
        sim.swipe(VISA, "301231", "101");
        expect("readerCardResponse 0010 null");
        // Kept because the next swipe's readerCardResponse replaces card.
        Card visa = card;
        assertEquals("476173", visa.getFirst6());
        reader.beginSwipe();
        sim.swipe("5454545454545454", "290630", "101");
        expect("readerCardResponse 5454 null");
        // charged comes from ServerTestBase. Here both cards are charged only after both were
        // swiped.
        assertEquals("12.50 0010", charged(visa, 1250));
        assertEquals("7.00 5454", charged(card, 700));
        // A swipe that reads track 2 alone still gives a card that is charged
        sim.track1 = false;
        reader.beginSwipe();
        sim.swipe(VISA, "301231", "101");
        expect("readerCardResponse 0010 null");
        assertEquals("3.00 0010", charged(card, 300));
    }

    @Test
    public void badSwipeAndChipCardSwipe() throws Exception {
        connect();
        reader.beginSwipe();
        // A swipe with no PAN, expiry or service code.
        sim.swipe(null, null, null);
        expect("readerCardResponse null Swipe error (1404)");
        reader.beginEMVTransaction(1500, null);
        // Same card as the good swipes except for the service code, 201 instead of 101, and this
        // time within an EMV transaction.
        sim.swipe(VISA, "301231", "201");
        expect("emvMessage USE_CHIP_READER");
    }

    @Test
    public void dipIsApproved() throws Exception {
        connect();
        // The amount is 0 and given through amount(1500). The test then waits for
        // emvAmountRequested and answers with 15.00.
        reader.beginEMVTransaction(0, amount(1500));
        sim.insert(VISA, "301231");
        expect("emvCardDipped");
        expect("emvAmountRequested");
        reader.emvTransactionAmount(15.00);
        assertEquals("emvRequestApplicationSelection [VISA CREDIT, VISA DEBIT]", expect("emvRequestApplicationSelection"));
        // The index is zero-based: 1 picks VISA DEBIT from the two applications listed.
        // cancelledDipIsTerminated shows that 2 is out of range.
        Reader.selectApplication(1);
        // The card response is the HashMap's toString, so the first six digits appear as a
        // key=value pair.
        assertTrue(expect("emvCardResponse").contains("first_6=476173"));
        reader.emvProcessTransaction(true);
        expect("emvMessage REMOVE_CARD");
        sim.remove();
        expect("emvTransactionResult true APPROVED null");
        assertEquals("15.00 USD true", summary(charge));
        // A second dip on the same reader, its card vaulted: removal is asked for only once the
        // charge is confirmed, which the server holds back for a while
        sim.apps = new String[]{"VISA CREDIT"};
        reader.beginEMVTransaction(1500, null, true);
        sim.insert(VISA, "301231");
        expect("emvCardResponse");
        reader.emvProcessTransaction(true);
        expect("emvTransactionVaultID vault_");
        // While the test holds server's lock through 3 s of looper time, no REMOVE_CARD may appear
        // among the events not yet consumed. It is expected only once the lock is released.
        synchronized (server) {
            run(3000);
            assertFalse(events.subList(seen, events.size()).toString().contains("REMOVE_CARD"));
        }
        expect("emvMessage REMOVE_CARD");
        sim.remove();
        expect("emvTransactionResult true APPROVED null");
    }

    /** With no device handler set, the reader's dip events are dropped. */
    @Test
    public void dipEventsWithNoDeviceHandler() {
        // No handlers at all. The test passes as long as none of the calls below throws.
        ReaderEventForwarder forwarder = new ReaderEventForwarder(null, null, null);
        forwarder.showRequireDip();
        forwarder.showCardInserted();
        forwarder.onVaultToken("vault_1");
        forwarder.showTransactionResult(CFEMVMessage.APPROVED, null, false, null);
    }

    @Test
    public void dipIsDeclined() throws Exception {
        // Set before connect, so the dip goes straight to the card response with no application
        // selection.
        sim.apps = new String[]{"VISA CREDIT"};
        connect();
        reader.beginEMVTransaction(1500, null);
        // Differs from the approved dip only in the expiry passed to sim.
        sim.insert(VISA, "200131");
        expect("emvCardResponse");
        reader.emvProcessTransaction(true);
        expect("emvMessage REMOVE_CARD");
        sim.remove();
        // A prefix match: whatever error text follows is not checked.
        expect("emvTransactionResult false DECLINED");
    }

    @Test
    public void cardPulledEarly() throws Exception {
        sim.apps = new String[]{"VISA CREDIT"};
        connect();
        reader.beginEMVTransaction(1500, null);
        sim.insert(VISA, "301231");
        expect("emvCardResponse");
        // The card is pulled before emvProcessTransaction, unlike the approved and declined dips.
        sim.remove();
        expect("emvTransactionResult false ICC_CARD_REMOVED Card removed");
    }

    /** A bad application index, then the app's cancel: each ends as terminated once the card is out. */
    @Test
    public void cancelledDipIsTerminated() throws Exception {
        connect();
        reader.beginEMVTransaction(1500, null);
        sim.insert(VISA, "301231");
        expect("emvRequestApplicationSelection");
        Reader.selectApplication(2);
        expect("emvMessage REMOVE_CARD");
        sim.remove();
        expect("emvTransactionResult false TERMINATED");
        reader.beginEMVTransaction(1500, null);
        sim.insert(VISA, "301231");
        expect("emvRequestApplicationSelection");
        Reader.selectApplication(0);
        expect("emvCardResponse");
        // false is the app's cancel. Like the bad index above, it is expected to end as TERMINATED
        // once the card is removed.
        reader.emvProcessTransaction(false);
        expect("emvMessage REMOVE_CARD");
        sim.remove();
        expect("emvTransactionResult false TERMINATED");
    }

    /** The reader pads a 15-digit PAN with F; unplugging ends with the disconnect alone. */
    @Test
    public void fifteenDigitSwipeThenUnplug() throws Exception {
        connect();
        reader.beginSwipe();
        sim.swipe("371449635398431", "270231", "101");
        // The last four digits of the 15-digit PAN are 8431.
        expect("readerCardResponse 8431 null");
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 1));
        expect("readerIsDisconnected");
    }

    @Test
    public void capkListAndReaderInfo() throws Exception {
        connect();
        reader.getCapkList(this);
        // "onRequestResult " is 16 characters, so substring(16) leaves only the JSON the request
        // returned.
        JSONObject first = new JSONObject(expect("onRequestResult").substring(16));
        JSONObject second = new JSONObject(expect("onRequestResult").substring(16));
        // Each CAPK entry comes as its own onRequestResult, so two are read in turn.
        assertEquals("01 A000000003 92", first.getString("location") + " " + first.getString("RID") + " " + first.getString("index"));
        assertEquals("02", second.getString("location"));
        reader.getReaderInfo(this);
        assertEquals("070B63", new JSONObject(expect("onRequestResult").substring(16)).getString("firmwareVersion"));
    }

    /** A CAPK slot with no location is refused, on the app's main thread. */
    @Test
    public void capkListWithAnEmptySlot() throws Exception {
        // Empties the first field of the first CAPK slot in sim before connecting.
        sim.capks[0][0] = "";
        connect();
        reader.getCapkList(this);
        expect("emvErrorResponse");
        // The error must reach the handler on the main looper's thread, not on a reader thread.
        assertEquals(Looper.getMainLooper().getThread(), errorThread);
    }

    @Test
    public void batteryLowAndStop() throws Exception {
        // Set before plugIn, so the low-battery report comes during connect.
        sim.batteryLow = true;
        plugIn(false);
        expect("readerBatteryLow");
        reader.stopReader();
        expect("readerIsDisconnected");
    }

    /**
     * Every handler callback below funnels through this method into events.
     */
    private void add(String event) {
        events.add(event);
    }

    @Override public void readerIsConnected(boolean alreadyConnected, CardFlightError error) { add("readerIsConnected " + alreadyConnected + " " + error); }
    @Override public void readerIsConnecting() { add("readerIsConnecting"); }
    @Override public void readerIsDisconnected() { add("readerIsDisconnected"); }
    @Override public void readerIsUpdating() { add("readerIsUpdating"); }
    @Override public void readerBatteryLow() { add("readerBatteryLow"); }
    @Override public void readerIsAttached() { add("readerIsAttached"); }
    @Override public void readerCardResponse(Card c, CardFlightError error) {
        card = c;
        // Logs the last four digits or null, then the error's toString.
        add("readerCardResponse " + (c == null ? null : c.getLast4()) + " " + error);
    }
    @Override public void readerSwipeDidCancel() { add("readerSwipeDidCancel"); }
    @Override public void readerSwipeDetected() { add("readerSwipeDetected"); }
    @Override public void emvTransactionVaultID(String vault) { add("emvTransactionVaultID " + vault); }
    @Override public void emvTransactionResult(Charge charge, boolean complete, CFEMVMessage message, CardFlightError error) {
        this.charge = charge;
        // Logs whether a charge came back, the message name and the error text or null. Only a
        // prefix of this is matched in the tests.
        add("emvTransactionResult " + (charge != null) + " " + message.name() + " " + (error == null ? null : error.getMessage()));
    }
    @Override public void emvCardRemoved() { add("emvCardRemoved"); }
    @Override public void emvCardDipped() { add("emvCardDipped"); }
    @Override public void emvAmountRequested() { add("emvAmountRequested"); }
    @Override public void emvErrorResponse(CardFlightError error) {
        // Recorded before the event is added, so it is already set when expect returns the event.
        errorThread = Thread.currentThread();
        add("emvErrorResponse " + error);
    }
    /**
     * Null-safe, unlike emvTransactionResult, which calls name() on the message.
     */
    @Override public void emvMessage(CFEMVMessage message) { add("emvMessage " + (message == null ? null : message.name())); }
    @Override public void emvCardResponse(HashMap<String, Object> message) { add("emvCardResponse " + message); }
    @Override public void emvRequestApplicationSelection(ArrayList<String> applications) { add("emvRequestApplicationSelection " + applications); }
    @Override public void selectBluetoothDevice(ArrayList<BluetoothDevice> devices) { add("selectBluetoothDevice"); }
    @Override public void readerNotDetected() { add("readerNotDetected"); }
    @Override public void autoConfigFinished() { add("autoConfigFinished"); }
    @Override public void autoConfigFailed() { add("autoConfigFailed"); }
    @Override public void autoConfigProgressUpdate(int progress) { add("autoConfigProgressUpdate " + progress); }
    /**
     * The JSON follows a single space, which capkListAndReaderInfo strips with substring(16).
     */
    @Override public void onRequestResult(String json) { add("onRequestResult " + json); }
}
