/*
 * Drives Reader through bonded Bluetooth readers under Robolectric and records every call the
 * app's handler receives. Each test bonds shadow devices, sets a preferred reader type and the
 * handler, then feeds card and reader events through ReaderSdk. It then checks the order and
 * arguments of the handler calls. The events list is shared by the proxy handler and waitFor,
 * which marks each matched entry "(seen)" so that a later wait for the same call finds the next
 * one. Swipe charges go through the inherited helpers charged and summary.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralnenor.ConnectionManager;
import com.ralnenor.EntryMode;
import com.ralnenor.ReaderSdk;
import com.ralnenor.ServerTestBase;
import com.ralnenor.interfaces.CardFlightDeviceHandler;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The Bluetooth reader jobs as an app runs them through Reader, against the B500/B550 stand-in
 * reader and the stand-in payment server.
 */
public class BluetoothReaderJobsTest extends ServerTestBase {
    /**
     * Addresses bonded as the B500 and B550 readers; connectsTheBondedB500ByItsAddress relies on
     * the B500 address alone to pick the type.
     */
    private static final String B500 = "20:15:08:AA:BB:01", B550 = "5C:F3:70:AA:BB:02";
    /**
     * Each handler call in arrival order, as the method name followed by Arrays.toString of its
     * arguments, e.g. readerIsConnected[true, null].
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Arguments of the latest call of each method name; a later call of the same name overwrites
     * them, so read them right after the matching waitFor.
     */
    private final Map<String, Object[]> args = new HashMap<>();
    /**
     * Handler that only records calls and returns null from each, so the reader's callbacks are
     * observed without any app behaviour.
     */
    private final CardFlightDeviceHandler app = (CardFlightDeviceHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {CardFlightDeviceHandler.class}, (p, m, a) -> {
                // A call with no arguments gets a null array and is recorded by bare name, such as
                // readerIsConnecting.
                events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                args.put(m.getName(), a);
                return null;
            });
    private Reader reader;

    @Before
    public void setUp() {
        // Runs before Reader.getDefault so each test starts from ReaderSdk's reset state.
        ReaderSdk.reset();
        // Without this permission Reader reports NO_MICROPHONE_PERMISSION instead of working (see
        // ReaderTest).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        reader = Reader.getDefault(ctx);
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so reader state does not reach the next
        // test.
        Reader.tearDown();
    }

