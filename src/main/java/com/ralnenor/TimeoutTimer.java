/*
 * Runs at most one countdown at a time: startTimer cancels any pending one, then calls the
 * listener once after the given number of seconds, and the per-second ticks do nothing.
 */
package com.ralnenor;

import android.os.CountDownTimer;

public class TimeoutTimer {
    private CountDownTimer timer;

    public interface TimeoutListener {
        void onTimeout();
    }

    public void startTimer(final int seconds, final TimeoutListener listener) {
        cancelTimer();
        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                listener.onTimeout();
            }
        };
        timer.start();
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
