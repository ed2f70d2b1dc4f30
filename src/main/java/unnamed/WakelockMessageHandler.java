/*
 * Routes a Flutter BasicMessageChannel message to the wakelock API: caseIndex 0 sends it to toggle
 * and any other value to isEnabled, each given the api, the raw message and the reply used to
 * answer the channel.
 */
package unnamed;

import dev.fluttercommunity.plus.wakelock.WakelockPlusApi;

import io.flutter.plugin.common.BasicMessageChannel;

public final class WakelockMessageHandler implements BasicMessageChannel.MessageHandler {
    public final int caseIndex;
    public final WakelockPlusApi api;

    public WakelockMessageHandler(WakelockPlusApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
        switch (this.caseIndex) {
            case 0:
                WakelockPlusApi.Companion.toggle(this.api, message, reply);
                return;
            default:
                WakelockPlusApi.Companion.isEnabled(this.api, message, reply);
                return;
        }
    }
}
