package com.galvolia.calls.api;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * The view a call's video is drawn in. Its renderer gets an EGL context only when call media
 * starts; until then only the plain view settings below are kept.
 */
public class GalvoliaVideoView extends SurfaceViewRenderer {

    public GalvoliaVideoView(Context context) {
        super(context);
    }

    public GalvoliaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * FILL crops the frame to cover the whole view; FIT shows the whole frame, with bars where the
     * shapes differ.
     */
    public void scaleToFill(boolean fill) {
        setScalingType(fill ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    /**
     * A picture-in-picture view is drawn above the fullscreen one.
     */
    public void enablePip(boolean pip) {
        // A SurfaceView's z-order has to be set before its window is attached, so call this before
        // the view is shown.
        setZOrderMediaOverlay(pip);
    }

    public void enableHardwareScaler(boolean enable) {
        setEnableHardwareScaler(enable);
    }

    public void enableMirror(boolean mirror) {
        setMirror(mirror);
    }

    public void stop() {
        // Frees the renderer's EGL resources; the view must be initialised again before it can
        // draw more frames.
        release();
    }
}
