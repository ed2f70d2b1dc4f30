/*
 * Holds either a load-start event or a position discontinuity and replays it to listeners. The
 * five-argument constructor stores a load start under any chosen kind. The four-argument
 * constructor fixes kind to 1 and reuses the same fields for old and new positions and the reason.
 * invoke serves AnalyticsListeners and switches on kind. accept serves MediaSourceEventListeners
 * and always assumes the load-start form.
 */
package app.analytics.events;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class LoadEventConsumer implements Consumer, ListenerSet.Event {
    /**
     * The int passed as the last argument of onLoadStarted, or the discontinuity reason when kind
     * is 1.
     */
    public final int index;
// Selects which call invoke() makes.
public final int kind;
public final Object eventTime;
public final Object info;
public final Object extra;

public LoadEventConsumer(Object eventTime, LoadEventInfo info, MediaLoadData extra, int index, int kind) {
    this.kind = kind;
    this.eventTime = eventTime;
    this.info = info;
    this.extra = extra;
    this.index = index;
}

/**
 * info and extra hold the old and new positions here, so these instances must not reach accept,
 * which casts them to load types.
 */
public LoadEventConsumer(AnalyticsListener.EventTime eventTime, Player.PositionInfo oldPosition,
                               Player.PositionInfo newPosition, int reason) {
    this.kind = 1; this.eventTime = eventTime;
    this.index = reason;
    this.info = oldPosition;
    this.extra = newPosition;
}

/**
 * kind is ignored here; eventTime must be a MediaSourceEventListener.EventDispatcher.
 */
public final void accept(Object listener) {
    ((MediaSourceEventListener)listener).onLoadStarted(((MediaSourceEventListener.EventDispatcher)this.eventTime).windowIndex,
            ((MediaSourceEventListener.EventDispatcher)this.eventTime).mediaPeriodId, (LoadEventInfo)this.info, (MediaLoadData)this.extra, this.index);
}

/**
 * Each branch calls both overloads of its event: the older one without the int and the newer one
 * with it, so listeners overriding either form are reached.
 */
public final void invoke(Object listener) {
    switch (this.kind) {
    case 1:
        ((AnalyticsListener)listener).onPositionDiscontinuity((AnalyticsListener.EventTime)this.eventTime, this.index);
        ((AnalyticsListener)listener).onPositionDiscontinuity((AnalyticsListener.EventTime)this.eventTime,
                (Player.PositionInfo)this.info, (Player.PositionInfo)this.extra, this.index);
        return;
    }
    ((AnalyticsListener)listener).onLoadStarted((AnalyticsListener.EventTime)this.eventTime, (LoadEventInfo)this.info,
            (MediaLoadData)this.extra);
    ((AnalyticsListener)listener).onLoadStarted((AnalyticsListener.EventTime)this.eventTime, (LoadEventInfo)this.info,
            (MediaLoadData)this.extra, this.index);
}
}
