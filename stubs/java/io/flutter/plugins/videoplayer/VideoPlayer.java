// Stand-in for the video_player plugin's VideoPlayer (not served by any registry): only the members the glue calls.
package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

public final class VideoPlayer {
    /** Makes the ExoPlayer a video player drives. */
    public interface ExoPlayerProvider {
        ExoPlayer get();
    }

    /** Told when a player is disposed of; the glue implements it with no member of its own. */
    public interface DisposeHandler {
    }

    /** A new player with the asset set and prepared. */
    public static ExoPlayer create(Context context, VideoAsset asset) {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(asset.getMediaItem());
        player.prepare();
        return player;
    }
}
