/*
 * Checks what Reader does when no reader hardware answers: a denied microphone, Bluetooth off, EMV
 * calls with nothing connected, a failed initialization, and how bonded Bluetooth devices are
 * sorted by reader type. A proxy handler logs each call as its name plus its first argument. Tests
 * run the main looper, then compare that log with the exact list of calls expected.
 */
package com.ralnenor.models;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The reader jobs that need no reader, through Reader as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** Each handler call, as its name and first argument. */
    private final List<String> calls = new ArrayList<>();
    private final CardFlightDeviceHandler handler = (CardFlightDeviceHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CardFlightDeviceHandler.class},
            (proxy, method, args) -> {
                // Only the first argument is kept, e.g. "readerIsConnected false" for the failed
                // initialization.
                calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });

    @After
    public void tearDown() {
        Reader.tearDown();
    }

    private void idle() {
        // Runs queued main-looper work so posted handler calls land in the list before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Reader withMicrophone() {
        // Granted before getDefault so the reader is built with the permission in place.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Reader.getDefault(app).setDeviceHandler(handler);
    }

    @Test
    public void deniedMicrophoneIsReportedAndMakesNoReader() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Reader reader = Reader.getDefault(app).setDeviceHandler(handler)
                .setPreferredReader(ReaderType.B500_READER);
        reader.startAutoConfigProcess();
        reader.beginEMVTransaction(500, null);
        idle();
        String denied = "emvMessage " + CFEMVMessage.NO_MICROPHONE_PERMISSION;
        // Both startAutoConfigProcess and beginEMVTransaction report the denial once each, and
        // nothing else reaches the handler.
        assertEquals(asList(denied, denied), calls);
        // With the permission denied, no Bluetooth attempt is made.
        assertFalse(reader.isTryingBluetooth());
    }

    @Test
    public void autoConfigWithNoHeadsetAndBluetoothOffIsDisconnected() {
        shadowOf(adapter).setEnabled(false);
        withMicrophone().startAutoConfigProcess();
        idle();
        // No headset and Bluetooth off leave a single disconnected report.
        assertEquals(asList("readerIsDisconnected"), calls);
    }

    @Test
    public void emvCallsWithNoWalkerAnswerNotConnected() {
        Reader reader = withMicrophone();
        reader.beginEMVTransaction(500, null);
        reader.emvTransactionAmount(5.0);
        reader.emvProcessTransaction(true);
        // selectApplication is static and still reaches the handler set on the default reader.
        Reader.selectApplication(0);
        idle();
        String error = "emvErrorResponse " + CardFlightError.EMV_READER_NOT_CONNECTED;
        // Order: begin and amount each give the error, emvProcessTransaction gives PROCESSING and
        // then the error, and selectApplication gives the error, five entries in all.
        assertEquals(asList(error, error, "emvMessage " + CFEMVMessage.PROCESSING, error, error), calls);
    }

    @Test
    public void failedInitializationIsReportedAsNotConnected() {
        // Called directly with a failure; it reaches the handler as readerIsConnected with false.
        withMicrophone().onInitialized(false, CardFlightError.READER_ERROR, handler);
        assertEquals(asList("readerIsConnected false"), calls);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void bondedReadersAreListedByType() {
        BluetoothDevice b500 = device("20:14:07:AA:BB:CC", "Bold 1234");
        BluetoothDevice named = device("12:34:56:78:9A:BC", "Breadcrumb 0042");
        BluetoothDevice b550 = device("5C:F3:70:00:00:01", "Contactless");
        BluetoothDevice mag = device("00:1C:97:00:00:02", "Mag");
        BluetoothDevice headset = device("12:34:56:78:9A:BD", "Bold 12345");
        shadowOf(adapter).setBondedDevices(new HashSet<>(asList(b500, named, b550, mag, headset)));
        Reader reader = Reader.getDefault(app);

        // Only "Bold 1234" counts as a B500: neither "Bold 12345" nor "Breadcrumb 0042" does.
        assertEquals(asList(b500), Reader.getBluetoothDevices(ReaderType.B500_READER));
        assertEquals(asList(b550), Reader.getBluetoothDevices(ReaderType.B550_READER));
        assertEquals(asList(mag), Reader.getBluetoothDevices(ReaderType.BTMAG_READER));
        // UNKNOWN lists every bonded device except "Bold 12345", in no set order, hence the sets.
        assertEquals(new HashSet<>(asList(b500, named, b550, mag)),
                new HashSet<>(Reader.getBluetoothDevices(ReaderType.UNKNOWN)));
        assertTrue(reader.hasPairedDevice());

        // With only "Bold 12345" bonded, no paired reader is found.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        assertFalse(reader.hasPairedDevice());
    }
}
