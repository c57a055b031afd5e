// Stand-in for the BT mag reader device: the bonded RFCOMM swipe reader, met at the phone's Bluetooth socket as Robolectric shadows it.
package com.ralnenor.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Plays a bonded BT mag reader. A run lists it with {@code @Config(shadows = BTMagReaderDevice.class)}
 * and reaches it with {@code Shadow.extract(device)}. The socket the phone opens to it is served by
 * a thread that reads commands {@code 02 53 <fn> <n> <n bytes> 03 <LRC>}, answers ACK (06), or NAK
 * (15) when the frame or its LRC (XOR of the bytes before it) is wrong, and keeps the swipe mode
 * that the sub-mode command (fn 1A, '1' on, '0' off) sets. A card swiped in swipe mode goes out as
 * one frame: STX, the lengths of tracks 1, 2 and 3 as three digits each, the tracks, ETX, LRC.
 */
@Implements(BluetoothDevice.class)
public class BTMagReaderDevice extends ShadowBluetoothDevice {
    private BluetoothSocket socket;
    private OutputStream toPhone;
    private volatile boolean swipeMode;

    /**
     * The channel call that BluetoothCardReader makes by reflection: opens a socket to this reader.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        final BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        final ShadowBluetoothSocket wire = shadowOf(s);
        socket = s;
        toPhone = wire.getInputStreamFeeder();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(wire.getOutputStreamSink());
            }
        }, "bt-mag-reader");
        t.setDaemon(true);
        t.start();
        return s;
    }

    private void serve(InputStream fromPhone) {
        try {
            int stx;
            while ((stx = fromPhone.read()) != -1) {
                ByteArrayOutputStream cmd = new ByteArrayOutputStream();
                cmd.write(stx);
                byte[] head = readFully(fromPhone, 3);
                cmd.write(head);
                cmd.write(readFully(fromPhone, (head[2] & 0xFF) + 2));
                byte[] c = cmd.toByteArray();
                boolean ok = stx == 0x02 && head[0] == 0x53 && c[c.length - 2] == 0x03
                        && lrc(c, c.length - 1) == c[c.length - 1];
                if (ok && head[1] == 0x1A) {
                    swipeMode = c[4] == '1';
                }
                send(new byte[] {(byte) (ok ? 0x06 : 0x15)});
            }
        } catch (IOException e) {
            // the phone closed the socket
        }
        dropLink();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; ) {
            int r = in.read(b, i, n - i);
            if (r < 0) {
                throw new IOException("end of stream");
            }
            i += r;
        }
        return b;
    }

    private static byte lrc(byte[] b, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) {
            x ^= b[i];
        }
        return x;
    }

    private synchronized void send(byte[] b) throws IOException {
        toPhone.write(b);
        toPhone.flush();
    }

    /**
     * Swipes a card. Its stripe holds track 1 (when name is given) and track 2; a null pan is a
     * blank stripe. Only a reader in swipe mode sends what it read.
     *
     * @param yymm the expiry as on the stripe, year then month
     */
    public void swipe(String pan, String name, String yymm) throws IOException {
        if (!swipeMode) {
            return;
        }
        String t1 = pan == null || name == null ? "" : "%B" + pan + "^" + name + "^" + yymm + "1010000000?";
        String t2 = pan == null ? "" : ";" + pan + "=" + yymm + "1010000000?";
        byte[] text = String.format(Locale.US, "\002%03d%03d%03d%s%s\003", t1.length(), t2.length(), 0, t1, t2)
                .getBytes("US-ASCII");
        byte[] frame = new byte[text.length + 1];
        System.arraycopy(text, 0, frame, 0, text.length);
        frame[text.length] = lrc(text, text.length);
        send(frame);
    }

    public boolean inSwipeMode() {
        return swipeMode;
    }

    /**
     * Whether the phone's socket to this reader is still open.
     */
    public boolean isOpen() {
        return socket != null && socket.isConnected();
    }

    /**
     * Ends the link from the reader's side (switched off or out of range): the phone reads the end.
     */
    public void dropLink() {
        try {
            toPhone.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
