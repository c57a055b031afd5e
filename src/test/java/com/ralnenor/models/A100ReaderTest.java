/*
 * Runs the A100 flows through Reader as an app calls it, with A100Reader shadowing the headset
 * jack. They cover connecting after a plug broadcast, retrying a silent reader, swipes, bad
 * swipes, swipe timeout and stopping. One dynamic proxy records each device-handler call as a
 * string in calls and each Card argument in cards, and another collects log messages, so tests can
 * assert on order and text. The reader works on its own thread, so waitFor sleeps and advances the
 * main looper until the expected callback or command count appears. a100.heard() lists the
 * commands the plugged-in reader received.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.ServerTestBase;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.sim.A100Reader;
import com.ralnenor.util.Logging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The A100 jobs, through Reader as an app calls it, with the stand-in reader in the jack. */
@Config(shadows = A100Reader.Jack.class)
public class A100ReaderTest extends ServerTestBase {
    /**
     * The KSN the reader reports while connecting; it reappears at the start of each swiped card's
     * data.
     */
    private static final byte[] KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};
    private static final String CARD = "%B4111111111111111^DOE/JOHN^3012101000000000000000?";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each handler call, as its name and first argument; cards are kept in cards. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<Card> cards = new ArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * A call with arguments true and null is recorded as "readerIsConnected true null", and one
     * with no arguments by its name alone.
     */
    private final CardFlightDeviceHandler handler = (CardFlightDeviceHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CardFlightDeviceHandler.class},
            (proxy, method, args) -> {
                // args is null for no-argument calls, so it is checked before args[0] is read.
                if (args != null && args[0] instanceof Card) {
                    cards.add((Card) args[0]);
                }
                calls.add(method.getName() + (args == null ? "" : " " + args[0] + (args.length > 1 ? " " + args[1] : "")));
                return null;
            });
    private A100Reader a100;
    private Reader reader;

    @Before
    public void plugIn() {
        // The reader is plugged in, RECORD_AUDIO granted and a wired headset reported, all before
        // any test connects.
        a100 = A100Reader.plugIn(KSN);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        Logging.setLoggingHandler((LoggingHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LoggingHandler.class}, (proxy, method, args) -> log.add((String) args[0])));
    }

    @After
    public void tearDown() {
        if (reader != null) {
            // Only a test that connected has a reader to stop; Reader.tearDown runs and the
            // logging handler is cleared for every test.
            reader.stopReader();
        }
        Reader.tearDown();
        Logging.setLoggingHandler(null);
    }

    private void connect() {
        reader = Reader.getDefault(app).setDeviceHandler(handler).setPreferredReader(ReaderType.A100_READER);
        // The state-1 plug broadcast is sent after the handler is set, so the handler is in place
        // for the first callback.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    }

    /** Runs the main looper, 100 ms at a time, until the reader's thread has brought this about. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of a 2 ms sleep and 100 ms of looper time, up to 200 s of looper
        // time; the final assert fails the test if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private int heard(int command) {
        return Collections.frequency(a100.heard(), command);
    }

    private int logged(String message) {
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (log) {
            for (int i = 0; i < log.size(); i++) {
                // endsWith allows any prefix; the first matching index lets tests compare the
                // order of two messages, with -1 when none matches.
                if (log.get(i).endsWith(message)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void connectAndBeginSwipe() throws InterruptedException {
        connect();
        waitFor(() -> calls.contains("readerIsConnected true null"));
        reader.swipeHasTimeout(true).beginSwipe();
        // The manager restarts the first swipe once (readyToSwipe)
        waitFor(() -> heard(A100Reader.ENABLE_SWIPE) == 2);
    }

    @Test
    public void connectsAnA100() throws InterruptedException {
        connect();
        waitFor(() -> calls.contains("readerIsConnected true null"));
        // readerIsAttached must come before the connected callback.
        assertTrue(calls.indexOf("readerIsAttached") < calls.indexOf("readerIsConnected true null"));
        assertEquals(ReaderType.A100_READER.ordinal(), reader.getReaderType());
        // A single GET_KSN was enough to connect.
        assertEquals(1, heard(A100Reader.GET_KSN));
    }

    @Test
    public void silentReaderIsAskedTwelveTimesThenTheWalkerIsTried() throws InterruptedException {
        // With answers off, the reader hears requests but never replies.
        a100.answers = false;
        connect();
        waitFor(() -> logged("trying walker") >= 0);
        // Twelve GET_KSN tries come first; rambler is then tried before walker, and no connection
        // is ever reported.
        assertEquals(12, heard(A100Reader.GET_KSN));
        assertTrue(logged("trying rambler") < logged("trying walker"));
        assertFalse(calls.contains("readerIsConnected true null"));
    }

    @Test
    public void swipesGiveCardsWithTheReadersKsnThatAreCharged() throws InterruptedException {
        connectAndBeginSwipe();
        a100.swipe(CARD);
        waitFor(() -> !cards.isEmpty());
        Card card = cards.get(0);
        assertEquals("411111", card.getFirst6());
        assertEquals("1111", card.getLast4());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(30, card.getExpirationYear());
        assertEquals("DOE/JOHN", card.getName());
        // KSN length, the KSN from connecting, then the encrypted tracks in whole blocks
        assertTrue(card.getCardData().matches("14FFFF9876543210E00001([0-9A-F]{16})+"));
        // A second swipe needs beginSwipe again, which brings ENABLE_SWIPE from 2 to 3.
        reader.beginSwipe();
        waitFor(() -> heard(A100Reader.ENABLE_SWIPE) == 3);
        a100.swipe("%B6011000990139424^DOE/JANE^2803101000000000000000?");
        waitFor(() -> cards.size() == 2);
        // Each card is charged through the server; 1250 gives "12.50" with the receipt's last
        // four.
        assertEquals("12.50 1111", charged(card, 1250));
        assertEquals("7.00 9424", charged(cards.get(1), 700));
    }

    @Test
    public void badSwipeIsAnErrorAndTheReaderListensAgain() throws InterruptedException {
        connectAndBeginSwipe();
        a100.swipe("%B4111^");
        // The error comes with a null card, and the reader then re-enables swipe unasked, making
        // three ENABLE_SWIPE commands.
        waitFor(() -> calls.contains("readerCardResponse null " + CardFlightError.SWIPE_ERROR));
        waitFor(() -> heard(A100Reader.ENABLE_SWIPE) == 3);
    }

    @Test
    public void noSwipeTimesOut() throws InterruptedException {
        connectAndBeginSwipe();
        // With swipeHasTimeout(true), 30 s of looper time and no swipe leave the timeout as the
        // last callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("readerCardResponse null " + CardFlightError.SWIPE_TIMEOUT, calls.get(calls.size() - 1));
    }

    @Test
    public void stopSwipeThenStopReaderReleasesTheReader() throws InterruptedException {
        connectAndBeginSwipe();
        reader.stopSwipe();
        reader.stopReader();
        // Running the looper delivers the disconnect callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("readerIsDisconnected", calls.get(calls.size() - 1));
        assertEquals(ReaderType.UNKNOWN.ordinal(), reader.getReaderType());
        a100.swipe(CARD);
        // A swipe after stopping produces no card, and ENABLE_SWIPE stays at the two from
        // connectAndBeginSwipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cards.isEmpty());
        assertEquals(2, heard(A100Reader.ENABLE_SWIPE));
    }
}
