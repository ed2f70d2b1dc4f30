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
                this.b.stopListening();
                break;
            case 1:
                this.b.forceFrame();
                break;
            case 2:
                this.b.dispose();
                break;
            default:
                // Returning the texture frame is private to SurfaceTextureHelper; its frame's release does it.
                break;
        }
    }
}
