// Stand-in for the Flutter engine's KeyEventChannel (not served by any registry): only the members the glue calls.
package io.flutter.embedding.engine.systemchannels;

import org.json.JSONObject;

public final class KeyEventChannel {
    /** Told whether the framework handled a key event. */
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }

    /** Reads the framework's reply to a key event ({"handled": bool}) and passes it to the handler. */
    public static void handleReply(EventResponseHandler handler, Object reply) {
        handler.onFrameworkResponse(reply instanceof JSONObject && ((JSONObject) reply).optBoolean("handled"));
    }
}
