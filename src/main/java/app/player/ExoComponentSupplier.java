/*
 * Supplies one media3 player component built from the stored Context, with caseIndex choosing
 * which: the AudioManager, a renderers factory, a media source factory with default extractors, a
 * track selector, or the shared bandwidth meter.
 */
package app.player;

import android.content.Context;

import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.common.base.Supplier;

public final class ExoComponentSupplier implements Supplier {
    public final int caseIndex;
    public final Context context;

    public ExoComponentSupplier(Context context, int caseIndex) {
        this.caseIndex = caseIndex;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (this.caseIndex) {
            case 0:
                return AudioManagerCompat.getAudioManager(this.context);
            case 1:
                return new DefaultRenderersFactory(this.context);
            case 2:
                return new DefaultMediaSourceFactory(this.context, new DefaultExtractorsFactory());
            case 3:
                return new DefaultTrackSelector(this.context);
            default:
                // Any caseIndex of 4 or more, or below 0, ends up here and returns the
                // process-wide bandwidth meter singleton rather than a new object; cases 1 to 3
                // build a fresh instance on each get.
                return DefaultBandwidthMeter.getSingletonInstance(this.context);
        }
    }
}
