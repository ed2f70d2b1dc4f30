package app.media.codec;

import android.content.Context;
import android.graphics.Typeface;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.TrackChangeEvent;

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
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import com.google.common.base.Function;

import io.sentry.Breadcrumb;
import io.sentry.ILogger;
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.android.replay.ScreenshotRecorder;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;
import io.sentry.cache.PersistingScopeObserver;
import io.sentry.protocol.Contexts;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

import java.util.concurrent.atomic.AtomicBoolean;

import net.nfet.flutter.printing.PrintingJob;

/**
 * Packs a target, an argument and a kind so that one Runnable type can carry many different
 * deferred calls.
 */
public final class DispatchRunnable implements Runnable {
    // Selects which deferred call run() performs.
    public final int kind;
public final Object target;
public final Object argument;

/**
 * The kind must match the types of target and argument, since run() casts both without checking.
 */
public DispatchRunnable(Object target, Object argument, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
}

/**
 * Each case casts target and argument to that kind's types; a mismatch throws ClassCastException
 * when the runnable executes, not when it is built.
 */
public final void run() {
    switch (this.kind) {
    case 0:
        MediaCodecRenderer.a((MediaCodecRenderer) target, (FormatHolder) argument);
        return;
    case 1:
        MediaSourceEventListener.EventDispatcher.a((Consumer) target, (MediaSourceEventListener) argument);
        return;
    case 2:
        VideoRendererEventListener.EventDispatcher.k((VideoRendererEventListener.EventDispatcher) target,
                (CodecParameters) argument);
        return;
    case 3:
        VideoRendererEventListener.EventDispatcher.f((VideoRendererEventListener.EventDispatcher) target,
                (VideoSize) argument);
        return;
    case 4:
        VideoRendererEventListener.EventDispatcher.b((VideoRendererEventListener.EventDispatcher) target,
                (Exception) argument);
        return;
    case 5:
        VideoRendererEventListener.EventDispatcher.i((VideoRendererEventListener.EventDispatcher) target,
                (String) argument);
        return;
    case 6:
        // The argument is a boolean array here, not a single Boolean, and is passed on as that
        // array.
        PrintingJob.f((PrintingJob) target, (boolean[]) argument);
        return;
    case 7:
        PrintingJob.a((PrintingJob) target, (Exception) argument);
        return;
    case 8:
        ComponentActivity.b((ComponentActivity) target, (OnBackPressedDispatcher) argument);
        return;
    case 9:
        SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a((SidecarWindowBackend.WindowLayoutChangeCallbackWrapper) target,
                (WindowLayoutInfo) argument);
        return;
    case 10:
        ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback) target, (Typeface) argument);
        return;
    case 11:
        SentryFrameMetricsCollector.a((SentryFrameMetricsCollector) target, (ILogger) argument);
        return;
    case 12:
        NdkScopeObserver.d((NdkScopeObserver) target, (Breadcrumb) argument);
        return;
    case 13:
        NdkScopeObserver.a((NdkScopeObserver) target, (User) argument);
        return;
    case 14:
        ScreenshotRecorder.b((ScreenshotRecorder) target, (ViewHierarchyNode) argument);
        return;
    case 15:
        PersistingScopeObserver.e((PersistingScopeObserver) target, (SentryId) argument);
        return;
    case 16:
        PersistingScopeObserver.c((PersistingScopeObserver) target, (User) argument);
        return;
    case 17:
        PersistingScopeObserver.k((PersistingScopeObserver) target, (Breadcrumb) argument);
        return;
    case 18:
        PersistingScopeObserver.j((PersistingScopeObserver) target, (Contexts) argument);
        return;
    case 19:
        PersistingScopeObserver.g((PersistingScopeObserver) target, (String) argument);
        return;
    case 20:
        PersistingScopeObserver.i((PersistingScopeObserver) target, (Runnable) argument);
        return;
    case 21:
        // For this kind the target is a String, not an object that receives the call.
        FragmentStrictMode.a((String) target, (Violation) argument);
        return;
    case 22:
        // For this kind the target is a Context.
        AudioManagerCompat.a((Context) target, (ConditionVariable) argument);
        return;
    case 23:
        BackgroundThreadStateHandler.a((BackgroundThreadStateHandler) target, (Function) argument);
        return;
    case 24:
        NetworkTypeObserver.a((NetworkTypeObserver) target, (Context) argument);
        return;
    case 25:
        WakeLockManager.b((WakeLockManager) target, (AtomicBoolean) argument);
        return;
    case 26:
        WifiLockManager.b((WifiLockManager) target, (AtomicBoolean) argument);
        return;
    case 27:
        MediaMetricsListener.d((MediaMetricsListener) target, (TrackChangeEvent) argument);
        return;
    case 28:
        MediaMetricsListener.c((MediaMetricsListener) target, (NetworkEvent) argument);
        return;
    // Any kind above 28, or a negative kind, lands here and is treated as a playback error event.
    default:
        MediaMetricsListener.a((MediaMetricsListener) target, (PlaybackErrorEvent) argument);
        return;
}
}
}
