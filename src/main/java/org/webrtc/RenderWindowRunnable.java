/*
 * Lets an EglThread's render window open or close notification run as a posted task. Kind 0 calls
 * onRenderWindowOpen; any other value calls onRenderWindowClose.
 */
package org.webrtc;

/**
 * Runs one of two EglThread actions; {@code kind} picks which.
 */
public final class RenderWindowRunnable implements Runnable {
    public final EglThread thread;

    public final int kind;

    public RenderWindowRunnable(EglThread thread, int kind) {
        this.kind = kind;
        this.thread = thread;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.thread.onRenderWindowOpen();
                break;
            default:
                this.thread.onRenderWindowClose();
                break;
        }
    }
}
