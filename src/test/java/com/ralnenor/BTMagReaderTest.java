package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;
import com.ralnenor.sim.BTMagReaderDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BTMagReaderDevice.class)
public class BTMagReaderTest {
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    private final CardFlightDeviceHandler handler = (CardFlightDeviceHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CardFlightDeviceHandler.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                List<Object> call = new ArrayList<>();
                call.add(method.getName());
                if (args != null) Collections.addAll(call, args);
                calls.add(call.toArray());
                return null;
            });
    private ReaderType selected = ReaderType.UNKNOWN;
    private BluetoothReader reader;
    private BTMagReaderDevice device;

    @Before
    public void connect() {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1C:97:12:34:56");
        shadowOf(d).setName("MagReader 0456");
        device = Shadow.extract(d);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
        reader = new BluetoothReader(RuntimeEnvironment.getApplication(), handler, new ReaderInitListener() {
            @Override
            public void onInitialized(boolean success, CardFlightError error, CardFlightDeviceHandler h) {
                h.readerIsConnected(true, null);
            }

            @Override
            public void onReaderTypeSelected(ReaderType readerType) {
                selected = readerType;
            }
        }, ReaderType.BTMAG_READER);
        await("readerIsConnected");
    }

    @After
    public void stop() {
        if (reader != null) reader.stopReader();
    }

    @Test
    public void connectsToTheBondedReader() {
        assertEquals("readerIsConnecting", calls.get(0)[0]);
        assertEquals(true, call("readerIsConnected")[1]);
        assertNull(call("readerIsConnected")[2]);
        assertEquals("BT Mag", selected.toString());
        assertTrue(device.isOpen());
    }

    @Test
    public void swipeGivesTheCard() throws Exception {
        reader.beginSwipe();
        settle();
        device.swipe("4111111111111111", "DOE/JANE", "2712");
        Object[] r = await("readerCardResponse");
        Card card = (Card) r[1];
        assertNull(r[2]);
        assertEquals("411111", card.getFirst6());
        assertEquals("1111", card.getLast4());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(27, card.getExpirationYear());
        assertEquals("DOE/JANE", card.getName());
    }

    private Object[] call(String name) {
        synchronized (calls) {
            for (Object[] c : calls) if (c[0].equals(name)) return c;
        }
        return null;
    }

    private Object[] await(String name) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Object[] c = call(name);
            if (c != null) return c;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError(name + " never came; calls " + calls.size());
    }

    private void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
