// Stand-in for the Flutter engine's FlutterJNI (not served by any registry): only the members the glue calls.
// The engine's native side is a map here: image headers reported for a decode, by the decode's native handle.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterJNI {
    /** What the native side has been told: native handle to {width, height}. */
    public static final Map<Long, int[]> imageHeaders = new ConcurrentHashMap<>();

    /** Hands the size read from an image header to the native decode behind the handle. */
    public static void nativeImageHeaderCallback(long nativeImageHeaderCallbackAddress, int width, int height) {
        imageHeaders.put(nativeImageHeaderCallbackAddress, new int[] {width, height});
    }
}
