/*
 * Forwards an image's header dimensions to native code, using the handle given at construction.
 */
package app.imaging;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.image.FlutterImageDecoder;

public final class ImageHeaderListener implements FlutterImageDecoder.HeaderListener {
    /**
     * Passed unchanged on every callback; nothing here releases or checks it.
     */
    public final long nativeHandle;

    public ImageHeaderListener(long nativeHandle) {
      this.nativeHandle = nativeHandle;
    }

    // Passes the decoded image size on to the native side.
    public final void onImageHeader(int width, int height) {
      FlutterJNI.nativeImageHeaderCallback(nativeHandle, width, height);
    }
  }
