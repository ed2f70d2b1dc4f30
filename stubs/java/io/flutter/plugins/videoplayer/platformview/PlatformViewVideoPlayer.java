// Stand-in for the video_player plugin's PlatformViewVideoPlayer (not served by any registry): only the members the glue calls.
package io.flutter.plugins.videoplayer.platformview;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;

public final class PlatformViewVideoPlayer {
    /** The ExoPlayer of a player shown in a platform view. */
    public static ExoPlayer createExoPlayer(Context context, VideoAsset asset) {
        return VideoPlayer.create(context, asset);
    }
}
