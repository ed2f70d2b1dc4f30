// Stand-in for the Flutter engine's Java side (io.flutter), which no registry serves: only the
// members this project calls. A call arrives as the method name followed by its arguments, each
// in the standard message format; the reply is 0 and the result, or 1 and code, message,
// details; an unknown method gets an empty reply.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler unregisters the channel. */
    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            message.rewind();
            message.order(ByteOrder.LITTLE_ENDIAN);
            // Trailing bytes pass and a throwing handler escapes; Flutter rejects the former and
            // answers the latter with an "error" envelope.
            Object method = Codec.CODEC.readValue(message);
            Object arguments = Codec.CODEC.readValue(message);
            handler.onMethodCall(new MethodCall((String) method, arguments), new Result() {
                @Override public void success(Object result) {
                    reply.reply(Codec.CODEC.envelope(0, result));
                }

                @Override public void error(String code, String msg, Object details) {
                    reply.reply(Codec.CODEC.envelope(1, code, msg, details));
                }

                @Override public void notImplemented() {
                    reply.reply(null);
                }
            });
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private static final class Codec extends StandardMessageCodec {
        static final Codec CODEC = new Codec();

        ByteBuffer envelope(int kind, Object... values) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(kind);
            for (Object v : values) writeValue(out, v);
            byte[] bytes = out.toByteArray();
            return (ByteBuffer) ByteBuffer.allocateDirect(bytes.length).put(bytes);
        }
    }
}
