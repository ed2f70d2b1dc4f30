/*
 * Defers one call, picked by `kind`, on a target with up to two arguments, so the work can be
 * handed to an executor or handler as a plain Runnable. The constructor only stores its inputs as
 * Object, and every cast happens inside run. An argument of the wrong type for its kind therefore
 * fails with ClassCastException when the task executes, not when it is built. No field changes
 * after construction, so each run repeats the same call.
 */
package app.platform.dispatch;

import android.media.AudioTrack;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeyRequestInfo;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.eyedeadevelopment.fluttertts.FlutterTtsPlugin;

import io.sentry.IScope;
import io.sentry.SpanContext;
import io.sentry.android.replay.ScreenshotRecorder;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.cache.PersistingScopeObserver;
import io.sentry.flutter.SentryFlutterReplayRecorder;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

// Runs one of several calls, chosen by `kind`, with three captured arguments
// cast to the types that call expects.
public final class DispatchRunnable implements Runnable {

	/**
	 * Selects the branch in run: 0 to 10 each name one call, and every other value reaches the
	 * default.
	 */
	public final int kind;
	public final Object target;
	/**
	 * Kinds 3, 7, 8, 9 and the default never read this; they use at most target and secondArg.
	 */
	public final Object firstArg;
	public final Object secondArg;

	/**
	 * Takes kind last, after the three objects, unlike the field order.
	 */
	public DispatchRunnable(Object target, Object firstArg, Object secondArg, int kind) {
		this.kind = kind;
		this.target = target;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				((DrmSessionEventListener) firstArg).onDrmSessionManagerError(((DrmSessionEventListener.EventDispatcher) target).windowIndex,
						((DrmSessionEventListener.EventDispatcher) target).mediaPeriodId, (Exception) secondArg);
				break;
			// Both overloads of onDrmKeysLoaded are invoked for one event, first the two-argument
			// form and then the form carrying the KeyRequestInfo.
			case 1:
				((DrmSessionEventListener) firstArg).onDrmKeysLoaded(((DrmSessionEventListener.EventDispatcher) target).windowIndex,
						((DrmSessionEventListener.EventDispatcher) target).mediaPeriodId);
				((DrmSessionEventListener) firstArg).onDrmKeysLoaded(((DrmSessionEventListener.EventDispatcher) target).windowIndex,
						((DrmSessionEventListener.EventDispatcher) target).mediaPeriodId, (KeyRequestInfo) secondArg);
				break;
			case 2:
				((VideoRendererEventListener.EventDispatcher) target).inputFormatChanged((Format) firstArg, (DecoderReuseEvaluation) secondArg);
				break;
			case 3:
				((ScreenshotRecorder) target).capture();
				break;
			case 4:
				((PersistingScopeObserver) target).setTrace((SpanContext) firstArg, (IScope) secondArg);
				break;
			case 5:
				// A static helper that receives the recorder as its first parameter instead of an
				// instance call; firstArg must be a String or null.
				SentryFlutterReplayRecorder.startRecording((SentryFlutterReplayRecorder) target, (String) firstArg,
						(ScreenshotRecorderConfig) secondArg);
				break;
			case 6:
				// secondArg is passed uncast, so any object, or null, is accepted as the call's
				// argument.
				FlutterTtsPlugin.invokeMethod((FlutterTtsPlugin) target, (String) firstArg, secondArg);
				break;
			case 7:
				((EglRenderer) target).removeFrameListener((EglRenderer.FrameListener) secondArg);
				break;
			case 8:
				((EglRenderer) target).removeRenderListener((EglRenderer.RenderListener) secondArg);
				break;
			case 9:
				((VideoFileRenderer) target).onFrame((VideoFrame) secondArg);
				break;
			case 10:
				((AudioRendererEventListener.EventDispatcher) target).inputFormatChanged((Format) firstArg, (DecoderReuseEvaluation) secondArg);
				break;
			default:
				// The default branch, so any unlisted kind lands here and casts `target` to
				// AudioTrack.
				// Releasing the track on AudioTrackAudioOutput's release executor is private to it.
				((AudioTrack) target).release();
				break;
		}
	}
}
