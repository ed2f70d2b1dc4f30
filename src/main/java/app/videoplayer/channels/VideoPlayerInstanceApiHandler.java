/*
 * Lets one MessageHandler class serve a per-instance video player channel. Each instance holds a
 * VideoPlayerInstanceApi and a fixed kind. Every incoming message and its reply go unchanged to
 * the matching Companion helper, together with that API. Reading the message and sending the reply
 * are left to the helper.
 */
package app.videoplayer.channels;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

/**
 * Routes messages for one player instance to a handler picked by kind. Kinds 0 to 8 have their own
 * case; every other value, including negatives, reaches Companion.setLooping.
 */
public final class VideoPlayerInstanceApiHandler
        implements
            BasicMessageChannel.MessageHandler {
  /**
   * Set once per handler. No case inspects the message, so a wrong kind silently routes messages
   * to the wrong operation.
   */
  public final int kind;
  public final VideoPlayerInstanceApi instanceApi;

  public VideoPlayerInstanceApiHandler(
      VideoPlayerInstanceApi videoPlayerInstanceApi,
      int kind) {
    this.kind = kind;
    this.instanceApi = videoPlayerInstanceApi;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Queries (isPlaying, positions, duration) and commands (play, pause, seek, volume, speed,
    // looping) share one switch. Each case returns at once, so exactly one helper runs per
    // message.
    switch (this.kind) {
      case 0:
        VideoPlayerInstanceApi.Companion.pause(this.instanceApi, message, reply);
        return;
      case 1:
        VideoPlayerInstanceApi.Companion.isPlaying(this.instanceApi, message, reply);
        return;
      case 2:
        VideoPlayerInstanceApi.Companion.getBufferedPosition(this.instanceApi, message, reply);
        return;
      case 3:
        VideoPlayerInstanceApi.Companion.getPosition(this.instanceApi, message, reply);
        return;
      case 4:
        VideoPlayerInstanceApi.Companion.play(this.instanceApi, message, reply);
        return;
      case 5:
        VideoPlayerInstanceApi.Companion.seekTo(this.instanceApi, message, reply);
        return;
      case 6:
        VideoPlayerInstanceApi.Companion.setVolume(this.instanceApi, message, reply);
        return;
      case 7:
        VideoPlayerInstanceApi.Companion.getDuration(this.instanceApi, message, reply);
        return;
      case 8:
        VideoPlayerInstanceApi.Companion.setPlaybackSpeed(this.instanceApi, message, reply);
        return;
      default:
        VideoPlayerInstanceApi.Companion.setLooping(this.instanceApi, message, reply);
        return;
    }
  }
}
