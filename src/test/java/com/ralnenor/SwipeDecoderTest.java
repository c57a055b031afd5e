/*
 * Feeds audio from A100Reader.signal into SwipeDecoder sample by sample and passes each completed
 * frame through SwipeParser to card data or a KSN. The tests check that clean, noisy, offset or
 * inverted audio yields exactly the encoded frame. Noise or cut-off audio completes no frame and
 * leaves the decoder idle. SwipeParser rejects damaged frames, bad fields and a KSN frame where
 * card data is expected. One decoder serves every feed in a test, and firstByte keeps only the
 * first byte read across them.
 */
package com.ralnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnenor.sim.A100Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Random;

/** SwipeDecoder and SwipeParser on the reader's signals, as AudioSwipeReader drives them. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDecoderTest {
    /**
     * A format-6 frame holding the reader's encoding of a track with PAN, name and expiry 2512.
     */
    private static final byte[] CARD = A100Reader.frame(6,
            A100Reader.readCard("%B4111111111111111^DOE/JOHN^2512101000000000000000?"));
    private final SwipeDecoder decoder = new SwipeDecoder(DeviceBase.createSource(false), 2000, 44100,
            DeviceBase.createSink(), null, 0);
    /**
     * The first byte read while in DATA, kept across feeds; -1 until one is read.
     */
    private int firstByte = -1;

    /** Feeds silence, the samples, then silence; returns the frames completed. */
    private int feed(short[] samples) {
        int frames = 0;
        // The new array starts zeroed, so the samples sit between 1000 silent samples on each
        // side.
        short[] all = new short[samples.length + 2000];
        System.arraycopy(samples, 0, all, 1000, samples.length);
        for (short sample : all) {
            frames += decoder.feed(sample) ? 1 : 0;
            // Reads one byte only once, so the test can check that the frame starts with the
            // format id.
            if (firstByte < 0 && decoder.getState() == DecoderState.Status.DATA && decoder.hasData()) {
                firstByte = decoder.readByte();
            }
        }
        return frames;
    }

    private static HashMap<String, String> parse(byte[] frame) {
        byte[] data = SwipeParser.demodulate(frame);
        HashMap<String, String> cardData = new HashMap<>();
        SwipeParser.parseCardData(data, cardData);
        // Returns null when verification fails, so a rejected card shows up as assertNull.
        return SwipeParser.verifyCardData(data, cardData) ? cardData : null;
    }

    @Test
    public void goodSignalGivesTheCardAndTheKsn() {
        assertEquals(1, feed(A100Reader.signal(CARD)));
        assertEquals(SwipeParser.Format.FORMAT_ID_6.id(), firstByte);
        assertArrayEquals(CARD, decoder.getFrame());
        HashMap<String, String> cardData = parse(decoder.getFrame());
        // Only the first six and last four digits of 4111111111111111 survive masking.
        assertEquals("411111******1111", cardData.get("maskedPAN"));
        assertEquals("2512", cardData.get("expiryDate"));
        assertEquals("DOE/JOHN", cardData.get("cardHolderName"));
        // The tracks come as hex, so 112 characters are 56 bytes.
        assertEquals(112, cardData.get("encTracks").length());

        // A 10-byte KSN sent in a frame of type 0x4B comes back from extractKsn as 20 upper-case
        // hex digits.
        byte[] ksn = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};
        assertEquals(1, feed(A100Reader.signal(A100Reader.frame(0x4B, ksn))));
        assertEquals("FFFF9876543210E00001", SwipeParser.extractKsn(SwipeParser.demodulate(decoder.getFrame())));
    }

    @Test
    public void noisyOffsetOrInvertedSignalGivesTheSameFrame() {
        Random random = new Random(1);
        short[] noise = new short[3000];
        for (int i = 0; i < noise.length; i++) {
            // Noise within ±800 must not be taken for a signal.
            noise[i] = (short) (random.nextInt(1600) - 800);
        }
        assertEquals(0, feed(noise));
        assertEquals(DecoderState.Status.IDLE, decoder.getState());

        short[] signal = A100Reader.signal(CARD);
        for (int i = 0; i < signal.length; i++) {
            // The signal at two-thirds amplitude, shifted by 9000 with jitter from -3000 to 2999,
            // must still give the same bytes.
            signal[i] = (short) (signal[i] * 2 / 3 + 9000 + random.nextInt(6000) - 3000);
        }
        assertEquals(1, feed(signal));
        assertArrayEquals(CARD, decoder.getFrame());

        signal = A100Reader.signal(CARD);
        for (int i = 0; i < signal.length; i++) {
            // Inverted polarity must give the same frame.
            signal[i] = (short) -signal[i];
        }
        assertEquals(1, feed(signal));
        assertArrayEquals(CARD, decoder.getFrame());
    }

    @Test
    public void cutOffOrDamagedFramesAreNotCards() {
        short[] signal = A100Reader.signal(CARD);
        // Two-thirds of the signal ends mid-frame, so no frame completes and the decoder goes back
        // to IDLE.
        short[] cut = new short[signal.length * 2 / 3];
        System.arraycopy(signal, 0, cut, 0, cut.length);
        assertEquals(0, feed(cut));
        assertEquals(DecoderState.Status.IDLE, decoder.getState());

        byte[] damaged = CARD.clone();
        // Flipping one bit still lets the decoder complete a frame, but demodulate rejects it and
        // returns null, which errorFor maps to DECODE_SWIPE_FAIL.
        damaged[10] ^= 0x10;
        assertEquals(1, feed(A100Reader.signal(damaged)));
        assertNull(SwipeParser.demodulate(decoder.getFrame()));
        assertEquals(CardReader.CardReaderError.DECODE_SWIPE_FAIL, SwipeParser.errorFor(null));
        assertFalse(SwipeParser.isEmptyFrame(null));
        // A three-byte frame is too short to demodulate.
        assertNull(SwipeParser.demodulate(new byte[]{6, 5, 3}));

        assertTrue(SwipeParser.isEmptyFrame(SwipeParser.demodulate(A100Reader.frame(6, new byte[0]))));
        // Nine bytes, one fewer than the KSN above, give no KSN.
        assertEquals("", SwipeParser.extractKsn(SwipeParser.demodulate(A100Reader.frame(0x4B, new byte[9]))));
    }

    @Test
    public void cardDataIsVerified() {
        // An unreadable stripe, a month 13, tracks not in whole blocks, a cut field, a KSN frame
        assertNull(parse(A100Reader.frame(6, A100Reader.readCard("%B4111^"))));
        assertNull(parse(A100Reader.frame(6, A100Reader.readCard("%B4111111111111111^DOE/JOHN^2513?"))));
        // Each field is a length byte followed by its bytes; the last field holds three bytes,
        // which is not a whole block.
        byte[] fields = {4, '4', '1', '1', '1', 4, '2', '5', '1', '2', 0, 3, 1, 2, 3};
        assertNull(parse(A100Reader.frame(52, fields)));
        byte[] card = SwipeParser.demodulate(CARD);
        // The tracks' length byte, before their 56 bytes, runs past the end
        card[card.length - 57] = (byte) 0xFF;
        // Parsed without verification, the overrunning tracks field is left out of the map.
        HashMap<String, String> cardData = new HashMap<>();
        SwipeParser.parseCardData(card, cardData);
        assertNull(cardData.get("encTracks"));
        // Card bytes wrapped in a KSN frame are not taken as a card.
        assertNull(parse(A100Reader.frame(0x4B, SwipeParser.demodulate(CARD))));
    }
}
