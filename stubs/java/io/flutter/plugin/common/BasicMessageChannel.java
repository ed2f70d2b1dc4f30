// Stand-in for the Flutter engine's BasicMessageChannel (not served by any registry): only the members the glue calls.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    /** Handles a message from Dart and answers it through the reply. */
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    /** Carries one answer back to Dart. */
    public interface Reply<T> {
        void reply(T reply);
    }
}
