/*
 * Checks that CardIcon starts with the default card drawable on its second child and the CVC
 * drawable on its first. It then checks that the brand image follows the type detected from each
 * number, and that setting a side cross-fades between the two images. After each side change the
 * main looper is idled for 300 ms, so the flip has finished before alpha and scale are read.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.ralnenor.views.CardIcon;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardIconTest {

    @Test
    public void showsBrandAndFlipsToCvc() {
        Context context = RuntimeEnvironment.getApplication();
        CardIcon icon = new CardIcon(context, null);
        ImageView cvc = (ImageView) icon.getChildAt(0);
        ImageView brand = (ImageView) icon.getChildAt(1);
        assertEquals(drawable("checkout_default_card"), shownId(brand));
        assertEquals(drawable("checkout_card_cvc"), shownId(cvc));

        // Each pair is a number and the drawable its brand should show; the name doubles as the
        // assertion message, so a failure names the brand.
        String[][] cards = {{"4111111111111111", "checkout_card_visa"}, {"5555555555554444", "checkout_card_master"},
                {"378282246310005", "checkout_card_amex"}, {"6011111111111117", "checkout_card_discover"}};
        for (String[] card : cards) {
            icon.setCardType(CardValidator.detectCardType(card[0]));
            assertEquals(card[1], drawable(card[1]), shownId(brand));
        }

        icon.setSide(CardIcon.CardSide.BACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // On BACK the brand image is fully transparent and the CVC image is opaque at full width.
        assertEquals(0f, brand.getAlpha(), 0f);
        assertEquals(1f, cvc.getAlpha(), 0f);
        assertEquals(1f, cvc.getScaleX(), 0f);

        icon.setSide(CardIcon.CardSide.FRONT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, brand.getAlpha(), 0f);
        assertEquals(1f, brand.getScaleX(), 0f);
        assertEquals(0f, cvc.getAlpha(), 0f);
    }

    /**
     * Fails at once on an unknown name, so a missing resource is not mistaken for a mismatch
     * against id 0.
     */
    private static int drawable(String name) {
        int id = ResourceHelper.getResourceId(RuntimeEnvironment.getApplication(), "drawable", name);
        assertNotEquals(name, 0, id);
        return id;
    }

    private static int shownId(ImageView view) {
        // Robolectric records the resource id a drawable was created from, which tells which image
        // the view shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
