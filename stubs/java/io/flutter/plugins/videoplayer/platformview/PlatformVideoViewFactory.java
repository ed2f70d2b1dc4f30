// Stand-in for the video_player plugin's PlatformVideoViewFactory (not served by any registry): only the members the glue calls.
package io.flutter.plugins.videoplayer.platformview;

public final class PlatformVideoViewFactory {
    /** Finds the player a platform view shows; the glue implements it with no member of its own. */
    public interface VideoPlayerProvider {
    }
}
