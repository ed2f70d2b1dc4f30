/*
 * Countdown that re-shows a toast on every tick. onTick posts a ToastTickTask to the handler, and
 * that task swaps the toast field for a fresh one. onFinish does nothing, so the last toast simply
 * runs out its own duration.
 */
package com.galvolia.api;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

class ToastCountdown extends CountDownTimer {

    final Handler handler;
    /**
     * Not final because ToastTickTask replaces it on each tick.
     */
    Toast toast;
    final Context context;
    final String message;

    public ToastCountdown(long millisInFuture, long countDownInterval, Handler handler
            , Toast toast, Context context, String message) {
        // millisInFuture is the total run time and countDownInterval the interval between onTick calls, both
        // in milliseconds.
        super(millisInFuture, countDownInterval);
        this.handler = handler;
        this.toast = toast;
        this.context = context;
        this.message = message;
    }

    @Override
    public void onTick(long l) {
        // Posting runs the toast work on the handler's thread rather than the timer's callback.
        handler.post(new ToastTickTask(this));
    }

    @Override
    public void onFinish() {

    }
}
