// Stand-in for the Flutter engine's KeyEmbedderResponder (not served by any registry): only the members the glue calls.
// It keeps the engine's record of pressed keys; synthesizePress and synthesizeRelease bring it in line.
package io.flutter.embedding.android;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public final class KeyEmbedderResponder {
    private final Map<Long, Long> pressingRecords = new HashMap<>();

    /** Physical key to logical key, for every key the engine holds as pressed. */
    public Map<Long, Long> getPressedState() {
        return pressingRecords;
    }

    /** Synthesizes the press of the pair's key, at the event's time. */
    public static void synthesizePress(KeyEmbedderResponder responder, KeyboardMap.KeyPair pair, long timestamp, KeyEvent event) {
        // Only updates the record; Flutter's also sends a synthesized key event.
        responder.pressingRecords.put(pair.physicalKey, pair.logicalKey);
    }

    /** Synthesizes the release of the pair's key, at the event's time. */
    public static void synthesizeRelease(KeyEmbedderResponder responder, KeyboardMap.KeyPair pair, long timestamp, KeyEvent event) {
        responder.pressingRecords.remove(pair.physicalKey);
    }
}
