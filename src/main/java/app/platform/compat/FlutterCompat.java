/*
 * Static helpers that mark a FlutterView important for autofill, parse a locale language range and
 * fetch the sRGB color space; its two empty methods have no effect.
 */
package app.platform.compat;

import android.graphics.ColorSpace;
import android.view.View;

import java.util.Locale;

public abstract class FlutterCompat {
    public static void setAutofillImportant(io.flutter.embedding.android.FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static Locale.LanguageRange newLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void noOp() {}

    public static void noOpAlternate() {}
}
