/*
 * Lets one small object stand in for many unrelated callback interfaces across Flutter, media,
 * Sentry, Gson and location code by forwarding each call to a stored target. Methods that serve a
 * single use ignore kind and cast target to what they need; methods whose signature is shared by
 * several uses switch on kind. The case values differ across switches (7, 8, 12, 13, 16, 19), and
 * any other kind takes each switch's default. A target of the wrong type for the method called
 * fails with ClassCastException.
 */
package app.platform.compat;

import android.view.View;

import java.util.List;

public final class MultiCallbackAdapter implements io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler, io.flutter.plugin.common.BasicMessageChannel.Reply, androidx.media3.exoplayer.source.ProgressiveMediaExtractor.Factory, io.flutter.plugins.videoplayer.platformview.PlatformVideoViewFactory.VideoPlayerProvider, io.flutter.util.ViewUtils.ViewVisitor, androidx.media3.container.ReorderingBufferQueue.OutputConsumer, androidx.media3.common.util.Consumer, com.google.android.gms.tasks.OnSuccessListener, io.sentry.ScopeCallback, io.sentry.SentryOptions.BeforeSendReplayCallback, io.sentry.util.HintUtils.SentryHintFallback, io.sentry.Scope.IWithPropagationContext, com.google.gson.internal.ObjectConstructor {
    public MultiCallbackAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    /**
     * Its runtime type depends on the method in use: a position callback, key event handler, class
     * array, capture strategy, list builder, reader, logger, consumer, constructor, class,
     * extractors factory or FLAC metadata.
     */
    public final Object target;
    // Selects which callback body runs where an interface method is shared by several uses.
    public final int kind;
    /**
     * Forwards each result the task delivers as a position change to the callback in target.
     */
    @Override public void onSuccess(Object r) {
        ((com.baseflow.geolocator.location.PositionChangedCallback) target).onPositionChanged((android.location.Location) r);
    }
    @Override public void onFrameworkResponse(boolean isEventHandled) {
        ((io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler) target).onFrameworkResponse(isEventHandled);
    }
    @Override public void reply(Object input) {
        // Routes the channel reply through KeyEventChannel.handleReply together with the handler
        // in target.
        io.flutter.embedding.engine.systemchannels.KeyEventChannel.handleReply((io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler) target, input);
    }
    @Override public boolean run(View view) {
        // Target holds a class array; the visitor's result is whether the view is an instance of
        // any of those classes.
        return io.flutter.util.ViewUtils.isOfAnyType((Class[]) target, view);
    }
    @Override public void run(io.sentry.IScope scope) {
        // Kind 13 reads the replay id from a buffer capture strategy and every kind other than 12
        // and 13 from a session capture strategy.
        switch (kind) {
            case 12: {
                scope.clearTransaction();
                break;
            }
            case 13: {
                scope.setReplayId(((io.sentry.android.replay.capture.BufferCaptureStrategy) target).getCurrentReplayId());
                break;
            }
            default: {
                scope.setReplayId(((io.sentry.android.replay.capture.SessionCaptureStrategy) target).getCurrentReplayId());
                break;
            }
        }
    }
    /**
     * The passed context is ignored; the scope in target gets a newly created propagation context,
     * replacing whatever it held.
     */
    @Override public void accept(io.sentry.PropagationContext context) {
        ((io.sentry.IScope) target).setPropagationContext(new io.sentry.PropagationContext());
    }
    @Override public void accept(Object t) {
        // Kind 8 does nothing with the cues; any other kind appends them to the list builder in
        // target, so a value of another type throws ClassCastException.
        switch (kind) {
            case 8: {
                // Writing the cues out is private to SubtitleExtractor (its samples and cue encoder).
                break;
            }
            default: {
                ((com.google.common.collect.ImmutableList.Builder) target).add((androidx.media3.extractor.text.CuesWithTiming) t);
                break;
            }
        }
    }
    @Override public void accept(Object output, Class type) {
        // Kind 16 logs, through the logger in target, that output is not an instance of type;
        // other kinds pass output to the nullable consumer and ignore type.
        switch (kind) {
            case 16: {
                io.sentry.util.LogUtils.logNotInstanceOf(type, output, (io.sentry.ILogger) target);
                break;
            }
            default: {
                ((io.sentry.util.HintUtils.SentryNullableConsumer) target).accept(output);
                break;
            }
        }
    }
    @Override public void consume(long sampleCount, androidx.media3.common.util.ParsableByteArray input) {
        // Kind 7 does nothing with the samples; any other kind hands them to the SEI reader in
        // target.
        switch (kind) {
            case 7: {
                // The CEA-608/708 outputs the samples go to are private to FragmentedMp4Extractor.
                break;
            }
            default: {
                ((androidx.media3.extractor.ts.SeiReader) target).consume(sampleCount, input);
                break;
            }
        }
    }
    /**
     * Ignores all arguments and returns an empty immutable list.
     */
    public List create(int id, androidx.media3.common.TrackGroup group, int[] threshold) {
        // The image track infos DefaultTrackSelector makes here are of a private type.
        return com.google.common.collect.ImmutableList.of();
    }
    @Override public Object construct() {
        // Kind 19 calls a no-argument constructor reflectively; other kinds allocate the class
        // without running any constructor, so its fields keep default values. Both wrap failures
        // in RuntimeException naming the target.
        switch (kind) {
            case 19: {
                try {
                    return ((java.lang.reflect.Constructor) target).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Failed to invoke constructor " + target + " with no args", e);
                }
            }
            default: {
                try {
                    return com.google.gson.internal.UnsafeAllocator.INSTANCE.newInstance((Class) target);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to create instance of " + target, e);
                }
            }
        }
    }
    @Override public androidx.media3.exoplayer.source.ProgressiveMediaExtractor createProgressiveMediaExtractor(androidx.media3.exoplayer.analytics.PlayerId playerId) {
        // The player id is unused; each call wraps the same extractors factory in a new adapter.
        return new androidx.media3.exoplayer.source.BundledExtractorsAdapter((androidx.media3.extractor.ExtractorsFactory) target);
    }
    @Override public io.sentry.SentryReplayEvent execute(io.sentry.SentryReplayEvent event, io.sentry.Hint hint) {
        // Returns the replay event unchanged, so nothing is dropped or edited before sending.
        return event;
    }
    public long timeUsToTargetTime(long timeUs) {
        // Maps a time in microseconds to the FLAC sample number at that time, using the stream
        // metadata in target.
        return ((androidx.media3.extractor.FlacStreamMetadata) target).getSampleNumber(timeUs);
    }
}
