// Stand-in for the wakelock_plus plugin's WakelockPlusApi (not served by any registry), in the plugin's package: the
// host API and the Companion that decodes its messages (a list of arguments) and replies [result].
package dev.fluttercommunity.plus.wakelock;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Collections;
import java.util.List;

public interface WakelockPlusApi {
    void toggle(boolean enable);

    boolean isEnabled();

    final class Companion {
        public static void isEnabled(WakelockPlusApi api, Object message, BasicMessageChannel.Reply reply) {
            reply.reply(Collections.singletonList(api.isEnabled()));
        }

        public static void toggle(WakelockPlusApi api, Object message, BasicMessageChannel.Reply reply) {
            api.toggle((Boolean) ((List) message).get(0));
            reply.reply(Collections.singletonList(null));
        }
    }
}
