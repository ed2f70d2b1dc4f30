/*
 * Delivers a deferred load-canceled or load-completed event to a MediaSourceEventListener. The
 * window index and period id come from the stored dispatcher, and the load info and data come from
 * the stored fields.
 */
package app.analytics.events;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class MediaLoadConsumer implements Consumer {
    // Selects which dispatcher call accept() makes.
    public final int kind;
public final MediaSourceEventListener.EventDispatcher dispatcher;
public final LoadEventInfo loadInfo;
public final MediaLoadData loadData;

public MediaLoadConsumer(MediaSourceEventListener.EventDispatcher dispatcher,
                                         LoadEventInfo loadInfo, MediaLoadData loadData, int loadKind) {
    this.kind = loadKind; this.dispatcher = dispatcher; this.loadInfo = loadInfo; this.loadData = loadData;
}

/**
 * Kind 0 means canceled; every other kind, including negative ones, reports completion.
 */
public final void accept(Object listener) {
    switch (this.kind) {
    default:
        ((MediaSourceEventListener)listener).onLoadCompleted(this.dispatcher.windowIndex, this.dispatcher.mediaPeriodId, this.loadInfo, this.loadData);
        break; 
    
    case 0:
        ((MediaSourceEventListener)listener).onLoadCanceled(this.dispatcher.windowIndex, this.dispatcher.mediaPeriodId, this.loadInfo, this.loadData);
        break; 
   
    }
}
}
