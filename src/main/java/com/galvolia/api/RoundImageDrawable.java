/*
 * Drawable that paints a bitmap clipped to an oval filling its bounds, using a BitmapShader on an
 * anti-aliased paint. onBoundsChange copies the bounds into the oval rectangle that draw uses. The
 * shader has no local matrix, so the bitmap is painted at its own pixel size from the canvas
 * origin, and clamping repeats its edge pixels past its edges. Intrinsic size is the bitmap's
 * size.
 */
package com.galvolia.api;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundImageDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final RectF mRectF;
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;

    public RoundImageDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mRectF = new RectF();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        // Without a bitmap there is no shader and the intrinsic size stays 0.
        if(null != bitmap)
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        if(null == bitmap) return;

        mBitmapWidth = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
    }

    /**
     * With no bitmap there is no shader, so the oval is filled with the paint's default opaque
     * black.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mRectF, mPaint);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    /**
     * Translucent because the corners outside the oval are transparent and anti-aliasing blends
     * its edge.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRectF.set(bounds);
    }

    /**
     * Redraws only when the alpha actually changes.
     */
    @Override
    public void setAlpha(int alpha) {
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public void setAntiAlias(boolean aa) {
        mPaint.setAntiAlias(aa);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither) {
        mPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }
}
