// Stand-in for the video_player plugin's VideoPlayerInstanceApi (not served by any registry): the per-player host API
// its channel handlers reach; Companion decodes each message (a list of arguments) and replies as AndroidVideoPlayerApi's does.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

public interface VideoPlayerInstanceApi {
    long getBufferedPosition();

    long getDuration();

    long getPosition();

    boolean isPlaying();

    void pause();

    void play();

    void seekTo(long positionMs);

    void setLooping(boolean looping);

    void setPlaybackSpeed(double speed);

    void setVolume(double volume);

    final class Companion {
        public static void getBufferedPosition(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, api::getBufferedPosition);
        }

        public static void getDuration(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, api::getDuration);
        }

        public static void getPosition(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, api::getPosition);
        }

        public static void isPlaying(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, api::isPlaying);
        }

        public static void pause(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, () -> { api.pause(); return null; });
        }

        public static void play(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, () -> { api.play(); return null; });
        }

        public static void seekTo(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, () -> { api.seekTo(((Number) ((List) message).get(0)).longValue()); return null; });
        }

        public static void setLooping(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, () -> { api.setLooping((Boolean) ((List) message).get(0)); return null; });
        }

        public static void setPlaybackSpeed(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, () -> { api.setPlaybackSpeed(((Number) ((List) message).get(0)).doubleValue()); return null; });
        }

        public static void setVolume(VideoPlayerInstanceApi api, Object message, BasicMessageChannel.Reply reply) {
            AndroidVideoPlayerApi.Companion.answer(reply, () -> { api.setVolume(((Number) ((List) message).get(0)).doubleValue()); return null; });
        }
    }
}
