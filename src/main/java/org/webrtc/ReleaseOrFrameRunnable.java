/*
 * Holds a target and an optional argument so that one of six deferred actions can be posted as a
 * Runnable. Kinds 0 to 4 release a texture buffer, an EGL surface or a renderer, or feed or
 * release a VideoFileRenderer; any other kind hands the frame in second to the VideoSource's
 * capturer observer.
 */
package org.webrtc;

/**
 * Runs one of several two-argument actions on the captured objects; {@code kind} picks which.
 */
public final class ReleaseOrFrameRunnable implements Runnable {
    public final Object first;

    public final Object second;

    public final int kind;

    public ReleaseOrFrameRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // first and second are cast per kind; kinds 0, 2 and 4 never read second.
        switch (this.kind) {
            case 0:
                ((TextureBufferImpl) this.first).release();
                break;
            case 1:
                ((EglRenderer) this.first).releaseEglSurface((Runnable) this.second);
                break;
            case 2:
                ((EglRenderer) this.first).release();
                break;
            case 3:
                ((VideoFileRenderer) this.first).onFrame((VideoFrame) this.second);
                break;
            case 4:
                ((VideoFileRenderer) this.first).release();
                break;
            default:
                ((VideoSource) this.first).getCapturerObserver().onFrameCaptured((VideoFrame) this.second);
                break;
        }
    }
}
