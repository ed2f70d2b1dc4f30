package app.videoplayer.channels;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;

/**
 * Routes every message on one channel to a single AndroidVideoPlayerApi handler chosen by kind.
 * Any kind outside 0 to 4 falls through to Companion.create, so an unexpected value never throws here.
 */
public final class AndroidVideoPlayerApiHandler
        implements
            BasicMessageChannel.MessageHandler {
  public final int kind;
  public final AndroidVideoPlayerApi videoPlayerApi;

  public AndroidVideoPlayerApiHandler(
      AndroidVideoPlayerApi videoPlayerApi,
      int kind) {
    this.kind = kind;
    this.videoPlayerApi = videoPlayerApi;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Each case returns straight after delegating; the reply is left to the called handler.
    switch (this.kind) {
      case 0:
        AndroidVideoPlayerApi.Companion.lookupKeyForAsset(this.videoPlayerApi, message, reply);
        return;
      case 1:
      AndroidVideoPlayerApi.Companion.setMixWithOthers(this.videoPlayerApi, message, reply);
      return;
      case 2:
      AndroidVideoPlayerApi.Companion.playerCount(this.videoPlayerApi, message, reply);
      return;
      case 3:
      AndroidVideoPlayerApi.Companion.initialize(this.videoPlayerApi, message, reply);
      return;
      case 4:
      AndroidVideoPlayerApi.Companion.dispose(this.videoPlayerApi, message, reply);
      return;
      default:
      AndroidVideoPlayerApi.Companion.create(this.videoPlayerApi, message, reply);
      return;
    }
  }
}
