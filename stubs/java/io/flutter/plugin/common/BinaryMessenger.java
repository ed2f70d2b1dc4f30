// Stand-in for the Flutter engine's Java side (io.flutter), which no registry serves: only the
// members this project calls. The host (a Flutter engine, here the example) implements it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Carries encoded messages between Dart and the host, by channel name. */
public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
