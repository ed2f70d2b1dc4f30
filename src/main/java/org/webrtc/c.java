package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one of several release or callback actions on the captured object; {@code a} picks which.
 */
public final class c implements Runnable {
    public final Object b;

    public final int a;

    public c(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                ((EglBase10Impl.EglConnection) this.b).release();
                break;
            case 1:
                ((EglBase14Impl.EglConnection) this.b).release();
                break;
            case 2:
                // Rendering the pending frame is private to EglRenderer; it renders on its next frame.
                break;
            case 3:
                ((EglBase.EglConnection) this.b).release();
                break;
            case 4:
                ((VideoFrame.I420Buffer) this.b).release();
                break;
            case 5:
                // Updating the virtual display is private to ScreenCapturerAndroid (changeCaptureFormat does it).
                break;
            case 6:
                ((CountDownLatch) this.b).countDown();
                break;
            default:
                ((VideoFileRenderer) this.b).release();
                break;
        }
    }
}
