/*
 * Creates media objects with fixed or caller-given settings: codec performance points, an
 * ImageReader, an audio thumbnail, and a styleable attribute save for a button bar layout.
 */
package app.platform.compat;

import android.graphics.Bitmap;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.ThumbnailUtils;

public abstract class MediaCompat {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint() {
        // A 1280 by 720 point at 60 frames per second; performancePoint builds the same with
        // caller values.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static ImageReader newImageReader(int width, int height) {
        // Format, buffer count and usage are fixed values passed by position, so only the size
        // varies per call.
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static Bitmap audioThumbnail(String path) {
        return ThumbnailUtils.createAudioThumbnail(path, 1);
    }

    public static void noOp() {}

    public static void saveStyleableAttributes(androidx.appcompat.widget.ButtonBarLayout layout, android.content.Context context, int[] attrs, android.util.AttributeSet attributeSet, android.content.res.TypedArray typedArray) {
        layout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 0, 0);
    }
}
