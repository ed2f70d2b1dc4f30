package com.galvolia.api;

/**
 * Options that describe how an image is cropped for media.
 */
public class GalvoliaMediaProperties {
    /** Crop from the centre of the image. Use with {@link #cropGravity}. */
    public static final int CROP_GRAVITY_CENTER = 0;
    /** Crop from the start of the image. Use with {@link #cropGravity}. */
    public static final int CROP_GRAVITY_START = 1;
    /** Crop from the end of the image. Use with {@link #cropGravity}. */
    public static final int CROP_GRAVITY_END = 2;

    /**
     * Rectangle used to define the crop area.
     * All values default to 0.
     */
    public static class CropRect {
        /** Left edge of the crop region. */
        int left = 0;
        /** Top edge of the crop region. */
        int top = 0;
        /** Right edge of the crop region. */
        int right = 0;
        /** Bottom edge of the crop region. */
        int bottom = 0;
    }

    /** Crop area; copied into cx, cy, cw and ch when the message is sent. */
    public CropRect cropping = new CropRect();
    /** Crop rectangle x offset. */
    public int cx = 0;
    /** Crop rectangle y offset. */
    public int cy = 0;
    /** Crop rectangle width. */
    public int cw = 0;
    /** Crop rectangle height. */
    public int ch = 0;
    /** Output quality (default: 70). */
    public int imageFormatQualityPlaceholderUnused_doNotUse = 0;
}
