/*
 * Handler callback that, for caseIndex 0, flushes the queued events of a media3 ListenerSet and
 * reports the message as handled.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Message;

import androidx.media3.common.util.ListenerSet;

public final class MessageHandlerCallback implements Handler.Callback {
    public final int caseIndex;
    public final Object target;

    public MessageHandlerCallback(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Returning false lets the Handler fall back to its own handleMessage; target is cast only
        // when caseIndex is 0.
        switch (this.caseIndex) {
            case 0:
                ((ListenerSet) this.target).flushEvents();
                return true;
            default:
                // The detector reads its messages privately; this one is left unhandled.
                return false;
        }
    }
}
