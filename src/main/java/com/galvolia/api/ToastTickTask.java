/*
 * Posted once per tick; it cancels the current toast and stores a fresh long one with the same
 * message.
 */
package com.galvolia.api;

import android.widget.Toast;

class ToastTickTask implements Runnable {

    final ToastCountdown countdown;
    public ToastTickTask(ToastCountdown countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        // Cancelling first stops toasts piling up behind one another.
        countdown.toast.cancel();
        countdown.toast = Toast.makeText(countdown.context, countdown.message, Toast.LENGTH_LONG);
        countdown.toast.show();
    }
}
