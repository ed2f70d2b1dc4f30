package app.concurrent;

import androidx.media3.common.util.BackgroundThreadStateHandler;

/**
 * caseIndex 0 forwards the payload to one handler routine, and all other values go to the second.
 */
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
                BackgroundThreadStateHandler.b(this.handler, this.payload);
                return;
            default:
                BackgroundThreadStateHandler.c(this.handler, this.payload);
                return;
        }
    }
}
