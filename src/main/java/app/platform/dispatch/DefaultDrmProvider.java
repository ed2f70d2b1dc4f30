package app.platform.dispatch;

import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;

import java.util.UUID;

/**
 * Provides the framework's MediaDrm for a scheme, as FrameworkMediaDrm.DEFAULT_PROVIDER does.
 */
public final class DefaultDrmProvider implements ExoMediaDrm.Provider {
	@Override
	public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
		return FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid);
	}
}
