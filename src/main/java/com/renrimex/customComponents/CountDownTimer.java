package com.renrimex.customComponents;

/**
 * The framework's count-down timer, under the name the screens import.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    /**
     * Same arguments as the framework timer: total time and tick interval, both in milliseconds.
     */
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
