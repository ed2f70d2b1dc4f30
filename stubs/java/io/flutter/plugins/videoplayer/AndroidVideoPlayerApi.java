// Stand-in for the video_player plugin's AndroidVideoPlayerApi (not served by any registry): the host API its
// channel handlers reach; Companion decodes each message (a list of arguments) and replies [result] or [code, message, details].
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public interface AndroidVideoPlayerApi {
    void initialize();

    long create(String uri);

    void dispose(long playerId);

    void setMixWithOthers(boolean mixWithOthers);

    String lookupKeyForAsset(String asset);

    long playerCount();

    final class Companion {
        public static void create(AndroidVideoPlayerApi api, Object message, BasicMessageChannel.Reply reply) {
            answer(reply, () -> api.create((String) ((List) message).get(0)));
        }

        public static void dispose(AndroidVideoPlayerApi api, Object message, BasicMessageChannel.Reply reply) {
            answer(reply, () -> { api.dispose(((Number) ((List) message).get(0)).longValue()); return null; });
        }

        public static void initialize(AndroidVideoPlayerApi api, Object message, BasicMessageChannel.Reply reply) {
            answer(reply, () -> { api.initialize(); return null; });
        }

        public static void lookupKeyForAsset(AndroidVideoPlayerApi api, Object message, BasicMessageChannel.Reply reply) {
            answer(reply, () -> api.lookupKeyForAsset((String) ((List) message).get(0)));
        }

        public static void playerCount(AndroidVideoPlayerApi api, Object message, BasicMessageChannel.Reply reply) {
            answer(reply, api::playerCount);
        }

        public static void setMixWithOthers(AndroidVideoPlayerApi api, Object message, BasicMessageChannel.Reply reply) {
            answer(reply, () -> { api.setMixWithOthers((Boolean) ((List) message).get(0)); return null; });
        }

        /** Replies the call's result, or the error it threw. */
        public static void answer(BasicMessageChannel.Reply reply, Callable<Object> call) {
            List<Object> answer;
            try {
                answer = Collections.singletonList(call.call());
            } catch (Exception e) {
                // Details are always null here and only Exception is caught; Pigeon's generated
                // handlers catch any Throwable and send its cause and stack trace as details.
                answer = Arrays.asList(e.getClass().getSimpleName(), e.getMessage(), null);
            }
            reply.reply(answer);
        }
    }
}
