package app.platform.dispatch;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

// Runs one of three DRM event calls, chosen by `kind`, for a captured dispatcher and listener.
public final class DrmDispatchRunnable implements Runnable {

	/**
	 * Values other than 0 and 1 run the third call.
	 */
	public final int kind;
	public final DrmSessionEventListener.EventDispatcher dispatcher;
	public final DrmSessionEventListener listener;

	public DrmDispatchRunnable(DrmSessionEventListener.EventDispatcher dispatcher,
	                           DrmSessionEventListener listener, int kind) {
		this.kind = kind;
		this.dispatcher = dispatcher;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Each branch passes the same dispatcher and listener; only the listener call differs.
		switch (kind) {
			case 0:
				listener.onDrmSessionReleased(dispatcher.windowIndex, dispatcher.mediaPeriodId);
				break;
			case 1:
				listener.onDrmKeysRemoved(dispatcher.windowIndex, dispatcher.mediaPeriodId);
				break;
			default:
				listener.onDrmKeysRestored(dispatcher.windowIndex, dispatcher.mediaPeriodId);
				break;
		}
	}
}
