// Stand-in for the video_player plugin's VideoAsset (not served by any registry): only the members the glue calls.
package io.flutter.plugins.videoplayer;

import androidx.media3.common.MediaItem;

/** The media a player plays, by its URI. */
public final class VideoAsset {
    public final String uri;

    public VideoAsset(String uri) {
        this.uri = uri;
    }

    public MediaItem getMediaItem() {
        return MediaItem.fromUri(uri);
    }
}
