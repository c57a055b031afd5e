// Stand-in for the A200 audio-jack EMV reader: it hears the frames the phone plays (Robolectric's AudioTrack) and answers with modulated frames into the AudioRecord source.
package com.ralnenor;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A small reader at the phone's audio jack. It keeps a firmware version, KSNs, device info, CAPK
 * slots, its applications and the card a run presents (inserted, or swiped while a card check is
 * open). It answers each command as ResponseTimer reads it (a status record, then data frames)
 * and takes an inserted card through the EMV steps: amount, application, terminal time, final
 * confirmation, online process, result. Both ways it uses the project's modulator, on the
 * carrier it is built for; a phone on another carrier is not heard.
 */
public class A200Reader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    /** The leader tone outlasts one read of the phone's recorder, which may miss its start. */
    private static final double LEADER_SECONDS = 0.06;

    private static final int NONE = CardReaderSdk.CheckCardResult.NONE.ordinal(), ICC = CardReaderSdk.CheckCardResult.ICC.ordinal(),
            BAD_SWIPE = CardReaderSdk.CheckCardResult.BAD_SWIPE.ordinal(), MCR = CardReaderSdk.CheckCardResult.MCR.ordinal(),
            APPROVED = CardReaderSdk.TransactionResult.APPROVED.ordinal(), DECLINED = CardReaderSdk.TransactionResult.DECLINED.ordinal(),
            TERMINATED = CardReaderSdk.TransactionResult.TERMINATED.ordinal(),
            SHOW_DECLINED = CardReaderSdk.DisplayTextEvent.DECLINED.ordinal();
    /** A terminated transaction ends as a declined one does, with DECLINED on the display. */
    private static final String TERMINATED_END = frame(28, TERMINATED, "") + frame(0x4E, SHOW_DECLINED, "");

    private final double carrier;
    String firmware = "070B63";
    String pinKsn = "FFFF9876543210E00001", trackKsn = "FFFF9876543210E00002";
    String serial = "0A2000000123";
    String[] apps = {"VISA CREDIT", "VISA DEBIT"};
    /** location, RID, index, modulus, exponent */
    String[][] capks = {{"01", "A000000003", "92", "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F", "03"},
            {"02", "A000000004", "EF", "A191CB87473F29349B5D60A88B3EAEE0973AA6F1A082F358D849FDDFF9C091F899EDA9792CAF09EF28F5D22404B88A2293EEBBC1949C43BEA4D60CFD879A1539544E09E0F09F60F065B2BF2A13ECC705F3D468B9D33AE77AD9D3F19CA40F23DCF5EB7C04DC8F69EBA565B1EBCB4686CD274785530FF6F6E9EE43AA43FDB02CE00DAEC15C7B8FD6A9B394BABA419D3F6DC85E16569BE8E76989688EFEA2DF22FF7D35C043338DEAA982A02B866DE5328519EBBCD6F03CDD686673847F84DB651AB86C28CF1462562C577B853564A290C8556D818531268D25CC98A4CC6A0BDFFFDA2DCCA3A94C998559E307FDDF915006D9A987B07DDAEB3B", "03"}};
    /** Status records say the battery is low. */
    boolean batteryLow;
    /** A swipe reads track 1; else it carries track 2 alone, as from a worn stripe. */
    boolean track1 = true;

    private String pan, expiry;
    private boolean inserted, checking;
    private String swiped = "";
    private String amount = "000000000000";
    private final Object micLock = new Object();
    private byte[] mic = new byte[0];
    private int micAt;

    public A200Reader(double carrier) {
        this.carrier = carrier;
    }

    public A200Reader install() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
        return this;
    }

    public void uninstall() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /** A chip card goes in; expiry is YYMMDD. */
    public synchronized void insert(String pan, String expiry) {
        this.pan = pan;
        this.expiry = expiry;
        inserted = true;
        if (checking) {
            checking = false;
            send(frame(122, ICC, ""));
        }
    }

    /** The card comes out, which the reader reports at once. */
    public synchronized void remove() {
        inserted = false;
        send(frame(122, NONE, ""));
    }

    /** A swipe, read when a card check is open (now or next); a null pan is a bad swipe. */
    public synchronized void swipe(String pan, String expiry, String serviceCode) {
        if (pan == null) {
            swiped = frame(122, BAD_SWIPE, "");
        } else {
            String yymm = expiry.substring(0, 4);
            // Not encrypted: the tracks go as their text in hex.
            String track1 = "%B" + pan + "^CARDHOLDER/TEST^" + yymm + serviceCode + "?";
            String track2 = ";" + pan + "=" + yymm + serviceCode + "?";
            swiped = frame(122, MCR, tlv("5A", masked(pan)) + tlv("5F24", expiry) + tlv("5F30", "0" + serviceCode)
                    + (this.track1 ? tlv("C1", hex(track1)) : "") + tlv("C2", hex(track2)) + tlv("C3", trackKsn));
        }
        if (checking) {
            checking = false;
            send(swiped);
            swiped = "";
        }
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (((pcm[2 * i] & 0xFF) - 128) << 8);
        }
        byte[] bytes = PreambleEncoder.decode(samples, carrier);
        for (int at = 0; at + 5 <= bytes.length && (bytes[at] & 0xFF) != 0xF1; ) {
            int size = 5 + (((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF));
            if (at + size > bytes.length || Checksum.compute(Arrays.copyOfRange(bytes, at, at + size - 1)) != bytes[at + size - 1]) {
                return;
            }
            heard(bytes[at], Arrays.copyOfRange(bytes, at + 4, at + size - 1));
            at += size;
        }
    }

    private void heard(int code, byte[] payload) {
        String reply = status(code);
        switch (code) {
            case 80:
                reply += frame(80, 0, firmware);
                break;
            case 42:
                reply += frame(42, 0, tlv("C4", pinKsn) + tlv("C5", trackKsn));
                break;
            case 8:
                reply += frame(8, 0, tlv("C7", firmware) + tlv("C8", serial));
                break;
            case 96:
                String list = "";
                for (String[] capk : capks) {
                    list += tlv("E1", tlv("DF824C", capk[0]));
                }
                reply += frame(96, 0, list);
                break;
            case 100:
                String location = TlvUtil.parseTlv(FrameCodec.bytesToHex(payload).substring(2)).get("DF824A");
                for (String[] capk : capks) {
                    if (capk[0].equals(location)) {
                        reply += frame(100, 0, tlv("DF824C", capk[0]) + tlv("9F06", capk[1]) + tlv("9F22", capk[2])
                                + tlv("DF824A", capk[3]) + tlv("DF824B", capk[4]));
                    }
                }
                break;
            case 122:
                reply += inserted ? frame(122, ICC, "") : swiped;
                checking = !inserted && swiped.isEmpty();
                swiped = "";
                break;
            case 126:
                checking = false;
                break;
            case 44:
                reply += frame(44, 0, tlv("5A", masked(pan)));
                break;
            case -122:
                reply += frame(4, 0, "");
                break;
            case 4:
                amount = FrameCodec.bytesToHex(payload).substring(0, 12);
                String templates = "";
                for (String app : apps) {
                    templates += tlv("61", tlv("50", hex(app)));
                }
                reply += apps.length > 1 ? frame(6, 0, templates) : frame(-128, 0, "");
                break;
            case 6:
                reply += payload[0] == 0 ? TERMINATED_END : frame(-128, 0, "");
                break;
            case -128:
                reply += frame(36, 0, "");
                break;
            case 36:
                String chip = tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F") + tlv("5F24", expiry)
                        + tlv("9F02", amount) + tlv("9F34", "1E0300") + tlv("9F26", "1122334455667788") + tlv("9F27", "80");
                reply += payload[0] == 0 ? frame(18, 0, chip) : TERMINATED_END;
                break;
            case 18:
                String arc = TlvUtil.parseTlv(FrameCodec.bytesToHex(payload)).get("8A");
                boolean approved = "3030".equals(arc);
                reply += frame(28, approved ? APPROVED : DECLINED, tlv("8A", approved ? "3030" : "3035") + tlv("9F27", approved ? "40" : "00"));
                // A decline is also shown on the reader's display.
                reply += approved ? "" : frame(0x4E, SHOW_DECLINED, "");
                break;
            default:
                break;
        }
        send(reply);
    }

    private String status(int code) {
        return checked("F1" + FrameCodec.byteToHex((byte) (batteryLow ? -11 : 0)) + FrameCodec.byteToHex((byte) code));
    }

    private static String frame(int code, int sub, String payload) {
        return checked(FrameCodec.byteToHex((byte) code) + FrameCodec.byteToHex((byte) sub)
                + String.format("%04X", payload.length() / 2) + payload);
    }

    private static String checked(String hex) {
        return hex + FrameCodec.byteToHex(Checksum.compute(FrameCodec.hexToBytes(hex)));
    }

    /** Modulates the frames as one signal into the microphone, as 16-bit mono samples. */
    private void send(String frames) {
        if (frames.isEmpty()) {
            return;
        }
        int leader = (int) (LEADER_SECONDS * PreambleEncoder.SAMPLE_RATE / (2 * PreambleEncoder.halfCycle(carrier)));
        byte[] pcm = PreambleEncoder.encode(FrameCodec.hexToBytes(frames), carrier, false, leader, 10, 1.0);
        synchronized (micLock) {
            byte[] joined = Arrays.copyOf(Arrays.copyOfRange(mic, micAt, mic.length), mic.length - micAt + pcm.length);
            for (int i = 0, at = mic.length - micAt; i < pcm.length; i += 2, at += 2) {
                int sample = ((pcm[i] & 0xFF) - 128) << 8;
                joined[at] = (byte) sample;
                joined[at + 1] = (byte) (sample >> 8);
            }
            mic = joined;
            micAt = 0;
            micLock.notifyAll();
        }
    }

    private static String tlv(String tag, String value) {
        return tag + TlvUtil.encodeLength(value.length() / 2) + value;
    }

    private static String hex(String text) {
        return FrameCodec.bytesToHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** The middle digits as F, padded with F to whole bytes: 476173FFFFFF0010. */
    private static String masked(String pan) {
        char[] digits = pan.toCharArray();
        Arrays.fill(digits, 6, digits.length - 4, 'F');
        return pan.length() % 2 == 0 ? new String(digits) : new String(digits) + "F";
    }

    /** What the microphone hears: the reader's signals, silence between them. */
    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        synchronized (micLock) {
            if (micAt == mic.length) {
                try {
                    micLock.wait(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int n = Math.min(sizeInBytes, mic.length - micAt);
            System.arraycopy(mic, micAt, audioData, offsetInBytes, n);
            Arrays.fill(audioData, offsetInBytes + n, offsetInBytes + sizeInBytes, (byte) 0);
            micAt += n;
        }
        return sizeInBytes;
    }
}
