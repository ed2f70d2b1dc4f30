package org.webrtc;

/**
 * Runs one of four SurfaceTextureHelper actions; {@code kind} picks which.
 */
public final class SurfaceTextureHelperRunnable implements Runnable {
    public final SurfaceTextureHelper helper;

    public final int kind;

    public SurfaceTextureHelperRunnable(SurfaceTextureHelper helper, int kind) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 act on the helper. Any other kind runs nothing, so a wrong kind passes
        // silently rather than throwing.
        switch (this.kind) {
            case 0:
                this.helper.stopListening();
                break;
            case 1:
                this.helper.forceFrame();
                break;
            case 2:
                this.helper.dispose();
                break;
            default:
                // Returning the texture frame is private to SurfaceTextureHelper; its frame's release does it.
                break;
        }
    }
}
