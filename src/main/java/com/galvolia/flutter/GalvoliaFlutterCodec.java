/*
 * Message codec that leaves encoding and decoding entirely to Flutter's standard codec, so it
 * behaves exactly like it.
 */
package com.galvolia.flutter;

import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;

class GalvoliaFlutterCodec extends StandardMessageCodec {
    @Override
    public ByteBuffer encodeMessage(Object message) {
        return super.encodeMessage(message);
    }
}
