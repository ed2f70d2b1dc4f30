/*
 * Acts as one Comparator whose ordering is chosen by kind. Kind 0 sorts HLS client attributes by
 * name. Kind 1 sorts formats by bitrate, highest first. Kind 2 sorts integers with Format.NO_VALUE
 * first. Kind 3 sorts slow-motion segments. Any other kind sorts BaseUrls by priority, then by
 * service location.
 */
package app.media.compare;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.BaseUrl;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.extractor.metadata.mp4.SlowMotionData;

import java.util.Comparator;

public final class SortingComparator implements Comparator {
    // Selects which comparison this instance performs.
    public final int kind;

    public SortingComparator(int kind) {
        this.kind = kind;
    }

    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return ((HlsMediaPlaylist.ClientDefinedAttribute)first).name.compareTo(
                        ((HlsMediaPlaylist.ClientDefinedAttribute)second).name);
            case 1:
                // Second minus first gives descending order: 500000 against 300000 returns
                // -200000, so the higher bitrate comes first.
                return ((Format)second).bitrate - ((Format)first).bitrate;
            case 2:
                // Format.NO_VALUE sorts before any value.
                return (Integer)first == Format.NO_VALUE ? ((Integer)second == Format.NO_VALUE ? 0 : -1)
                        : (Integer)second == Format.NO_VALUE ? 1 : (Integer)first - (Integer)second;
            case 3:
                return SlowMotionData.Segment.BY_START_THEN_END_THEN_DIVISOR.compare((SlowMotionData.Segment)first, (SlowMotionData.Segment)second);
        }
        // Lower priority numbers come first; equal priorities fall back to the natural order of
        // serviceLocation.
        final int byPriority = Integer.compare(((BaseUrl)first).priority, ((BaseUrl)second).priority);
        return byPriority != 0 ? byPriority : ((BaseUrl)first).serviceLocation.compareTo(((BaseUrl)second).serviceLocation);
    }
}
