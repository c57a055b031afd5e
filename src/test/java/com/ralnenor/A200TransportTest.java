/*
 * Checks the A200 transport in two directions. Outgoing frames are modulated to PCM, read back as
 * samples and demodulated, on each of the two carriers. Incoming replies are fed to
 * CardReaderController.dispatchResponse, and the listener calls they produce are compared. listen
 * installs a proxy listener that records each call's method name into names and its arguments into
 * calls, at the same index. SignalConfig.carrierHz and CardReaderController.firmwareVersion are
 * shared static state, so the tests set them back when they finish.
 */
package com.ralnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The A200 transport: frames through the modulator and back, and the replies read into the
 * controller's events.
 */
@RunWith(RobolectricTestRunner.class)
public class A200TransportTest {
    private final List<String> names = new ArrayList<String>();
    private final List<Object[]> calls = new ArrayList<Object[]>();

    /**
     * Reads the first byte of every two-byte pair as an unsigned sample centred on 128 and scales
     * it to 16 bits, skipping from samples. For example, 0xFF gives (255-128)<<8 = 32512 and 0x00
     * gives -32768.
     */
    private static short[] heard(byte[] pcm, int from) {
        short[] samples = new short[pcm.length / 2 - from];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (((pcm[2 * (i + from)] & 0xFF) - 128) << 8);
        }
        return samples;
    }

    @Test
    public void framesSurviveModulation() {
        byte[] payload = FrameCodec.hexToBytes("00C4025A01FF");
        byte[] frame = FrameCodec.hexToBytes("2A00000600C4025A01FF4E");
        for (double carrier : new double[]{3000, 11025}) {
            // Set before encode and put back to 3000 at the end, since it is global state.
            SignalConfig.carrierHz = carrier;
            byte[] pcm = new SecureFrame((byte) 42, payload).encode();
            assertArrayEquals(frame, PreambleEncoder.decode(heard(pcm, 0), carrier));
            // The other carrier hears nothing.
            assertEquals(0, PreambleEncoder.decode(heard(pcm, 0), carrier == 3000 ? 11025 : 3000).length);
        }
        // A signal heard from the middle of its leader still syncs; one cut inside a byte loses the
        // bytes until eight 1s come again (here the FF), and gives no wrong byte.
        byte[] pcm = PreambleEncoder.encode(frame, 3000, false, 300, 10, 1.0);
        assertArrayEquals(frame, PreambleEncoder.decode(heard(pcm, 2500), 3000));
        // Starts the read at an offset inside the frame's bytes. Only the final byte may come
        // back.
        assertArrayEquals(new byte[]{0x4E}, PreambleEncoder.decode(heard(pcm, 300 * 14 + 5 * 28), 3000));
        SignalConfig.carrierHz = 3000;
    }

    /** A controller whose listener notes each call. */
    private void listen() {
        CardReaderSdk.create(RuntimeEnvironment.getApplication(), (CardReaderSdk.ReaderListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CardReaderSdk.ReaderListener.class}, (proxy, method, args) -> {
                    names.add(method.getName());
                    calls.add(args);
                    return null;
                }));
    }

    @Test
    public void noAnswerIsCommErrorUntilTheFirmwareIsKnown() throws Exception {
        listen();
        ControllerState.timer.start();
        awaitCalls(1);
        // With no firmware version known, the missing answer is reported as COMM_ERROR. Once a
        // version is set, it becomes TIMEOUT.
        CardReaderController.firmwareVersion = FrameCodec.hexToBytes("070B63");
        ControllerState.timer.start();
        awaitCalls(2);
        // Cleared before the assertions, so a failing assertion cannot leave a version behind for
        // later tests.
        CardReaderController.firmwareVersion = null;
        assertEquals(Arrays.asList("onError", "onError"), names);
        assertEquals(CardReaderSdk.ReaderError.COMM_ERROR, calls.get(0)[0]);
        assertEquals(CardReaderSdk.ReaderError.TIMEOUT, calls.get(1)[0]);
    }

    private void awaitCalls(int count) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms. It never fails by itself: the assertions that follow
        // report a shortfall.
        for (int i = 0; i < 500 && names.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void repliesBecomeEvents() {
        listen();
        reply(42, 0, "C4021234C5025678");
        reply(122, 5, "5A0841111111111111115F24033012315F30020201C10141C20142C30143");
        reply(96, 0, "E105DF824C0101" + "E105DF824C0102");
        reply(6, 0, "6106500456495341" + "61065004414D4558");
        reply(28, 1, "8A023035");
        // The replies are all dispatched first. One idle of the main looper then delivers every
        // listener call, in dispatch order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onReturnKsn", "onReturnCheckCardResult", "onReturnCapkList", "onRequestSelectApplication",
                "onReturnBatchData", "onReturnTransactionResult"), names);
        Hashtable<?, ?> ksn = (Hashtable<?, ?>) calls.get(0)[0];
        assertEquals("1234 5678", ksn.get("pinKsn") + " " + ksn.get("trackKsn"));
        assertEquals(CardReaderSdk.CheckCardResult.MCR, calls.get(1)[0]);
        Hashtable<?, ?> swipe = (Hashtable<?, ?>) calls.get(1)[1];
        assertEquals("201 4111111111111111 301231 41 42 43", swipe.get("serviceCode") + " " + swipe.get("maskedPAN") + " "
                + swipe.get("expiryDate") + " " + swipe.get("encTrack1") + " " + swipe.get("encTrack2") + " " + swipe.get("ksn"));
        List<?> capks = (List<?>) calls.get(2)[0];
        assertEquals("01 02", ((CapkEntry) capks.get(0)).location + " " + ((CapkEntry) capks.get(1)).location);
        assertEquals(Arrays.asList("VISA", "AMEX"), calls.get(3)[0]);
        assertEquals("8A023035", calls.get(4)[0]);
        assertEquals(CardReaderSdk.TransactionResult.DECLINED, calls.get(5)[0]);
    }

    private static void reply(int code, int sub, String payload) {
        // Builds each reply as a SecureFrame from a command code, a sub code and a hex payload.
        CardReaderController.dispatchResponse(new SecureFrame((byte) code, (byte) sub, FrameCodec.hexToBytes(payload)));
    }
}
