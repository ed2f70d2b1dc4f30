package app.dispatch;

/**
 * Runnable whose single task against the target is picked by kind; each kind requires its own
 * target type.
 */
public final class CallbackRunner implements Runnable {
    public CallbackRunner(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    public final Object target;
    // Selects which task runs against the target.
    public final int kind;
    @Override public final void run() {
        // The kind values are positional, so inserting or reordering a case changes what existing
        // callers run.
        switch (kind) {
            case 0: {
                ((androidx.media3.exoplayer.hls.HlsSampleStreamWrapper.Callback) target).onPrepared();
                break;
            }
            // Quits the thread's looper, and any messages still queued are dropped.
            case 1: {
                ((android.os.HandlerThread) target).quit();
                break;
            }
            case 2: {
                androidx.media3.exoplayer.smoothstreaming.SsMediaSource.a((androidx.media3.exoplayer.smoothstreaming.SsMediaSource) target);
                break;
            }
            case 3: {
                androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper.b((androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper) target);
                break;
            }
            case 4: {
                net.nfet.flutter.printing.PrintingJob.c((net.nfet.flutter.printing.PrintingJob) target);
                break;
            }
            case 5: {
                androidx.activity.ComponentDialog.b((androidx.activity.ComponentDialog) target);
                break;
            }
            case 6: {
                androidx.activity.FullyDrawnReporter.a((androidx.activity.FullyDrawnReporter) target);
                break;
            }
            case 7: {
                androidx.lifecycle.ProcessLifecycleOwner.a((androidx.lifecycle.ProcessLifecycleOwner) target);
                break;
            }
            case 8: {
                androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0.a((androidx.core.util.Consumer) target);
                break;
            }
            case 9: {
                androidx.core.app.ActivityCompat.a((android.app.Activity) target);
                break;
            }
            case 10: {
                io.flutter.plugin.platform.PlatformViewsController.b((io.flutter.plugin.platform.PlatformViewsController) target);
                break;
            }
            case 11: {
                io.sentry.android.replay.ReplayIntegration.b((io.sentry.android.replay.ReplayIntegration) target);
                break;
            }
            case 12: {
                io.sentry.android.replay.RootViewsSpy.Companion.a((io.sentry.android.replay.RootViewsSpy) target);
                break;
            }
            case 13: {
                io.sentry.android.replay.WindowRecorder.a((io.sentry.android.replay.WindowRecorder) target);
                break;
            }
            case 14: {
                io.sentry.android.replay.capture.BufferCaptureStrategy.d((java.io.File) target);
                break;
            }
            // Answers the channel call as not implemented.
            case 15: {
                ((io.flutter.plugin.common.MethodChannel.Result) target).notImplemented();
                break;
            }
            case 16: {
                androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector.N((androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector) target);
                break;
            }
            case 17: {
                androidx.media3.exoplayer.audio.AudioTrackAudioOutput.b((androidx.media3.common.util.ListenerSet) target);
                break;
            }
            case 18: {
                androidx.media3.exoplayer.audio.DefaultAudioSink.b((androidx.media3.exoplayer.audio.DefaultAudioSink) target);
                break;
            }
            // Every value not listed above, including negatives and values above 18, falls through
            // to the connectivity receiver, so its target must be a ConnectivityBroadcastReceiver.
            default: {
                dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver.a((dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver) target);
                break;
            }
        }
    }
}
