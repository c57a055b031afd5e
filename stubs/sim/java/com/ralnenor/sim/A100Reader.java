// Stands in for an A100 swipe reader in the headset jack: it hears the phone's commands on the audio track and answers on the microphone.
package com.ralnenor.sim;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader speaks the F2F frames that SwipeDecoder and SwipeParser describe, at 2000 bits/s.
 * It answers GET_KSN (0x4B) with its KSN. After ENABLE_SWIPE (0x53) it sends a card swiped through
 * it: the PAN masked but for its first six and last four digits, the expiry, the name, and the
 * tracks encrypted with its key. A stripe it cannot read gives empty fields. Else it is silent.
 * Tests name {@link Jack} in their shadows and call {@link #plugIn}.
 */
public final class A100Reader implements ShadowAudioRecord.AudioRecordSource {
    public static final int GET_KSN = 0x4B;
    public static final int ENABLE_SWIPE = 0x53;
    private static final int CARD_FORMAT = 6;
    private static final double CELL = 44100.0 / 2000;
    /** The track key; the stand-in payment server decrypts with it. */
    static final byte[] KEY = "A100 stand-in track key!".getBytes(StandardCharsets.US_ASCII);
    private static volatile A100Reader plugged;

    private final byte[] ksn;
    private final List<Integer> heard = new ArrayList<>();
    /** False plays a reader that gives no reply */
    public volatile boolean answers = true;
    private boolean swipeEnabled;
    private String swiped;
    private short[] reply;
    private int replyPos;

    private A100Reader(byte[] ksn) {
        this.ksn = ksn;
    }

    /** Puts a reader with this 10-byte KSN in the jack. */
    public static A100Reader plugIn(byte[] ksn) {
        plugged = new A100Reader(ksn);
        ShadowAudioRecord.setSource(plugged);
        return plugged;
    }

    /** Swipes a card with this track 1 (%B PAN ^ NAME ^ YYMM ...?) through the reader. */
    public synchronized void swipe(String track1) {
        swiped = track1;
    }

    /** The command ids heard so far. */
    public synchronized List<Integer> heard() {
        return new ArrayList<>(heard);
    }

    private synchronized void hear(byte[] pcm) {
        int command = decodeCommand(pcm);
        heard.add(command);
        swipeEnabled = command == ENABLE_SWIPE;
        reply = command == GET_KSN && answers ? signal(frame(GET_KSN, ksn)) : null;
        replyPos = 0;
    }

    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        if (reply == null && swipeEnabled && swiped != null) {
            reply = signal(frame(CARD_FORMAT, readCard(swiped)));
            replyPos = 0;
        }
        Arrays.fill(buffer, offset, offset + size, (short) 0);
        if (reply != null) {
            int n = Math.min(size, reply.length - replyPos);
            System.arraycopy(reply, replyPos, buffer, offset, n);
            replyPos += n;
            if (replyPos == reply.length) {
                reply = null;
                replyPos = 0;
                swiped = swipeEnabled ? null : swiped;
            }
        }
        return size;
    }

    /** The card's fields as the reader sends them: length-prefixed PAN, expiry, name, tracks. */
    public static byte[] readCard(String track1) {
        Matcher m = Pattern.compile("%B(\\d{12,19})\\^([^^]*)\\^(\\d{4})").matcher(track1);
        boolean read = m.lookingAt();
        String pan = read ? m.group(1) : "";
        String masked = read ? pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*")
                + pan.substring(pan.length() - 4) : "";
        byte[][] fields = {ascii(masked), ascii(read ? m.group(3) : ""), ascii(read ? m.group(2) : ""),
                read ? encrypt(ascii(track1)) : new byte[0]};
        byte[] out = new byte[0];
        for (byte[] field : fields) {
            out = concat(out, new byte[]{(byte) field.length}, field);
        }
        return out;
    }

    /** A frame: format id, length, payload, and the XOR of them all. */
    public static byte[] frame(int id, byte[] payload) {
        byte[] frame = concat(new byte[]{(byte) id, (byte) payload.length}, payload, new byte[1]);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** 16-bit F2F signal of a frame: 16 zeros, a sync 1, the bytes MSB first, two zeros. */
    public static short[] signal(byte[] frame) {
        int bits = 16 + 1 + frame.length * 8 + 2;
        short[] out = new short[(int) Math.round(bits * CELL)];
        int level = 12000;
        for (int i = 0; i < bits; i++) {
            boolean one = i == 16 || (i > 16 && i < bits - 2 && (frame[(i - 17) / 8] >> (7 - (i - 17) % 8) & 1) == 1);
            long start = Math.round(i * CELL), middle = Math.round((i + 0.5) * CELL);
            for (long n = start; n < Math.round((i + 1) * CELL); n++) {
                level = n == start || (one && n == middle) ? -level : level;
                out[(int) n] = (short) level;
            }
        }
        return out;
    }

    /** Reads the command frame's id from the left channel of 8-bit stereo PCM; -1 if none. */
    static int decodeCommand(byte[] pcm) {
        int sign = 0, since = 0, zeros = 0, halves = 0, value = 0, count = -1;
        for (int i = 0; i < pcm.length; i += 2) {
            int s = Integer.signum((pcm[i] & 0xFF) - 128);
            since++;
            if (s == sign || s == 0) {
                continue;
            }
            boolean half = since < 0.75 * CELL;
            since = 0;
            sign = s;
            if (half && ++halves < 2) {
                continue;
            }
            int bit = half ? 1 : 0;
            halves = 0;
            if (count < 0) {
                count = bit == 1 && zeros >= 8 ? 0 : -1;
                zeros = bit == 0 ? zeros + 1 : 0;
            } else if (++count <= 8) {
                value = value << 1 | bit;
                if (count == 8) {
                    return value;
                }
            }
        }
        return -1;
    }

    private static byte[] encrypt(byte[] tracks) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
            return cipher.doFinal(Arrays.copyOf(tracks, (tracks.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    /**
     * The phone's audio track as the plugged reader hears it.
     */
    @Implements(AudioTrack.class)
    public static class Jack extends ShadowAudioTrack {
        @Override
        @Implementation
        protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
            if (plugged != null) {
                plugged.hear(Arrays.copyOfRange(audioData, offsetInBytes, offsetInBytes + sizeInBytes));
            }
            return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        }
    }
}
