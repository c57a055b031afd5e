// Stand-in for a Star network printer on 127.0.0.1: StarIO's discovery (UDP 22222), print port (TCP 9100) and status port (TCP 9101).
package com.syrero.Star.sim;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A printer that StarIO finds, opens and prints on. It keeps every byte sent to its print port,
 * and reports its state and its count of executed ETB commands in the status it sends back.
 */
public class SimPrinter implements Closeable {
    public enum State { ONLINE, COVER_OPEN, PAPER_EMPTY }

    public static final String MODEL = "TSP143 (SIM)";
    private static final byte[] LOCALHOST = {127, 0, 0, 1};
    private static final byte[] MAC = {0x00, 0x11, 0x62, 0x00, 0x00, 0x01};
    private static final byte[] CLEAR_ETB = {0x1b, 0x1e, 0x45, 0x00};

    public volatile State state = State.ONLINE;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final DatagramSocket discovery;
    private final ServerSocket printPort;
    private final ServerSocket statusPort;
    private int etbCount;
    private int clearMatched;

    /**
     * @param answerBroadcasts listen for discovery on every address, not just 127.0.0.1; do this
     *                         only inside a network namespace of the run's own
     */
    public SimPrinter(boolean answerBroadcasts) throws IOException {
        InetAddress localhost = InetAddress.getByAddress(LOCALHOST);
        discovery = new DatagramSocket(22222, answerBroadcasts ? null : localhost);
        printPort = new ServerSocket(9100, 5, localhost);
        statusPort = new ServerSocket(9101, 5, localhost);
        start(this::answerDiscovery);
        start(this::acceptPrintJobs);
        start(this::answerStatus);
    }

    /** The bytes sent to the print port so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** The bytes sent to the print port so far, as text. */
    public String receivedText() {
        return new String(received(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        discovery.close();
        printPort.close();
        statusPort.close();
    }

    private interface Loop { void run() throws IOException; }

    private static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException closed) {
                // the printer was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers StarIO's "STR_BCAST ... RQ" request with this printer's MAC, address and model. */
    private void answerDiscovery() throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            discovery.receive(request);
            if (request.getLength() < 25 || !new String(buffer, 0, 9, StandardCharsets.US_ASCII).equals("STR_BCAST")) {
                continue;
            }
            byte[] reply = new byte[268];
            System.arraycopy("STR_BCAST".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 9);
            System.arraycopy("RS1.0.0".getBytes(StandardCharsets.US_ASCII), 0, reply, 16, 7);
            System.arraycopy(MAC, 0, reply, 78, 6);
            System.arraycopy(LOCALHOST, 0, reply, 88, 4);
            byte[] model = MODEL.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(model, 0, reply, 204, model.length);
            discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
        }
    }

    private void acceptPrintJobs() throws IOException {
        while (true) {
            Socket socket = printPort.accept();
            start(() -> receive(socket));
        }
    }

    /** Keeps what arrives; ETB (0x17) counts up, and ESC RS E 0 clears the count. */
    private void receive(Socket socket) throws IOException {
        try (InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (this) {
                    received.write(buffer, 0, n);
                    for (int i = 0; i < n; i++) {
                        clearMatched = buffer[i] == CLEAR_ETB[clearMatched] ? clearMatched + 1 : buffer[i] == CLEAR_ETB[0] ? 1 : 0;
                        if (clearMatched == CLEAR_ETB.length) {
                            etbCount = 0;
                            clearMatched = 0;
                        } else if (buffer[i] == 0x17) {
                            etbCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers each 51-byte status request with Automatic Status Back bytes: byte 2 holds offline
     * (0x08, set whenever the cover is open or the paper is out) and cover open (0x20), byte 5 paper
     * empty (0x08), byte 7 the ETB count in bits 1-3 and 5-6.
     */
    private void answerStatus() throws IOException {
        while (true) {
            Socket socket = statusPort.accept();
            try {
                new DataInputStream(socket.getInputStream()).readFully(new byte[51]);
                byte[] status = {0x23, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0};
                State now = state;
                if (now != State.ONLINE) {
                    status[2] |= 0x08;
                }
                if (now == State.COVER_OPEN) {
                    status[2] |= 0x20;
                }
                if (now == State.PAPER_EMPTY) {
                    status[5] |= 0x08;
                }
                synchronized (this) {
                    status[7] = (byte) (((etbCount & 0x07) << 1) | ((etbCount & 0x18) << 2));
                }
                socket.getOutputStream().write(status);
            } catch (IOException dropped) {
                // the client went away
            } finally {
                socket.close();
            }
        }
    }
}
