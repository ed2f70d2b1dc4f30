package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one of several two-argument actions on the captured objects; {@code a} picks which.
 */
public final class r implements Runnable {
    public final Object b;

    public final Object c;

    public final int a;

    public r(Object first, Object second, int kind) {
        this.a = kind;
        this.b = first;
        this.c = second;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                TextureBufferImpl.b((TextureBufferImpl) this.b, (TextureBufferImpl.RefCountMonitor) this.c);
                break;
            case 1:
                EglRenderer.a((EglRenderer) this.b, (Runnable) this.c);
                break;
            case 2:
                EglRenderer.d((EglRenderer) this.b, (CountDownLatch) this.c);
                break;
            case 3:
                VideoFileRenderer.a((VideoFileRenderer) this.b, (VideoFrame) this.c);
                break;
            case 4:
                VideoFileRenderer.c((VideoFileRenderer) this.b, (CountDownLatch) this.c);
                break;
            default:
                VideoSource.c((VideoSource) this.b, (VideoFrame) this.c);
                break;
        }
    }
}
