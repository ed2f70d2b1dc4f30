// Stand-in for the video_player plugin's TextureVideoPlayer (not served by any registry): only the members the glue calls.
package io.flutter.plugins.videoplayer.texture;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;

public final class TextureVideoPlayer {
    /** The ExoPlayer of a player drawn into a Flutter texture. */
    public static ExoPlayer createExoPlayer(Context context, VideoAsset asset) {
        return VideoPlayer.create(context, asset);
    }
}
