package org.webrtc;

/**
 * Runs one of two EglThread actions; {@code a} picks which.
 */
public final class h implements Runnable {
    public final EglThread b;

    public final int a;

    public h(EglThread thread, int kind) {
        this.a = kind;
        this.b = thread;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                this.b.onRenderWindowOpen();
                break;
            default:
                this.b.onRenderWindowClose();
                break;
        }
    }
}
