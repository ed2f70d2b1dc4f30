package app.platform.compat;

import android.view.View;

import java.util.List;

/**
 * One class that implements many callback interfaces; kind picks the body where a method signature
 * is shared.
 */
public final class MultiCallbackAdapter implements io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler, io.flutter.plugin.common.BasicMessageChannel.Reply, androidx.media3.exoplayer.source.ProgressiveMediaExtractor.Factory, androidx.media3.exoplayer.trackselection.DefaultTrackSelector.TrackInfo.Factory, io.flutter.plugins.videoplayer.platformview.PlatformVideoViewFactory.VideoPlayerProvider, androidx.media3.extractor.BinarySearchSeeker.SeekTimestampConverter, io.flutter.util.ViewUtils.ViewVisitor, androidx.media3.container.ReorderingBufferQueue.OutputConsumer, androidx.media3.common.util.Consumer, com.google.android.gms.tasks.OnSuccessListener, io.sentry.ScopeCallback, io.sentry.SentryOptions.BeforeSendReplayCallback, io.sentry.util.HintUtils.SentryHintFallback, io.sentry.Scope.IWithPropagationContext, com.google.gson.internal.ObjectConstructor {
    public MultiCallbackAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    public final Object target;
    // Selects which callback body runs where an interface method is shared by several uses.
    public final int kind;
    @Override public void onSuccess(Object r) {
        ((com.baseflow.geolocator.location.PositionChangedCallback) target).onPositionChanged((android.location.Location) r);
    }
    @Override public void reply(Object input) {
        io.flutter.embedding.engine.systemchannels.KeyEventChannel.a((io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler) target, input);
    }
    @Override public boolean run(View view) {
        return io.flutter.util.ViewUtils.a((Class[]) target, view);
    }
    /**
     * Kind 12 needs a SentryGestureListener, 13 a BufferCaptureStrategy, and any other value a
     * SessionCaptureStrategy; a mismatched target throws ClassCastException.
     */
    @Override public void run(io.sentry.IScope scope) {
        switch (kind) {
            case 12: {
                io.sentry.android.core.internal.gestures.SentryGestureListener.c((io.sentry.android.core.internal.gestures.SentryGestureListener) target, scope);
                break;
            }
            case 13: {
                io.sentry.android.replay.capture.BufferCaptureStrategy.b((io.sentry.android.replay.capture.BufferCaptureStrategy) target, scope);
                break;
            }
            default: {
                io.sentry.android.replay.capture.SessionCaptureStrategy.c((io.sentry.android.replay.capture.SessionCaptureStrategy) target, scope);
                break;
            }
        }
    }
    @Override public void accept(io.sentry.PropagationContext context) {
        io.sentry.util.TracingUtils.b((io.sentry.IScope) target, context);
    }
    /**
     * Kind 8 sends cues to a SubtitleExtractor; any other value appends to an
     * ImmutableList.Builder, and the argument must be CuesWithTiming.
     */
    @Override public void accept(Object t) {
        switch (kind) {
            case 8: {
                androidx.media3.extractor.text.SubtitleExtractor.a((androidx.media3.extractor.text.SubtitleExtractor) target, (androidx.media3.extractor.text.CuesWithTiming) t);
                break;
            }
            default: {
                ((com.google.common.collect.ImmutableList.Builder) target).add((androidx.media3.extractor.text.CuesWithTiming) t);
                break;
            }
        }
    }
    /**
     * Kind 16 needs an ILogger target; any other value needs a SentryNullableConsumer.
     */
    @Override public void accept(Object output, Class type) {
        switch (kind) {
            case 16: {
                io.sentry.util.HintUtils.a((io.sentry.ILogger) target, output, type);
                break;
            }
            default: {
                io.sentry.util.HintUtils.b((io.sentry.util.HintUtils.SentryNullableConsumer) target, output, type);
                break;
            }
        }
    }
    /**
     * Kind 7 needs a FragmentedMp4Extractor target; any other value needs a SeiReader.
     */
    @Override public void consume(long sampleCount, androidx.media3.common.util.ParsableByteArray input) {
        switch (kind) {
            case 7: {
                androidx.media3.extractor.mp4.FragmentedMp4Extractor.b((androidx.media3.extractor.mp4.FragmentedMp4Extractor) target, sampleCount, input);
                break;
            }
            default: {
                androidx.media3.extractor.ts.SeiReader.a((androidx.media3.extractor.ts.SeiReader) target, sampleCount, input);
                break;
            }
        }
    }
    @Override public List create(int id, androidx.media3.common.TrackGroup group, int[] threshold) {
        return androidx.media3.exoplayer.trackselection.DefaultTrackSelector.b((androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters) target, id, group, threshold);
    }
    /**
     * Kind 19 expects a Constructor target; any other value expects a Class, so a mismatch throws
     * ClassCastException.
     */
    @Override public Object construct() {
        switch (kind) {
            case 19: {
                return com.google.gson.internal.ConstructorConstructor.q((java.lang.reflect.Constructor) target);
            }
            default: {
                return com.google.gson.internal.ConstructorConstructor.e((Class) target);
            }
        }
    }
    @Override public long timeUsToTargetTime(long timeUs) {
        // Maps a time in microseconds to a sample number.
        return ((androidx.media3.extractor.FlacStreamMetadata) target).getSampleNumber(timeUs);
    }
}
