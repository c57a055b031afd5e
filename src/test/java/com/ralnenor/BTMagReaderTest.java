/*
 * Runs the BT mag reader through Reader, paired through a Robolectric-shadowed BluetoothDevice
 * (BTMagReaderDevice) that is extracted so the test can swipe, drop the link and inspect the
 * socket. @Before pairs the device, makes it the preferred reader and waits until it is connected,
 * so every test starts connected. The handler proxy records each call as its method name followed
 * by its arguments. The helpers call, await and settleFor look those records up while pumping the
 * main looper, where the callbacks are delivered.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.sim.BTMagReaderDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The BT mag jobs as an app runs them through Reader, against the reader stand-in at the
 * phone's Bluetooth socket.
 */
@Config(shadows = BTMagReaderDevice.class)
public class BTMagReaderTest extends ServerTestBase {
    /**
     * Each entry is {method name, args...}, so index 1 is a callback's first argument.
     */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    private final CardFlightDeviceHandler handler = (CardFlightDeviceHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CardFlightDeviceHandler.class},
            (proxy, method, args) -> {
                List<Object> call = new ArrayList<>();
                call.add(method.getName());
                // args is null for callbacks with no parameters, and then only the name is stored.
                if (args != null) Collections.addAll(call, args);
                calls.add(call.toArray());
                return null;
            });
    private Reader reader;
    private BTMagReaderDevice device;

    @Before
    public void connect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice d = adapter.getRemoteDevice("00:1C:97:12:34:56");
        // The shadow of the device is what the test drives: naming it, swiping and dropping its
        // link.
        device = Shadow.extract(d);
        device.setName("MagReader 0456");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(d));
        reader = Reader.getDefault(RuntimeEnvironment.getApplication());
        // The handler is set last, and the wait that follows makes sure each test begins after
        // readerIsConnected.
        reader.setPreferredReader(ReaderType.BTMAG_READER).setDeviceHandler(handler);
        await(() -> call("readerIsConnected") != null);
    }

    @After
    public void tearDown() {
        Reader.tearDown();
    }

    @Test
    public void connectsToTheBondedReader() {
        assertEquals("readerIsConnecting", calls.get(0)[0]);
        // Index 1 is alreadyConnected and index 2 is the error.
        assertEquals(true, call("readerIsConnected")[1]);
        assertNull(call("readerIsConnected")[2]);
        assertEquals("BT Mag", reader.getReaderName());
        assertTrue(device.isOpen());
    }

    @Test
    public void swipesGiveCardsThatAreCharged() throws Exception {
        Object[] r = swipe("4111111111111111", "DOE/JANE", "2712", "readerCardResponse");
        Card card = (Card) r[1];
        assertNull(r[2]);
        assertEquals("411111", card.getFirst6());
        assertEquals("1111", card.getLast4());
        // yymm "2712" gives month 12 and year 27.
        assertEquals(12, card.getExpirationMonth());
        assertEquals(27, card.getExpirationYear());
        assertEquals("DOE/JANE", card.getName());
        // Swiping again clears calls, but card already holds the first card for the charge below.
        Card discover = (Card) swipe("6011000990139424", "DOE/JOHN", "2803", "readerCardResponse")[1];
        assertEquals("12.50 1111", charged(card, 1250));
        assertEquals("7.00 9424", charged(discover, 700));
    }

    @Test
    public void badSwipesAreReported() throws Exception {
        // A swipe with no data only has to produce readerSwipeDetected.
        swipe(null, null, null, "readerSwipeDetected");
        Object[] r = swipe("6011000990139424", null, "2712", "readerCardResponse");
        // A PAN with no name gives no card and a SWIPE_ERROR.
        assertNull(r[1]);
        assertEquals(CardFlightError.SWIPE_ERROR, r[2]);
    }

    @Test
    public void stopSwipeEndsSwipeMode() throws Exception {
        reader.beginSwipe();
        await(device::inSwipeMode);
        reader.stopSwipe();
        await(() -> !device.inSwipeMode());
        device.swipe("4111111111111111", "DOE/JANE", "2712");
        // After swipe mode has ended, about 500 ms pass with no card response.
        settle();
        assertNull(call("readerCardResponse"));
    }

    @Test
    public void lostLinkDisconnects() {
        device.dropLink();
        await(() -> call("readerIsDisconnected") != null);
    }

    @Test
    public void stopReaderClosesTheSocket() {
        reader.stopReader();
        // Checked right after stopReader with no wait, so the socket must already be closed and
        // the disconnect reported.
        assertFalse(device.isOpen());
        assertTrue(call("readerIsDisconnected") != null);
    }

    @Test
    public void aLinkThatDroppedConnectsAgain() {
        // The Reader's own link is stopped first, and the test then drives a BluetoothCardReader
        // directly on the same bonded device.
        reader.stopReader();
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        BluetoothCardReader link = new BluetoothCardReader(RuntimeEnvironment.getApplication());
        link.setListener((ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ReaderListener.class}, (proxy, method, args) -> events.add(method.getName())));
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        link.connect(d);
        await(() -> events.contains("onReady"));
        device.dropLink();
        await(() -> events.contains("onConnectionLost"));
        link.connect(d);
        // The reconnect counts only when an onReady comes later in the list than the first
        // onConnectionLost.
        await(() -> events.lastIndexOf("onReady") > events.indexOf("onConnectionLost"));
        link.disconnect();
    }

    /** Begins a swipe, swipes a card once the reader took the command, and waits for the answer. */
    private Object[] swipe(String pan, String name, String yymm, String answer) throws Exception {
        // Clearing calls means the lookup below finds this swipe's answer and not one left over
        // from an earlier swipe.
        calls.clear();
        reader.beginSwipe();
        await(device::inSwipeMode);
        // Gives the reader time after entering swipe mode before the card is swiped.
        settle();
        device.swipe(pan, name, yymm);
        await(() -> call(answer) != null);
        return call(answer);
    }

    private Object[] call(String name) {
        // Iterating a synchronized list needs its lock held, or a callback that adds to it could
        // break the loop.
        synchronized (calls) {
            // Returns the first matching call, so tests that check a repeated event see its
            // earliest occurrence.
            for (Object[] c : calls) if (c[0].equals(name)) return c;
        }
        return null;
    }

    private void await(BooleanSupplier done) {
        // Up to 500 rounds of 10 ms, then the assertion reports how many handler calls had
        // arrived.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) settleFor(1);
        assertTrue("timed out; handler calls: " + calls.size(), done.getAsBoolean());
    }

    private void settle() {
        settleFor(50);
    }

    /** Runs the main looper (the reader's callbacks) while the reader threads work. */
    private void settleFor(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown as an AssertionError, so callers need no throws clause and an interrupt
                // fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
