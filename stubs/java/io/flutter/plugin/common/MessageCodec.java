// Stand-in for the Flutter engine's Java side (io.flutter), which no registry serves: only the
// members this project calls.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
