package app.platform.dispatch;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

// Static wrappers around window inset, font and surface framework calls.
public abstract class WindowHelper {

	public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
		// Can be null when the display reports no rounded corner at this position; the same holds
		// for the other three corners.
		return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
	}

	public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
		return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
	}

	public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
		return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
	}

	public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
		return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
	}

	public static Font.Builder newFontBuilder(Font font) {
		return new Font.Builder(font);
	}

	/** Returns the font of the first glyph. */
	public static Font getGlyphFont(PositionedGlyphs glyphs) {
		// Index 0 requires at least one glyph; an empty result throws.
		return glyphs.getFont(0);
	}

	/** Shapes a single space character with the given paint. */
	public static PositionedGlyphs shapeSpaceGlyphs(Paint paint) {
		// Shapes the range 0..1 of a one-character string within the same context range, left to
		// right, at origin 0,0, so the result holds the glyph for " ".
		return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
	}

	/** Applies a SurfaceControl transaction the next time the view draws. */
	public static void applyTransactionOnDraw(AttachedSurfaceControl surface, SurfaceControl.Transaction transaction) {
		// The transaction is applied together with the next frame drawn, not right away.
		surface.applyTransactionOnDraw(transaction);
	}
}
