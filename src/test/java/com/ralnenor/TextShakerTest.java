/*
 * Checks that TextShaker.shakeText with true turns the text red at once and returns a 400 ms
 * translationX animator with a cycle interpolator. Once that animator has run, the original colour
 * is back and the view sits at its starting offset.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Looper;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextShakerTest {

    @Test
    public void shakesRedThenRestoresColour() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setTextColor(Color.BLUE);

        ObjectAnimator shake = TextShaker.shakeText(text, true);
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals("translationX", shake.getPropertyName());
        assertEquals(400, shake.getDuration());
        assertTrue(shake.getInterpolator() instanceof CycleInterpolator);

        shake.start();
        // 500 ms of looper time runs past the 400 ms duration, so the animation has ended and its
        // colour restore has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.BLUE, text.getCurrentTextColor());
        // A cycle interpolator ends where it began, so the translation comes back to about 0.
        assertEquals(0f, text.getTranslationX(), 0.01f);
    }
}
