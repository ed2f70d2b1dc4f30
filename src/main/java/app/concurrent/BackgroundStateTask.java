/*
 * Runnable that pushes one fixed payload into a media3 BackgroundThreadStateHandler, using
 * caseIndex to choose between an asynchronous update and a direct background state set.
 */
package app.concurrent;

import androidx.media3.common.util.BackgroundThreadStateHandler;

import com.google.common.base.Functions;

public final class BackgroundStateTask implements Runnable {
    public final int caseIndex;
    public final BackgroundThreadStateHandler handler;
    public final Object payload;

    public BackgroundStateTask(BackgroundThreadStateHandler handler, Object payload, int caseIndex) {
        this.caseIndex = caseIndex;
        this.handler = handler;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                // Both functions passed here are constant, so the result is payload whatever state
                // they are applied to.
                this.handler.updateStateAsync(Functions.constant(this.payload), Functions.constant(this.payload));
                return;
            default:
                this.handler.setStateInBackground(this.payload);
                return;
        }
    }
}
