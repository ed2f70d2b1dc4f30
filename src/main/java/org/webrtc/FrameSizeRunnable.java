/*
 * Holds a width and height so that one of two frame size updates can run later as a Runnable. Kind
 * 0 sets a SurfaceTextureHelper's texture size; any other kind reports a resolution change to a
 * SurfaceViewRenderer with rotation 0.
 */
package org.webrtc;

/**
 * Passes two int values to a SurfaceTextureHelper (kind 0) or SurfaceViewRenderer action.
 */
public final class FrameSizeRunnable implements Runnable {
    public final Object target;

    public final int width;

    public final int height;

    public final int kind;

    public FrameSizeRunnable(Object target, int width, int height, int kind) {
        this.kind = kind;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // The target is cast according to kind, so a target of the other type throws
        // ClassCastException when the task runs.
        switch (this.kind) {
            case 0:
                ((SurfaceTextureHelper) this.target).setTextureSize(this.width, this.height);
                break;
            default:
                ((SurfaceViewRenderer) this.target).onFrameResolutionChanged(this.width, this.height, 0);
                break;
        }
    }
}
