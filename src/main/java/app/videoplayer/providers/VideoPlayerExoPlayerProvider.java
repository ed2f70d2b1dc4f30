/*
 * Supplies an ExoPlayer for a stored context and video asset through the VideoPlayer provider
 * interface. Kind 0 builds it with the platform-view player's factory, and any other kind uses the
 * texture player's factory.
 */
package app.videoplayer.providers;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.platformview.PlatformViewVideoPlayer;
import io.flutter.plugins.videoplayer.texture.TextureVideoPlayer;

public final class VideoPlayerExoPlayerProvider implements VideoPlayer.ExoPlayerProvider {
    public final int kind;
    public final Context context;
    public final VideoAsset videoAsset;

    public VideoPlayerExoPlayerProvider(
            Context context,
            VideoAsset videoAsset,
            int kind) {
        this.kind = kind;
        this.context = context;
        this.videoAsset = videoAsset;
    }

    @Override
    public final ExoPlayer get() {
        // Both branches pass the same context and asset; only the factory differs. Each get call
        // returns whatever that factory builds.
        switch (this.kind) {
            case 0:
                return PlatformViewVideoPlayer.createExoPlayer(
                        this.context,
                        this.videoAsset);
            default:
                return TextureVideoPlayer.createExoPlayer(
                        this.context,
                        this.videoAsset);
        }
    }
}
