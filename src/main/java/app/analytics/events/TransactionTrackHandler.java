package app.analytics.events;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.MethodChannel;
import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.flutter.SentryFlutterPlugin;

import java.util.List;

/**
 * Three untyped fields serve four interfaces; each method reads them as different types.
 */
public final class TransactionTrackHandler implements Consumer, Scope.IWithTransaction, ScopeCallback {
    public final Object first;
    public final Object second;
    public final Object third;

    public TransactionTrackHandler(final Object first, final Object second, final Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Here the fields are read as the selector parameters and two strings. The text track infos
     * DefaultTrackSelector makes from them are of a private type, so none is made here.
     */
    public final List create(final int rendererIndex, final TrackGroup group, final int[] support) {
        return ImmutableList.of();
    }

    public final void accept(final Object listener) {
        ((MediaSourceEventListener)listener).onUpstreamDiscarded(((MediaSourceEventListener.EventDispatcher)this.first).windowIndex, (MediaSource.MediaPeriodId)this.second, (MediaLoadData)this.third);
    }

    /**
     * Here the second field is passed on as an uncast Object.
     */
    public final void run(final IScope scope) {
        SentryFlutterPlugin.setContexts((String)this.first, this.second, (MethodChannel.Result)this.third, scope);
    }

    /**
     * The stored transaction becomes the scope's when the scope has none (the one given to this
     * callback).
     */
    public final void accept(final ITransaction transaction) {
        if (transaction == null) {
            ((IScope)this.second).setTransaction((ITransaction)this.third);
        }
    }
}
