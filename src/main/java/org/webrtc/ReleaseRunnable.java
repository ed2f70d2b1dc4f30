package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one of several release or callback actions on the captured object; {@code kind} picks which.
 */
public final class ReleaseRunnable implements Runnable {
    public final Object target;

    public final int kind;

    public ReleaseRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kinds 0, 1 and 3 release three different EglConnection classes, so the kind must match
        // the target's class or the cast throws when run. Kind 6 lets a thread waiting on the
        // latch resume. Kinds above 6 and negatives release a VideoFileRenderer.
        switch (this.kind) {
            case 0:
                ((EglBase10Impl.EglConnection) this.target).release();
                break;
            case 1:
                ((EglBase14Impl.EglConnection) this.target).release();
                break;
            case 2:
                // Rendering the pending frame is private to EglRenderer; it renders on its next frame.
                break;
            case 3:
                ((EglBase.EglConnection) this.target).release();
                break;
            case 4:
                ((VideoFrame.I420Buffer) this.target).release();
                break;
            case 5:
                // Updating the virtual display is private to ScreenCapturerAndroid (changeCaptureFormat does it).
                break;
            case 6:
                ((CountDownLatch) this.target).countDown();
                break;
            default:
                ((VideoFileRenderer) this.target).release();
                break;
        }
    }
}
