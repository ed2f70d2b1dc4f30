// Stand-in for the Flutter engine's MethodChannel (not served by any registry): only the members the glue calls.
package io.flutter.plugin.common;

public class MethodChannel {
    /** The answer to one method call coming from Dart. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
