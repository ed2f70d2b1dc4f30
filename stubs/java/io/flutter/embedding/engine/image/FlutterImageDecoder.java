// Stand-in for the Flutter engine's FlutterImageDecoder (not served by any registry): only the members the glue calls.
package io.flutter.embedding.engine.image;

public final class FlutterImageDecoder {
    /** Told the image size as soon as the decoder has read the header. */
    public interface HeaderListener {
        void onImageHeader(int width, int height);
    }
}
