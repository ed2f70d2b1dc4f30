/*
 * Serves as the callback object for several unrelated interfaces, covering media3 listener events,
 * a Tink primitive factory and Sentry scope and options callbacks. Each instance holds two untyped
 * values plus a kind code. Each method casts eventTime and payload to the types its interface
 * needs. Only accept(Object), invoke and run read kind; the other methods use the two values the
 * same way for any kind. A kind that does not match the stored value types fails with
 * ClassCastException when the callback fires, not at construction.
 */
package app.analytics.events;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.KeyRequestInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import com.google.crypto.tink.internal.KeysetHandleInterface;
import com.google.crypto.tink.internal.PrimitiveRegistry;
import com.google.crypto.tink.internal.PrimitiveWrapper;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.PropagationContext;
import io.sentry.Baggage;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.SentryLevel;
import io.sentry.Sentry;
import io.sentry.SentryOptions;
import io.sentry.android.core.AnrV2Integration;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.cache.AndroidEnvelopeCache;
import io.sentry.flutter.SentryFlutterPlugin;
import io.sentry.util.HintUtils;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

public final class EventDispatchCallback implements Consumer, VideoPlayer.DisposeHandler, PrimitiveWrapper.PrimitiveFactory,
        HintUtils.SentryConsumer, ScopeCallback, Scope.IWithTransaction, Sentry.OptionsConfiguration,
        Scope.IWithPropagationContext, ListenerSet.Event {
    // Selects which call the switch-based callbacks make.
    public final int kind;
/**
 * For media events this is the event time or dispatcher; for the other callbacks it is their first
 * input: the registry, plugin, options or key string.
 */
public final Object eventTime;
public final Object payload;

/**
 * No checks are made here, so the kind and the two values must be chosen together by the caller.
 */
public EventDispatchCallback(Object eventTime, Object payload, int kind) {
    this.kind = kind;
    this.eventTime = eventTime;
    this.payload = payload;
}

/**
 * The transaction handed in is ignored; the scope held in payload has its transaction cleared
 * unconditionally.
 */
public final void accept(ITransaction transaction) {
    ((IScope)this.payload).clearTransaction();
}

/**
 * Kind 0 forwards a downstream format change to a MediaSourceEventListener; every other kind
 * treats the argument as an AnrV2Hint instead of a listener.
 */
public final void accept(Object listener) {
    switch (this.kind) {
    case 0:
        ((MediaSourceEventListener)listener).onDownstreamFormatChanged(((MediaSourceEventListener.EventDispatcher)this.eventTime).windowIndex,
                ((MediaSourceEventListener.EventDispatcher)this.eventTime).mediaPeriodId, (MediaLoadData)this.payload);
        return;
    }
    // Writes the ANR marker AndroidEnvelopeCache.lastReportedAnr reads; the cache does it only privately.
    final SentryAndroidOptions options = (SentryAndroidOptions)this.payload;
    // try-with-resources closes the stream whether or not the write succeeds.
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(options.getCacheDirPath(), AndroidEnvelopeCache.LAST_ANR_REPORT))) {
        // The hint's timestamp is written as decimal text, so a timestamp of 1500 becomes the four
        // bytes "1500".
        out.write(String.valueOf(((AnrV2Integration.AnrV2Hint)listener).timestamp()).getBytes());
    } catch (java.io.IOException e) {
        // The failure is logged and swallowed, so processing of the hint goes on without the
        // marker.
        options.getLogger().log(SentryLevel.ERROR, "Error writing the ANR marker to the disk", e);
    }
}

/**
 * Asks the registry in eventTime for a primitive of the wrapper's input class built from the
 * entry's key; GeneralSecurityException from the registry propagates to the caller.
 */
public final Object create(KeysetHandleInterface.Entry entry) throws GeneralSecurityException {
    return ((PrimitiveRegistry)this.eventTime).getPrimitive(entry.getKey(), ((PrimitiveWrapper)this.payload).getInputPrimitiveClass());
}

/**
 * Kinds 9 to 18 each map to one AnalyticsListener call; any other kind reports changed available
 * commands.
 */
public final void invoke(final Object listener) {
    switch (this.kind) {
    case 9:
        ((AnalyticsListener)listener).onAudioAttributesChanged((AnalyticsListener.EventTime)this.eventTime, (AudioAttributes)this.payload);
        return;
    case 10:
        ((AnalyticsListener)listener).onMetadata((AnalyticsListener.EventTime)this.eventTime, (Metadata)this.payload);
        return;
    case 11:
        ((AnalyticsListener)listener).onPlaybackParametersChanged((AnalyticsListener.EventTime)this.eventTime, (PlaybackParameters)this.payload);
        return;
    case 12:
        ((AnalyticsListener)listener).onCues((AnalyticsListener.EventTime)this.eventTime, (List)this.payload);
        return;
    case 13:
        ((AnalyticsListener)listener).onTracksChanged((AnalyticsListener.EventTime)this.eventTime, (Tracks)this.payload);
        return;
    case 14:
        ((AnalyticsListener)listener).onCues((AnalyticsListener.EventTime)this.eventTime, (CueGroup)this.payload);
        return;
    case 15:
        ((AnalyticsListener)listener).onDeviceInfoChanged((AnalyticsListener.EventTime)this.eventTime, (DeviceInfo)this.payload);
        return;
    case 16:
        ((AnalyticsListener)listener).onMediaMetadataChanged((AnalyticsListener.EventTime)this.eventTime, (MediaMetadata)this.payload);
        return;
    case 17:
        ((AnalyticsListener)listener).onVideoSizeChanged((AnalyticsListener.EventTime)this.eventTime, (VideoSize)this.payload);
        ((AnalyticsListener)listener).onVideoSizeChanged((AnalyticsListener.EventTime)this.eventTime, ((VideoSize)this.payload).width, ((VideoSize)this.payload).height, 0,
                ((VideoSize)this.payload).pixelWidthHeightRatio);
        return;
    case 18:
        ((AnalyticsListener)listener).onDrmKeysLoaded((AnalyticsListener.EventTime)this.eventTime);
        ((AnalyticsListener)listener).onDrmKeysLoaded((AnalyticsListener.EventTime)this.eventTime, (KeyRequestInfo)this.payload);
        return;
    }
    ((AnalyticsListener)listener).onAvailableCommandsChanged((AnalyticsListener.EventTime)this.eventTime, (Player.Commands)this.payload);
}

public final void configure(final SentryOptions options) {
    // The options passed in must be SentryAndroidOptions, or the cast throws before
    // configureOptions runs.
    SentryFlutterPlugin.configureOptions((SentryFlutterPlugin)this.eventTime, (Map)this.payload, (SentryAndroidOptions)options);
}

public final void accept(PropagationContext context) {
    final Baggage baggage = context.getBaggage();
    // Only mutable baggage is filled, and freezing it afterwards makes later calls on the same
    // context do nothing.
    if (baggage.isMutable()) {
        baggage.setValuesFromScope((IScope)this.payload, (SentryOptions)this.eventTime);
        baggage.freeze();
    }
}

/**
 * Kind 4 builds a TransactionTrackHandler from eventTime, this scope and payload. That handler
 * installs payload as the transaction only when the scope has none. Other kinds pass the key
 * string, result and scope to removeContexts.
 */
public final void run(IScope scope) {
    switch (this.kind) {
    case 4:
        scope.withTransaction(new TransactionTrackHandler(this.eventTime, scope, this.payload));
        return;
    }
    SentryFlutterPlugin.removeContexts((String)this.eventTime, (MethodChannel.Result)this.payload, scope);
}
}
