package app.platform.compat;

import android.view.KeyEvent;

import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;

/**
 * Defers a responder call so it runs later, for example when it is posted to a handler.
 */
public final class KeyEmbedderTask implements Runnable {
    public KeyEmbedderTask(KeyEmbedderResponder responder, KeyboardMap.KeyPair pair, long timestamp, KeyEvent event, int kind) {
        this.kind = kind;
        this.responder = responder;
        this.pair = pair;
        this.timestamp = timestamp;
        this.event = event;
    }
    public final KeyEmbedderResponder responder;
    public final KeyboardMap.KeyPair pair;
    public final long timestamp;
    public final KeyEvent event;
    // Selects which responder callback is run.
    public final int kind;
    @Override public final void run() {
        // Kind 0 runs responder method synthesizeRelease; any other value runs synthesizePress. The
        // arguments are the same in both cases.
        switch (kind) {
            case 0: {
                KeyEmbedderResponder.synthesizeRelease(responder, pair, timestamp, event);
                break;
            }
            default: {
                KeyEmbedderResponder.synthesizePress(responder, pair, timestamp, event);
                break;
            }
        }
    }
}
