package org.webrtc;

/**
 * Passes two int values to a SurfaceTextureHelper (kind 0) or SurfaceViewRenderer action.
 */
public final class p implements Runnable {
    public final Object d;

    public final int b;

    public final int c;

    public final int a;

    public p(Object target, int firstValue, int secondValue, int kind) {
        this.a = kind;
        this.d = target;
        this.b = firstValue;
        this.c = secondValue;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                ((SurfaceTextureHelper) this.d).setTextureSize(this.b, this.c);
                break;
            default:
                ((SurfaceViewRenderer) this.d).onFrameResolutionChanged(this.b, this.c, 0);
                break;
        }
    }
}
