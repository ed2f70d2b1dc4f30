/*
 * Decodes image files and resources into ARGB_8888 bitmaps that fit a requested box or longest
 * side, then crops them or fits them inside the box. File decoding takes two passes. A bounds-only
 * decode reads the size and MIME type, and computeSampleSize picks a subsampling factor for the
 * real decode. scaleBitmapTo then redraws the result, taking the source area from computeCropRect
 * and the target area from computeFitRect. An optional ImageInfo first receives the original size,
 * then the output size with resized set once a redraw happens.
 */
package com.galvolia.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {

    /**
     * CROP fills the whole target and cuts the overflow from the centre of the source; FIT keeps
     * the whole source and shrinks the target on one side.
     */
    public enum ScaleMode {
        CROP, FIT;
        /**
         * Enum.valueOf needs the exact constant name, so "crop" or an unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static ScaleMode parse(String name) {
            return Enum.valueOf(ScaleMode.class, name);
        }
    }

    /**
     * Out-parameter written by the decode and scale methods; decodeFileScaled and scaleBitmap
     * overwrite all four fields, scaleBitmapTo only size and resized.
     */
    public static class ImageInfo {
        public int width = 0;
        public int height = 0;
        public String mimeType = null;
        public boolean resized = false;
    }

    public static Bitmap decodeScaled(String filePath, int maxWidth, int maxHeight, ScaleMode scaleMode, ImageInfo imageInfo) {
        return decodeFileScaled(filePath, maxWidth, maxHeight, 0, scaleMode, imageInfo);
    }

    /**
     * Factor for BitmapFactory's inSampleSize: it divides along the side that limits the scale,
     * the wider one for FIT and the other one for CROP, and truncates. Example: 4000x3000 into
     * 1000x1000 gives 4000/1000 = 4 for FIT but 3000/1000 = 3 for CROP, so the decode keeps at
     * least the pixels CROP needs.
     */
    public static int computeSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        float srcRatio = (float) srcWidth / srcHeight;
        float dstRatio = (float) dstWidth / dstHeight;
        if (scaleMode == ScaleMode.FIT) {
            return srcRatio > dstRatio ? srcWidth / dstWidth : srcHeight / dstHeight;
        }
        return srcRatio > dstRatio ? srcHeight / dstHeight : srcWidth / dstWidth;
    }

    /**
     * For CROP, returns the largest centred source area with the target's aspect ratio; for FIT,
     * the whole source. Example: 4000x3000 into 1000x1000 gives width 3000*1.0 = 3000 and left
     * (4000-3000)/2 = 500, so the rect is (500,0,3500,3000).
     */
    public static Rect computeCropRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.CROP) {
            float srcRatio = (float) srcWidth / srcHeight;
            float dstRatio = (float) dstWidth / dstHeight;
            if (srcRatio > dstRatio) {
                int cropWidth = (int) (srcHeight * dstRatio);
                int left = (srcWidth - cropWidth) / 2;
                return new Rect(left, 0, left + cropWidth, srcHeight);
            } else {
                int cropHeight = (int) (srcWidth / dstRatio);
                int top = (srcHeight - cropHeight) / 2;
                return new Rect(0, top, srcWidth, top + cropHeight);
            }
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    public static Bitmap decodeScaledToSide(String filePath, int maxSide, ScaleMode scaleMode, ImageInfo imageInfo) {
        return decodeFileScaled(filePath, 0, 0, maxSide, scaleMode, imageInfo);
    }

    /**
     * Shrinks an in-memory bitmap so its longest side becomes maxSide, e.g. 1600x1200 with maxSide
     * 800 gives 0.5 and 800x600. Below the 0.999 threshold it never scales: FIT returns the same
     * source object, while CROP still redraws at the original size into a new bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap source, int maxSide, ScaleMode scaleMode, ImageInfo imageInfo) {
        int height = source.getHeight();
        int width = source.getWidth();
        int largestDimension = height > width ? height : width;
        int outputWidth = width;
        int outputHeight = height;

        if (imageInfo != null) {
            imageInfo.height = outputHeight;
            imageInfo.width = outputWidth;
            imageInfo.mimeType = null;
            imageInfo.resized = false;
        }

        float scaleFactor = (float) maxSide / largestDimension;
        if (scaleFactor < 0.999) {
            outputHeight = (int) (outputHeight * scaleFactor);
            outputWidth = (int) (outputWidth * scaleFactor);
        } else if (scaleMode == ScaleMode.FIT) {
            return source;
        }

        return scaleBitmapTo(source, outputWidth, outputHeight, scaleMode, imageInfo);
    }

    /**
     * The bounds pass fills only outWidth and outHeight; the second decode applies the computed
     * inSampleSize. No redraw follows, so the result is only subsampled and can be larger than
     * maxWidth by maxHeight.
     */
    public static Bitmap decodeResourceScaled(Resources resources, int resourceId, int maxWidth, int maxHeight, ScaleMode scaleMode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeResource(resources, resourceId, options);

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight, scaleMode);

        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    /**
     * With maxSide above zero the target is the original scaled so its longest side equals
     * maxSide; otherwise it is maxWidth by maxHeight. Example: 4000x3000 with maxSide 1000 gives
     * 0.25, a 1000x750 target, sample size 4, then a redraw to exactly 1000x750.
     */
    public static Bitmap decodeFileScaled(String filePath, int maxWidth, int maxHeight, int maxSide, ScaleMode scaleMode, ImageInfo imageInfo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // true when the decoded bitmap is returned without a further scaling pass
        boolean alreadyScaled = true;
        int outputWidth = maxWidth;
        int outputHeight = maxHeight;

        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // A failed bounds decode is swallowed here; it shows up as a non-positive outWidth or
        // outHeight and the method returns null.
        try {
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.getMessage();
        }

        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        if (imageInfo != null) {
            imageInfo.height = options.outHeight;
            imageInfo.width = options.outWidth;
            imageInfo.mimeType = options.outMimeType;
            imageInfo.resized = false;
        }

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        if (maxSide > 0) {
            float scaleFactor = (float) maxSide / (originalHeight > originalWidth ? originalHeight : originalWidth);
            if (scaleFactor < 0.999) {
                outputHeight = (int) (originalHeight * scaleFactor);
                outputWidth = (int) (originalWidth * scaleFactor);
                alreadyScaled = false;
            } else if (scaleMode == ScaleMode.FIT) {
                outputWidth = originalWidth;
                outputHeight = originalHeight;
            } else {
                outputWidth = originalWidth;
                outputHeight = originalHeight;
                alreadyScaled = false;
            }
        } else {
            alreadyScaled = false;
        }

        options.inSampleSize = computeSampleSize(originalWidth, originalHeight, outputWidth, outputHeight, scaleMode);

        Bitmap decodedBitmap = BitmapFactory.decodeFile(filePath, options);
        if (alreadyScaled) {
            return decodedBitmap;
        }

        return scaleBitmapTo(decodedBitmap, outputWidth, outputHeight, scaleMode, imageInfo);
    }

    /**
     * Draws cropRect of the source into destRect of a new bitmap through a Paint with
     * FILTER_BITMAP_FLAG, which smooths the scaled pixels. A null source, as from a failed decode,
     * gives null.
     */
    public static Bitmap scaleBitmapTo(Bitmap source, int outputWidth, int outputHeight, ScaleMode scaleMode, ImageInfo imageInfo) {
        if (source == null) {
            return null;
        }

        // In FIT mode the output bitmap is sized by destRect, so it may be smaller than requested
        // on one side; imageInfo reports that size.
        Rect cropRect = computeCropRect(source.getWidth(), source.getHeight(), outputWidth, outputHeight, scaleMode);
        Rect destRect = computeFitRect(source.getWidth(), source.getHeight(), outputWidth, outputHeight, scaleMode);

        if (imageInfo != null) {
            imageInfo.height = destRect.height();
            imageInfo.width = destRect.width();
            imageInfo.resized = true;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, cropRect, destRect, paint);

        return resultBitmap;
    }

    /**
     * For FIT, returns a rect at the origin with the source's aspect ratio that touches the target
     * on its limiting side; for CROP, the full target. Example: 4000x3000 into 1000x1000 is wider
     * (1.333 > 1), so the height is 1000/1.333 = 750.
     */
    public static Rect computeFitRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            float srcRatio = (float) srcWidth / srcHeight;
            if (srcRatio > (float) dstWidth / dstHeight) {
                // Source is wider — fit to width
                return new Rect(0, 0, dstWidth, (int) (dstWidth / srcRatio));
            } else {
                // Source is taller — fit to height
                return new Rect(0, 0, (int) (dstHeight * srcRatio), dstHeight);
            }
        }
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
