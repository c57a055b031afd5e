package com.ralnenor;

import com.ralnenor.CardReaderSdk.CheckCardResult;
import com.ralnenor.CardReaderSdk.DisplayTextEvent;
import com.ralnenor.CardReaderSdk.ReaderError;
import com.ralnenor.CardReaderSdk.TransactionResult;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Times the reader's answer to each command and turns the reader's data frames into the
 * controller's events.
 * <p>
 * The layout of the reader's replies is this SDK's own, and the stand-in reader (stubs/sim)
 * answers by it:
 * <ul>
 * <li>A reply is one signal holding frames in FrameCodec's layouts: status records
 * {@code F1 status cmd chk} (buildShortFrame) and data frames {@code code sub lenHi lenLo payload
 * chk} (buildFrame). The reader answers every command with a status record, 0 when accepted, -11
 * or -10 while its battery is low.</li>
 * <li>A data frame carries the code of the command it answers; a request of the reader carries
 * the code of the command that answers it; payloads are BER-TLV, read with TlvUtil (which names
 * the tags).</li>
 * <li>80: the 3-byte firmware version, raw. 42: the KSNs (pinKsn, trackKsn, emvKsn). 8: the
 * device info. 96: one template (E1) per CAPK, holding its location. 100: one CAPK (location,
 * rid, index, modulus, exponent).</li>
 * <li>122: the card check; the sub byte is the CheckCardResult, and a swipe's payload holds
 * maskedPAN, expiryDate, serviceCode, encTrack1, encTrack2 and ksn. 44: the card data
 * (maskedPAN).</li>
 * <li>The reader's EMV requests: 4 the amount, 6 the application (one template 61 with a label
 * 50 each), -128 the terminal time, 68 the identity check, 36 the final confirmation, 18 the
 * online process (the chip data), 12 the server check. 28: the transaction result in the sub
 * byte, with the batch data. 0x4E ('N'): a display text in the sub byte. 118: an APDU reply,
 * sub 0x21 for a command, else for an optional tag.</li>
 * </ul>
 * No answer within TIMEOUT_MS of a command's playing is COMM_ERROR while no firmware version has
 * been heard (that also frees a blocked waitForFirmwareVersion), and TIMEOUT after.
 */
final class ResponseTimer {
    static final long TIMEOUT_MS = 1000;
    private static final Timer TIMER = new Timer("A200 response timer", true);
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final CardReaderController controller;
    private TimerTask task;

    ResponseTimer(CardReaderController controller) {
        this.controller = controller;
        ControllerState.timer = this;
    }

    /**
     * Called before each timed send: a countdown still running for an earlier command ends.
     */
    void restart() {
        stop();
    }

    /**
     * The queue starts the countdown as it plays a command.
     */
    synchronized void start() {
        stop();
        task = new TimerTask() {
            @Override
            public void run() {
                expire(this);
            }
        };
        TIMER.schedule(task, TIMEOUT_MS);
    }

    /**
     * Something was heard from the reader.
     */
    synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void expire(TimerTask expired) {
        synchronized (this) {
            if (task != expired || ControllerState.timer != this) {
                return;
            }
            task = null;
        }
        // The auto-config sweep waits for its own answers.
        if (!ControllerState.sweeping) {
            controller.onError(CardReaderController.firmwareVersion == null ? ReaderError.COMM_ERROR : ReaderError.TIMEOUT, "");
        }
    }

    /**
     * The code of the command whose answer is awaited, -1 when none.
     */
    int currentCode() {
        return ControllerState.queue == null ? -1 : ControllerState.queue.currentType();
    }

    void track(SecureFrame frame) {
        byte[] payload = frame.getPayload();
        String hex = payload == null ? "" : FrameCodec.bytesToHex(payload);
        Hashtable<String, String> table = TlvUtil.parseTlv(hex);
        int sub = frame.getSub() & 0xFF;
        if (frame.getCode() == currentCode()) {
            ControllerState.queue.removeCurrent();
        }
        switch (frame.getCode()) {
            case 80:
                controller.setFirmwareVersion(payload);
                break;
            case 42:
                controller.onKsnResult(table);
                break;
            case 8:
                controller.onDeviceInfo(table);
                break;
            case 96:
                List<CapkEntry> capks = new ArrayList<CapkEntry>();
                for (Hashtable<String, String> entry : TlvUtil.parseTlvList(hex)) {
                    capks.add(capk(entry));
                }
                controller.onCapkList(capks);
                break;
            case 100:
                controller.onCapkDetail(capk(table));
                break;
            case 122:
                controller.onCheckCardResult(CheckCardResult.values()[sub], hex.isEmpty() ? null : table);
                break;
            case 44:
                controller.onEmvCardDataResult(sub == 0, hex);
                break;
            case 4:
                controller.onRequestSetAmount();
                break;
            case 6:
                ArrayList<String> apps = new ArrayList<String>();
                for (Hashtable<String, String> entry : TlvUtil.parseTlvList(hex)) {
                    apps.add(new String(FrameCodec.hexToBytes(entry.get("label")), ASCII));
                }
                controller.onRequestSelectApplication(apps);
                break;
            case -128:
                controller.onRequestTerminalTime();
                break;
            case 68:
                controller.onRequestVerifyID(hex);
                break;
            case 36:
                controller.onRequestFinalConfirm();
                break;
            case 18:
                controller.onRequestOnlineProcess(hex);
                break;
            case 12:
                controller.onRequestCheckServerConnectivity();
                break;
            case 28:
                if (!hex.isEmpty()) {
                    controller.onBatchDataTlv(hex);
                }
                controller.onTransactionResult(TransactionResult.values()[sub], table);
                break;
            case 0x4E:
                controller.onRequestDisplayText(DisplayTextEvent.values()[sub]);
                break;
            case 118:
                if (sub == 0x21) {
                    controller.onApduResponse(hex);
                } else {
                    controller.onApduResponseFinal(hex);
                }
                break;
            default:
                break;
        }
    }

    private static CapkEntry capk(Hashtable<String, String> table) {
        CapkEntry capk = new CapkEntry();
        capk.location = table.get("location");
        capk.rid = table.get("rid");
        capk.index = table.get("index");
        capk.keyIndex = capk.index;
        capk.modulus = table.get("modulus");
        capk.exponent = table.get("exponent");
        return capk;
    }
}
