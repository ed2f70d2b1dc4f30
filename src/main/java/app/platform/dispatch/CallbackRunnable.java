package app.platform.dispatch;

import android.content.IntentSender;

import androidx.activity.ComponentActivity$activityResultRegistry$1;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.profileinstaller.DeviceProfileWriter;
import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.CopyOnWriteArraySet;

// Runs one of several static calls, chosen by `kind`, with a captured target, an int and one more argument.
public final class CallbackRunnable implements Runnable {

	/**
	 * Chooses the call in run(); kinds 0 through 4 are listed and any other value runs the
	 * ListenerSet call.
	 */
	public final int kind;
	public final Object target;
	public final Object argument;
	public final int index;

	/**
	 * Parameter order differs from field order: index precedes kind, and the argument comes last.
	 */
	public CallbackRunnable(Object target, int index, int kind, Object argument) {
		this.kind = kind;
		this.target = target;
		this.index = index;
		this.argument = argument;
	}

	/** Constructor for the DrmSessionEventListener call (kind 0). */
	public CallbackRunnable(DrmSessionEventListener.EventDispatcher eventDispatcher,
	                        DrmSessionEventListener listener, int index) {
		// Fixes the kind at 0 so the DRM call always receives the listener as its argument.
		this.kind = 0;
		this.target = eventDispatcher;
		this.argument = listener;
		this.index = index;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) target,
						(DrmSessionEventListener) argument, index);
				break;
			case 1:
				// The argument is passed uncast for the two profile installer kinds.
				DeviceProfileWriter.a((DeviceProfileWriter) target, index, argument);
				break;
			case 2:
				ProfileInstaller.a((ProfileInstaller.DiagnosticsCallback) target, index, argument);
				break;
			case 3:
				ComponentActivity$activityResultRegistry$1.d((ComponentActivity$activityResultRegistry$1) target,
						index, (ActivityResultContract.SynchronousResult) argument);
				break;
			case 4:
				ComponentActivity$activityResultRegistry$1.c((ComponentActivity$activityResultRegistry$1) target,
						index, (IntentSender.SendIntentException) argument);
				break;
			default:
				// The default branch, so an unlisted kind casts `target` to CopyOnWriteArraySet.
				ListenerSet.a((CopyOnWriteArraySet) target, index, (ListenerSet.Event) argument);
				break;
		}
	}
}
