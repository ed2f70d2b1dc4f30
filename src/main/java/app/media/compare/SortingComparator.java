package app.media.compare;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.BaseUrlExclusionList;
import androidx.media3.exoplayer.dash.manifest.BaseUrl;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.trackselection.BaseTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.metadata.mp4.SlowMotionData;

import java.util.Comparator;

/**
 * One comparator class serves five orderings; kind 0 to 3 pick a specific one and any other value
 * compares BaseUrl objects.
 */
public final class SortingComparator implements Comparator {
    // Selects which comparison this instance performs.
    public final int kind;

    public SortingComparator(int kind) {
        this.kind = kind;
    }

    /**
     * Both arguments are cast to the type that kind expects, so passing another type throws
     * ClassCastException.
     */
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return HlsMediaPlaylist.Interstitial.a((HlsMediaPlaylist.ClientDefinedAttribute)first,
                        (HlsMediaPlaylist.ClientDefinedAttribute)second);
            case 1:
                return BaseTrackSelection.a((Format)first, (Format)second);
            case 2:
                return DefaultTrackSelector.e((Integer)first, (Integer)second);
            case 3:
                return SlowMotionData.Segment.a((SlowMotionData.Segment)first, (SlowMotionData.Segment)second);
        }
        // Reached for every kind outside 0 to 3, including negative values.
        return BaseUrlExclusionList.a((BaseUrl)first, (BaseUrl)second);
    }
}
