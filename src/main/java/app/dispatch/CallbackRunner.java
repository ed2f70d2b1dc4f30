/*
 * Runs one fixed action against a stored target when invoked as a Runnable, with the integer kind
 * choosing both the action and the type the target is cast to. The constructor stores both values
 * once; run reads them and casts target for the chosen case, so a target of the wrong type for its
 * kind fails with ClassCastException when run, not when built. Several kinds do nothing, and any
 * kind outside 0 to 18 falls through to the connectivity report.
 */
package app.dispatch;

public final class CallbackRunner implements Runnable {
    public CallbackRunner(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    /**
     * Receiver of the selected action; its expected type changes with kind, and for kind 14 it is
     * a File to delete rather than an object whose method is called.
     */
    public final Object target;
    // Selects which task runs against the target.
    public final int kind;
    @Override public final void run() {
        // Kinds 0, 2, 3 and 18 break without doing anything, so a runner built with one of them
        // has no effect when run.
        switch (kind) {
            case 0: {
                // HlsSampleStreamWrapper.Callback is package-private in media3-exoplayer-hls; no public
                // call tells it the wrapper is prepared.
                break;
            }
            case 1: {
                ((android.os.HandlerThread) target).quit();
                break;
            }
            case 2: {
                // Loading the next manifest is private to SsMediaSource (startLoadingManifest).
                break;
            }
            case 3: {
                // The pending-flush count it lowers is private to PlaybackVideoGraphWrapper.
                break;
            }
            case 4: {
                net.nfet.flutter.printing.PrintingJob.onDialogLeft((net.nfet.flutter.printing.PrintingJob) target);
                break;
            }
            case 5: {
                ((androidx.activity.ComponentDialog) target).onBackPressed();
                break;
            }
            case 6: {
                ((androidx.activity.FullyDrawnReporter) target).removeReporter();
                break;
            }
            // Pause is dispatched before stop, so observers see the two transitions in that order.
            case 7: {
                ((androidx.lifecycle.ProcessLifecycleOwner) target).dispatchPauseIfNeeded$lifecycle_process_release();
                ((androidx.lifecycle.ProcessLifecycleOwner) target).dispatchStopIfNeeded$lifecycle_process_release();
                break;
            }
            // Hands the consumer a layout whose feature list is empty, meaning no display features
            // are reported for the window.
            case 8: {
                ((androidx.core.util.Consumer) target).accept(new androidx.window.layout.WindowLayoutInfo(java.util.Collections.emptyList()));
                break;
            }
            case 9: {
                androidx.core.app.ActivityCompat.recreate((android.app.Activity) target);
                break;
            }
            case 10: {
                io.flutter.plugin.platform.PlatformViewsController.disposePlatformViews((io.flutter.plugin.platform.PlatformViewsController) target);
                break;
            }
            case 11: {
                ((io.sentry.android.replay.ReplayIntegration) target).stop();
                break;
            }
            case 12: {
                io.sentry.android.replay.RootViewsSpy.Companion.install();
                break;
            }
            case 13: {
                ((io.sentry.android.replay.WindowRecorder) target).resume();
                break;
            }
            // Deletes the file or directory tree at the path held in target.
            case 14: {
                io.sentry.util.FileUtils.deleteRecursively((java.io.File) target);
                break;
            }
            case 15: {
                ((io.flutter.plugin.common.MethodChannel.Result) target).notImplemented();
                break;
            }
            case 16: {
                ((androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector) target).release();
                break;
            }
            // Sends onReleased to each listener registered in the set, applying the method
            // reference once per listener.
            case 17: {
                ((androidx.media3.common.util.ListenerSet<androidx.media3.exoplayer.audio.AudioOutput.Listener>) target).sendEvent(androidx.media3.exoplayer.audio.AudioOutput.Listener::onReleased);
                break;
            }
            case 18: {
                // Reporting skipped silence is private to DefaultAudioSink.
                break;
            }
            // Reached for every kind not listed above, including negative values, and makes the
            // receiver send its current connection types.
            default: {
                dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver.sendConnectionTypes((dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver) target);
                break;
            }
        }
    }
}
