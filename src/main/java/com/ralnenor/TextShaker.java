/*
 * Builds, without starting, an animator that turns a TextView red at once and shakes it, swinging
 * translationX toward -16 pixels in two cycles over 400 ms. The caller must start it, and the
 * original color returns only when clear is true.
 */
package com.ralnenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

public final class TextShaker {
    public static ObjectAnimator shakeText(final TextView target, final boolean clear) {
        final int originalColor = target.getCurrentTextColor();
        target.setTextColor(Color.RED);
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationX", -16);
        animator.setDuration(400);
        animator.setInterpolator(new CycleInterpolator(2));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (clear)
                    target.setTextColor(originalColor);
            }
        });
        return animator;
    }
}
