package app.platform.dispatch;

import android.content.IntentSender;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.CopyOnWriteArraySet;

// Runs one of several calls, chosen by `kind`, with a captured target, an int and one more argument.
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
				((DrmSessionEventListener) argument).onDrmSessionAcquired(((DrmSessionEventListener.EventDispatcher) target).windowIndex,
						((DrmSessionEventListener.EventDispatcher) target).mediaPeriodId, index);
				break;
			case 1:
				// The argument is passed uncast for the two profile installer kinds. A DeviceProfileWriter
				// reports only to the DiagnosticsCallback it was made with, which it keeps privately.
				break;
			case 2:
				((ProfileInstaller.DiagnosticsCallback) target).onResultReceived(index, argument);
				break;
			case 3:
				((ActivityResultRegistry) target).dispatchResult(index, ((ActivityResultContract.SynchronousResult) argument).getValue());
				break;
			case 4:
				((ActivityResultRegistry) target).dispatchResult(index, Activity.RESULT_CANCELED, new Intent()
						.setAction(ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
						.putExtra(ActivityResultContracts.StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION, (IntentSender.SendIntentException) argument));
				break;
			default:
				// The default branch, so an unlisted kind casts `target` to CopyOnWriteArraySet.
				for (Object listener : (CopyOnWriteArraySet) target) {
					((ListenerSet.Event) argument).invoke(listener);
				}
				break;
		}
	}
}
