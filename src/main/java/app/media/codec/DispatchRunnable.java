/*
 * Bundles a target, an argument and a kind so one call can be deferred and run later as a
 * Runnable. The calls cover renderer and media source events, print job results, back handling,
 * window layout, fonts, Sentry scope observers, audio setup and lock managers. Kinds 0, 27, 28 and
 * any kind above 28 do nothing when run. Kind 21 ends by throwing.
 */
package app.media.codec;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Choreographer;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.WakeLockManager;
import androidx.media3.common.util.WifiLockManager;
import androidx.media3.exoplayer.CodecParameters;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import io.sentry.Breadcrumb;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.android.replay.ScreenshotRecorder;
import io.sentry.cache.PersistingScopeObserver;
import io.sentry.protocol.Contexts;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

import net.nfet.flutter.printing.PrintingJob;

public final class DispatchRunnable implements Runnable {
    // Selects which deferred call run() performs.
    public final int kind;
/**
 * Usually the receiver of the call, but in kinds 8 and 20 the argument is the receiver. Kind 24
 * ignores target, and kind 11 uses neither field.
 */
public final Object target;
public final Object argument;

public DispatchRunnable(Object target, Object argument, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
}

public final void run() {
    switch (this.kind) {
    case 0:
        // Reading the source into the holder is protected (readSource) and its buffers private in
        // MediaCodecRenderer.
        return;
    case 1:
        ((Consumer) target).accept((MediaSourceEventListener) argument);
        return;
    case 2:
        ((VideoRendererEventListener.EventDispatcher) target).videoCodecParametersChanged((CodecParameters) argument);
        return;
    case 3:
        ((VideoRendererEventListener.EventDispatcher) target).videoSizeChanged((VideoSize) argument);
        return;
    case 4:
        ((VideoRendererEventListener.EventDispatcher) target).videoCodecError((Exception) argument);
        return;
    case 5:
        ((VideoRendererEventListener.EventDispatcher) target).decoderReleased((String) argument);
        return;
    case 6:
        // The boolean array is handed over as is; its contents are read by PrintingJob.
        PrintingJob.onCompleted((PrintingJob) target, (boolean[]) argument);
        return;
    case 7:
        PrintingJob.onRasterError((PrintingJob) target, (Exception) argument);
        return;
    case 8:
        ((OnBackPressedDispatcher) argument).setOnBackInvokedDispatcher(((ComponentActivity) target).getOnBackInvokedDispatcher());
        return;
    case 9:
        ((SidecarWindowBackend.WindowLayoutChangeCallbackWrapper) target).getCallback().accept((WindowLayoutInfo) argument);
        return;
    case 10:
        ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
        return;
    case 11:
        // The collector keeps this thread's Choreographer privately; this gets it made.
        Choreographer.getInstance();
        return;
    case 12:
        ((NdkScopeObserver) target).addBreadcrumb((Breadcrumb) argument);
        return;
    case 13:
        ((NdkScopeObserver) target).setUser((User) argument);
        return;
    case 14:
        ((ScreenshotRecorder) target).capture();
        return;
    case 15:
        ((PersistingScopeObserver) target).setReplayId((SentryId) argument);
        return;
    case 16:
        ((PersistingScopeObserver) target).setUser((User) argument);
        return;
    case 17:
        ((PersistingScopeObserver) target).addBreadcrumb((Breadcrumb) argument);
        return;
    case 18:
        ((PersistingScopeObserver) target).setContexts((Contexts) argument);
        return;
    case 19:
        ((PersistingScopeObserver) target).setTransaction((String) argument);
        return;
    case 20:
        ((Runnable) argument).run();
        return;
    case 21:
        // The violation is logged before it is thrown, so the message is recorded even if the
        // throw ends the thread that runs this.
        Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + target, (Violation) argument);
        throw (Violation) argument;
    case 22:
        // The audio manager is fetched before the condition opens, so a thread waiting on the
        // condition can continue only after the lookup is done.
        AudioManagerCompat.getAudioManager((Context) target);
        ((ConditionVariable) argument).open();
        return;
    case 23:
        ((BackgroundThreadStateHandler) target).updateStateAsync(Functions.identity(), (Function) argument);
        return;
    case 24:
        // The context here is the argument; target is ignored.
        NetworkTypeObserver.getInstance((Context) argument);
        return;
    case 25:
        ((WakeLockManager) target).setEnabled(false);
        return;
    case 26:
        ((WifiLockManager) target).setEnabled(false);
        return;
    case 27:
        // The listener reports its events only to its private PlaybackSession.
        return;
    case 28:
        // As above, for a network event.
        return;
    default:
        // As above, for a playback error event.
        return;
}
}
}