    /**
     * Takes address and name pairs, e.g. bond(B500, "Bold 1234") bonds one device; an odd-length
     * list throws ArrayIndexOutOfBoundsException on the last address.
     */
    private void bond(String... addressesAndNames) {
        HashSet<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(addressesAndNames[i]);
            shadowOf(d).setName(addressesAndNames[i + 1]);
            devices.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Replaces the whole bonded set, so a second call drops the devices bonded by the first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** Waits for the app's next call of that name (and those arguments, if given). */
    private int waitFor(String call) throws InterruptedException {
        // Up to 300 rounds; each sleeps 10 ms of real time and advances the main looper 100 ms, so
        // a wait gives up after about 3 s real time and 30 s of looper time.
        for (int i = 0; i < 300; i++) {
            for (int j = 0; j < events.size(); j++) {
                // Prefix match, so "emvMessage[" plus a message matches whatever arguments follow;
                // the first unseen match wins, and entries already prefixed "(seen) " never match
                // again.
                if (events.get(j).startsWith(call)) {
                    events.set(j, "(seen) " + events.get(j));
                    // The index returned lets tests compare the positions of calls to check their
                    // order.
                    return j;
                }
            }
            Thread.sleep(10);
            // Runs main-looper work posted by the reader, including delayed tasks due within the
            // next 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // fail throws AssertionError; the return only satisfies the int return type.
        fail(call + " never came; the app got " + events);
        return -1;
    }

    /**
     * Connecting starts when the handler is set; this waits for a success with no error, then
     * checks that the reader names itself after the requested type.
     */
    private void connect(ReaderType type, String address, String name) throws InterruptedException {
        bond(address, name);
        reader.setPreferredReader(type).setDeviceHandler(app);
        waitFor("readerIsConnected[true, null]");
        assertEquals(type.toString(), reader.getReaderName());
    }

    @Test
    public void connectsTheBondedB500ByItsAddress() throws InterruptedException {
        // A name the filter does not know: the address makes it a B500
        connect(ReaderType.B500_READER, B500, "Reader 01");
        // Both lookups depend on waitFor having rewritten the connected entry with its "(seen) "
        // prefix.
        assertTrue(events.indexOf("readerIsConnecting") < events.indexOf("(seen) readerIsConnected[true, null]"));
    }

    @Test
    public void aRefusedConnectionFails() throws InterruptedException {
        // Set before the handler, because setting the handler starts the connection attempt.
        ReaderSdk.failConnections(true);
        bond(B500, "Bold 1234");
        reader.setPreferredReader(ReaderType.B500_READER).setDeviceHandler(app);
        // Matched as a prefix, since the error's string form follows the code.
        waitFor("readerIsConnected[false, " + CardFlightError.BLUETOOTH_READER_CONNECTION_FAILED);
    }

    @Test
    public void twoBondedReadersAreOfferedAndABadChoiceIsNotFound() throws InterruptedException {
        // Two bonded devices with reader-style names, so Reader cannot pick one and asks the app
        // to choose.
        bond(B500, "Bold 1234", "20:14:07:AA:BB:03", "Bold 5678");
        reader.setPreferredReader(ReaderType.B500_READER).setDeviceHandler(app);
        waitFor("selectBluetoothDevice");
        // The first argument of selectBluetoothDevice is the list of offered devices.
        assertEquals(2, ((List<?>) args.get("selectBluetoothDevice")[0]).size());
        // 2 is past the end of a two-entry list, so nothing is found; 1, used below, is in range.
        reader.selectBluetoothDevice(2);
        waitFor("readerIsConnected[false, " + CardFlightError.BLUETOOTH_READER_NOT_FOUND);
        // Not left connecting: the next attempt asks again, and a good choice connects
        reader.startAutoConfigProcess();
        waitFor("selectBluetoothDevice");
        reader.selectBluetoothDevice(1);
        waitFor("readerIsConnected[true, null]");
    }

    /** Swipes a card on the connected reader and charges the Card it gives; the Charge or the error. */
    private String swipeAndCharge(String pan, String serviceCode, int amount) throws InterruptedException {
        reader.beginSwipe();
        // Expiry is given as YYMM: "3012" comes back as month 12, year 30 in the check below.
        ReaderSdk.presentCard(pan, "3012", serviceCode, "DOE/JANE", EntryMode.SWIPED);
        waitFor("readerCardResponse");
        Card card = (Card) args.get("readerCardResponse")[0];
        // The second argument is the error, which must be null for a good read.
        assertEquals(null, args.get("readerCardResponse")[1]);
        // Builds e.g. "476173 0010 12/30" for pan 4761739001010010 and compares it with the first
        // 6, last 4 and expiry read off the Card.
        assertEquals(pan.substring(0, 6) + " " + pan.substring(pan.length() - 4) + " 12/30", card.getFirst6()
                + " " + card.getLast4() + " " + card.getExpirationMonth() + "/" + card.getExpirationYear());
        return charged(card, amount);
    }

    @Test
    public void swipesOnAB500AndAB550AreCharged() throws InterruptedException {
        String[][] pans = {{"4761739001010010", "6011000990139424"}, {"5454545454545454", "371449635398431"}};
        for (int r = 0; r < 2; r++) {
            connect(r == 0 ? ReaderType.B500_READER : ReaderType.B550_READER, r == 0 ? B500 : B550, "Bold 1234");
            for (int i = 0; i < 2; i++) {
                // The second card is a chip card, swiped while only a swipe is awaited
                int dollars = 11 * (2 * r + i + 1);
                // The charge result is expected as the dollars with ".00" and the last 4, e.g.
                // "11.00 0010" for the first swipe.
                assertEquals(dollars + ".00 " + pans[r][i].substring(pans[r][i].length() - 4),
                        swipeAndCharge(pans[r][i], i == 0 ? "101" : "201", dollars * 100));
            }
        }
        // A damaged stripe: the masked track reads, the server finds no number in the tracks
        assertTrue(swipeAndCharge("54545454:4545454", "101", 100).contains("(1500)"));
    }

    /** Dips a card on a B500 and runs the charge; returns the index of the result. */
    private int dip(String pan, String expiry) throws InterruptedException {
        // Each dip connects its own B500 before starting.
        connect(ReaderType.B500_READER, B500, "Bold 1234");
        // 1234 cents, read back as 12.34 by both dip tests.
        reader.beginEMVTransaction(1234, null);
        ReaderSdk.presentCard(pan, expiry, "201", "DOE/JANE", EntryMode.DIPPED);
        waitFor("emvCardDipped");
        waitFor("emvCardResponse");
        // Pulls the first_6 value out of the response's string form; if the pattern is absent,
        // replaceAll leaves the whole string and the check fails.
        assertEquals(pan.substring(0, 6), args.get("emvCardResponse")[0].toString().replaceAll(".*first_6=(\\d+).*", "$1"));
        reader.emvProcessTransaction(true);
        int prompt = waitFor("emvMessage[" + CFEMVMessage.REMOVE_CARD);
        // No result may arrive while the card is still in the reader.
        assertFalse(events.toString().contains("emvTransactionResult"));
        ReaderSdk.removeCard();
        int removed = waitFor("emvCardRemoved");
        int result = waitFor("emvTransactionResult");
        // Required order: remove prompt, then removal, then result.
        assertTrue(prompt < removed && removed < result);
        return result;
    }

    @Test
    public void dipOnAB500IsChargedAndApprovedAfterRemoval() throws Exception {
        dip("4111111111111111", "3012");
        Object[] result = args.get("emvTransactionResult");
        // The third argument is the final message; the first is the Charge.
        assertEquals(CFEMVMessage.APPROVED, result[2]);
        assertEquals("12.34 USD true", summary((Charge) result[0]));
    }

    @Test
    public void anExpiredChipCardIsDeclined() throws InterruptedException {
        // Expiry 1912 is past, so the card is declined, yet the result still carries a Charge of
        // 12.34.
        dip("4111111111111111", "1912");
        assertEquals(CFEMVMessage.DECLINED, args.get("emvTransactionResult")[2]);
        assertEquals("12.34", ((Charge) args.get("emvTransactionResult")[0]).getAmount().toString());
    }

    @Test
    public void tapOnAB550GivesTheResultWithNoRemoval() throws Exception {
        connect(ReaderType.B550_READER, B550, "Bold 1234");
        // 500 cents, seen later as "5.00 USD".
        reader.beginEMVTransaction(500, null);
        waitFor("emvMessage[" + CFEMVMessage.TAP_DIP_OR_SWIPE);
        // A chip card swiped while a tap is awaited is sent to the chip reader
        ReaderSdk.presentCard("5413330089020011", "3012", "201", "DOE/JANE", EntryMode.SWIPED);
        waitFor("emvMessage[" + CFEMVMessage.USE_CHIP_READER);
        // The same card tapped this time, which the reader accepts.
        ReaderSdk.presentCard("5413330089020011", "3012", "201", "DOE/JANE", EntryMode.TAPPED);
        waitFor("emvCardResponse");
        reader.emvProcessTransaction(true);
        waitFor("emvTransactionResult");
        assertEquals(CFEMVMessage.APPROVED, args.get("emvTransactionResult")[2]);
        assertEquals("5.00 USD true", summary((Charge) args.get("emvTransactionResult")[0]));
        // A tap needs no removal and is never reported as a swipe.
        assertFalse(events.toString().contains("emvCardRemoved") || events.toString().contains("readerCardResponse"));
    }

    @Test
    public void clearingTheTransactionDisconnects() throws InterruptedException {
        connect(ReaderType.B500_READER, B500, "Bold 1234");
        reader.clearTransactionResultAndDisconnect();
        waitFor("readerIsDisconnected");
    }

    @Test
    public void stoppingTheReaderDisconnects() throws InterruptedException {
        connect(ReaderType.B500_READER, B500, "Bold 1234");
        reader.stopReader();
        waitFor("readerIsDisconnected");
    }

    @Test
    public void aLowBatteryIsReported() throws InterruptedException {
        connect(ReaderType.B500_READER, B500, "Bold 1234");
        assertFalse(events.toString().contains("readerBatteryLow"));
        // The check above shows that a fresh connection does not report low battery; level 15 must
        // trigger it.
        ReaderSdk.setBatteryLevel(15);
        waitFor("readerBatteryLow");
    }

    @Test
    public void aSwipeThatCrossesTheStopIsIgnored() throws InterruptedException {
        connect(ReaderType.B500_READER, B500, "Bold 1234");
        reader.beginSwipe();
        ReaderSdk.presentCard("4761739001010010", "3012", "101", "DOE/JANE", EntryMode.SWIPED);
        // The stop comes before idle runs any pending main-looper work, and no readerCardResponse
        // may follow it.
        reader.stopSwipe();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString().contains("readerCardResponse"));
    }

    @Test
    public void aTapThatCannotStartIsReported() throws InterruptedException {
        connect(ReaderType.B550_READER, B550, "Bold 1234");
        // The link drops as the transaction starts
        ConnectionManager.getInstance().getConnection().disconnect();
        reader.beginEMVTransaction(500, null);
        waitFor("emvErrorResponse[" + CardFlightError.READER_ERROR);
    }
}
