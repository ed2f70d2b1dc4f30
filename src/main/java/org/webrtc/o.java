package org.webrtc;

/**
 * Runs one of four SurfaceTextureHelper actions; {@code a} picks which.
 */
public final class o implements Runnable {
    public final SurfaceTextureHelper b;

    public final int a;

    public o(SurfaceTextureHelper helper, int kind) {
        this.a = kind;
        this.b = helper;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                SurfaceTextureHelper.c(this.b);
                break;
            case 1:
                SurfaceTextureHelper.b(this.b);
                break;
            case 2:
                SurfaceTextureHelper.a(this.b);
                break;
            default:
                SurfaceTextureHelper.g(this.b);
                break;
        }
    }
}
