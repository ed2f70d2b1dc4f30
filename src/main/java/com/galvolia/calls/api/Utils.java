/*
 * Helpers for the call screens: a modal alert with one OK button, and the rounded
 * GradientDrawables used as button backgrounds. createButtonDrawable stores its two results in the
 * normal and infocus states of the given properties.
 */
package com.galvolia.calls.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class Utils {

    public static void alert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // Not cancelable, so back and outside touches do not close it; OK is the only way out, and
        // it runs listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * @param fill the fill colour, or -1 for none
     * @param radius the corner radius in pixels
     */
    public static Drawable createDrawable(Context context, int fill, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(-1 == fill ? Color.TRANSPARENT : fill);
        drawable.setCornerRadius(radius);
        // A stroke width of zero or less draws no border, and strokeColor is then ignored.
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Makes the round backgrounds of a button, normal and (for a focusable screen) in focus.
     */
    public static void createButtonDrawable(Context context, GalvoliaCall.UiButtonProperties bp, boolean focusable) {
        // A radius of 100 dp, for example 200 px at density 2.0; both states use the same radius.
        int radius = (int) (context.getResources().getDisplayMetrics().density * 100);
        bp.normal.drawable = createDrawable(context, bp.normal.backgroundColor, radius, bp.normal.strokeWidth, bp.normal.strokeColor);
        // A screen without focus reuses the very same normal drawable object for the in-focus
        // state.
        bp.infocus.drawable = !focusable ? bp.normal.drawable
                : createDrawable(context, bp.infocus.backgroundColor, radius, bp.infocus.strokeWidth, bp.infocus.strokeColor);
    }
}
