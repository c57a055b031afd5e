/*
 * Drives the Shuttle reader through Reader the way an app does, while ReaderConnection plays the
 * reader on the headset jack. setUp installs a proxy device handler that records every callback in
 * calls as its name plus its arguments, and keeps the last card in card; each test then compares
 * calls with the exact sequence it expects. Plugging and unplugging are headset-plug broadcasts.
 * Work posted to the main looper runs only when a test idles or steps it, so each step is followed
 * by one of these before anything is asserted.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.ConfigStore;
import com.ralnenor.ReaderConnection;
import com.ralnenor.ServerTestBase;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.sim.PaymentServer;
import com.ralnenor.util.Constants;
import com.ralnenor.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Shuttle reader's jobs, through Reader as an app calls it, with the SDK stand-in as reader.
 */
public class ShuttleReaderJobsTest extends ServerTestBase {
    /**
     * A track-1 stripe with PAN 4111111111111111, name DOE/JOHN and expiry 3012, read as year 30,
     * month 12. Its 48 characters reach the reader as "0000000048" followed by the track.
     */
    private static final String TRACK = "%B4111111111111111^DOE/JOHN^3012101000000000000?";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is a callback name plus Arrays.toString of its arguments, such as
     * readerIsConnected[true, null].
     */
    private final List<String> calls = new ArrayList<>();
    private Card card;
    private Reader reader;

