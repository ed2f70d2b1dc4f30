package app.platform.dispatch;

import androidx.media3.exoplayer.drm.ExoMediaDrm;

/**
 * Has no body of its own; everything it provides comes from the interface.
 */
public final class DefaultDrmProvider implements ExoMediaDrm.Provider {}
