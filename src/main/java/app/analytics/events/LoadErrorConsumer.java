/*
 * Carries one load-error report and delivers it to either an AnalyticsListener (invoke) or a
 * MediaSourceEventListener (accept). The dispatcher field is cast differently on each path. It
 * must hold an EventTime for invoke and an EventDispatcher for accept, so an instance serves only
 * the path it was built for.
 */
package app.analytics.events;

import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

public final class LoadErrorConsumer implements Consumer, ListenerSet.Event {
    public final Object dispatcher;
public final LoadEventInfo loadInfo;
public final MediaLoadData loadData;
public final IOException exception;
public final boolean wasCanceled;

public LoadErrorConsumer(final Object dispatcher, final LoadEventInfo loadInfo, final MediaLoadData loadData, final IOException exception, final boolean wasCanceled) {
    this.dispatcher = dispatcher;
    this.loadInfo = loadInfo;
    this.loadData = loadData;
    this.exception = exception;
    this.wasCanceled = wasCanceled;
}

/**
 * The exception and the wasCanceled flag are passed through unchanged; nothing here decides
 * whether the error is fatal.
 */
public void invoke(final Object listener) {
    final AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime)this.dispatcher;
    ((AnalyticsListener)listener).onLoadError(eventTime, this.loadInfo, this.loadData, this.exception, this.wasCanceled);
}

/**
 * Window index and period id are read from the dispatcher at call time, not copied at
 * construction.
 */
public void accept(final Object listener) {
    final MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher)this.dispatcher;
    ((MediaSourceEventListener)listener).onLoadError(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.loadInfo, this.loadData, this.exception, this.wasCanceled);
}
}