    @Before
    public void setUp() {
        // The audio permission and a wired headset reported as on come before any connection;
        // ReaderConnection.connect reports a timeout when the headset is off.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The reader's AsyncTasks run in place, so every callback is on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CardFlightDeviceHandler handler = (CardFlightDeviceHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CardFlightDeviceHandler.class}, (p, m, a) -> {
                    if (m.getName().equals("readerCardResponse")) {
                        // The card is kept for the assertions and replaced in the argument array
                        // by the word card, so the call is recorded as readerCardResponse[card,
                        // null] whatever Card's toString gives; a null card stays null.
                        card = (Card) a[0];
                        a[0] = card == null ? null : "card";
                    }
                    // Methods without arguments give a null array and are recorded by name alone,
                    // such as readerIsConnecting.
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                });
        reader = Reader.getDefault(app).setDeviceHandler(handler);
    }

    @After
    public void tearDown() {
        // Reader and ReaderConnection keep static state, so both are reset here; otherwise a test
        // that turned answering off would leave the next one's connections timing out.
        Reader.tearDown();
        ReaderConnection.setAnswering(true);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * State 1 reports the headset plugged in, 0 unplugged; idling afterwards lets the receiver and
     * everything it posts run before the caller asserts.
     */
    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    private void connect() {
        reader.setPreferredReader(ReaderType.SHUTTLE_READER);
        // Cleared after choosing the reader, so calls holds only what plugging in causes.
        calls.clear();
        plug(1);
    }

    /**
     * The compatibility level Reader stores in its shared preferences, 0 when none is stored; the
     * bundled config gives 1 and a fetched profile gives 2.
     */
    private int compatibility() {
        return app.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE).getInt("shuttle_compatibility", 0);
    }

    @Test
    public void connectsWithTheBundledConfigFile() {
        connect();

        assertEquals(Arrays.asList("readerIsConnecting", "readerIsAttached", "readerIsConnected[true, null]"), calls);
        assertEquals("Shuttle", reader.getReaderName());
        assertEquals(ReaderType.SHUTTLE_READER.ordinal(), reader.getReaderType());
        assertEquals(1, compatibility());
    }

    @Test
    public void connectsWithAFetchedProfile() throws Exception {
        PaymentServer server = new PaymentServer("sk_test_1", "acct_1", false);
        CardFlight.environment = SuperUserMode.CUSTOM;
        Constants.CUSTOM_API_URL = server.start();
        Reader.loadReaderProfiles(app);
        // The lambda gives null until ConfigStore reports a stored config; only after that is the
        // server stopped and the reader connected.
        PaymentServer.await(() -> new ConfigStore(app).hasConfig() ? "" : null);
        server.stop();
        connect();

        assertEquals(Arrays.asList("readerIsConnecting", "readerIsAttached", "readerIsConnected[true, null]"), calls);
        assertEquals(2, compatibility());
    }

    @Test
    public void aStoredProfileThatFailsIsTriedOnceThenTheNextReader() throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        Logging.setLoggingHandler((LoggingHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LoggingHandler.class}, (p, m, a) -> log.add((String) a[0])));
        // Stored profile content that cannot be used, so connecting with it fails.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "shuttle_audio_config"))) {
            out.write("not a profile".getBytes());
        }
        reader.setPreferredReader(ReaderType.SHUTTLE_READER);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // One task at a time, at most 500, so the loop stops as soon as the log shows the next
        // reader being tried.
        for (int i = 0; i < 500 && !log.toString().contains("trying walker"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The handler is global to Logging; clearing it keeps later tests from writing into this
        // list.
        Logging.setLoggingHandler(null);

        assertTrue(log.toString().contains("trying walker"));
    }

    private Card swipe(String track) {
        reader.beginSwipe();
        // present returns false unless a connection is waiting for a swipe, so this checks that
        // beginSwipe started one; idling then delivers the card data and readerCardResponse.
        assertTrue(ReaderConnection.present(track));
        idle();
        return card;
    }

    @Test
    public void swipedCardsComeFromTheTrackDataAndAreCharged() throws Exception {
        connect();
        calls.clear();
        Card visa = swipe(TRACK);

        assertEquals(Arrays.asList("readerCardResponse[card, null]"), calls);
        assertEquals("411111", card.getFirst6());
        assertEquals("1111", card.getLast4());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(30, card.getExpirationYear());
        assertEquals("DOE/JOHN", card.getName());

        // Each swipe returns the card kept by the handler, so every card is held in its own
        // variable before the next swipe replaces it.
        Card mastercard = swipe("%B5454545454545454^DOE/JANE^3105101000000000000?");
        // A misread character in the PAN: the reader still gives a card, the server cannot read it.
        Card damaged = swipe("%B5454545454?54545^DOE/JANE^3105101000000000000?");
        // charged takes the amount in cents: 1250 comes back as 12.50 with the card's last four
        // digits.
        assertEquals("12.50 1111", charged(visa, 1250));
        assertEquals("7.00 5454", charged(mastercard, 700));
        assertEquals("Card declined: unreadable card data (1500)", charged(damaged, 100));
    }

    @Test
    public void unreadableSwipeAndTimeoutAreReported() {
        connect();
        calls.clear();
        reader.beginSwipe();
        // The test expects this track to be reported as SWIPE_ERROR.
        ReaderConnection.present("%E?");
        idle();
        reader.beginSwipe();
        // The second swipe gets no card; advancing the looper's clock 20 seconds lets the delayed
        // timeout posted by startSwipe run, giving SWIPE_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals(Arrays.asList("readerCardResponse[null, " + CardFlightError.SWIPE_ERROR + "]",
                "readerCardResponse[null, " + CardFlightError.SWIPE_TIMEOUT + "]"), calls);
        // The last callback had a null card, so the kept card is null too.
        assertNull(card);
    }

    @Test
    public void stopSwipeThenTearDownStopsAndReleasesTheReader() {
        connect();
        reader.beginSwipe();
        reader.stopSwipe();
        // stopSwipe ends the wait, so a swipe now finds no reader waiting.
        assertFalse(ReaderConnection.present(TRACK));
        reader.beginSwipe();
        calls.clear();
        // The swipe begun just before must end here too, and the disconnect is reported once.
        Reader.tearDown();

        assertFalse(ReaderConnection.present(TRACK));
        assertEquals(Arrays.asList("readerIsDisconnected"), calls);
    }

    @Test
    public void unplugDisconnectsTheReader() {
        connect();
        reader.beginSwipe();
        calls.clear();
        // Unplugging with a swipe running reports the disconnect, forgets the reader type and ends
        // the wait for a swipe.
        plug(0);

        assertEquals(Arrays.asList("readerIsDisconnected"), calls);
        assertEquals(ReaderType.UNKNOWN.ordinal(), reader.getReaderType());
        assertFalse(ReaderConnection.present(TRACK));
    }

    @Test
    public void readerThatNeverAnswersIsReportedWhenTriesRunOut() throws InterruptedException {
        // With no reader answering, every connect reports a timeout.
        ReaderConnection.setAnswering(false);
        connect();
        String timeout = "readerCardResponse[null, " + CardFlightError.DEVICE_TIMEOUT + "]";
        // The other readers are probed in turn; the A100 listens on a worker thread.
        long deadline = System.currentTimeMillis() + 60000;
        while (!calls.contains(timeout) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        // Only the first connecting event and the final timeout appear, so probing the other
        // readers reports nothing to the handler in between.
        assertEquals(Arrays.asList("readerIsConnecting", timeout), calls);
        // Asked to connect again with every reader's tries used up: none is supported
        calls.clear();
        reader.startAutoConfigProcess();
        idle();
        assertEquals(Arrays.asList("readerIsConnected[false, " + CardFlightError.DEVICE_NOT_SUPPORTED + "]"), calls);
    }
}
