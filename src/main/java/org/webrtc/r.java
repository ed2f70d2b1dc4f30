package org.webrtc;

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
                ((TextureBufferImpl) this.b).release();
                break;
            case 1:
                ((EglRenderer) this.b).releaseEglSurface((Runnable) this.c);
                break;
            case 2:
                ((EglRenderer) this.b).release();
                break;
            case 3:
                ((VideoFileRenderer) this.b).onFrame((VideoFrame) this.c);
                break;
            case 4:
                ((VideoFileRenderer) this.b).release();
                break;
            default:
                ((VideoSource) this.b).getCapturerObserver().onFrameCaptured((VideoFrame) this.c);
                break;
        }
    }
}
