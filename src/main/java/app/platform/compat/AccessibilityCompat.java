/*
 * Builds accessibility collection descriptions for single-row and single-column lists, and wraps a
 * few newer platform calls as static helpers.
 */
package app.platform.compat;

import android.app.ActivityManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class AccessibilityCompat {
    public static AccessibilityNodeInfo.CollectionInfo horizontalCollectionInfo(int columnCount) {
        // Arguments are row count, column count and a hierarchical flag, so a horizontal
        // collection is one row of columnCount columns, not hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo horizontalCollectionItemInfo(int columnIndex, boolean headingFlag) {
        // Arguments are row index, row span, column index, column span and heading; columnIndex 2
        // gives an item at row 0, column 2, spanning one cell each way.
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, headingFlag);
    }

    public static AccessibilityNodeInfo.CollectionInfo verticalCollectionInfo(int rowCount) {
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo verticalCollectionItemInfo(int rowIndex, boolean headingFlag) {
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, headingFlag);
    }

    public static void setWindowInsets(android.view.WindowInsets.Builder builder, int insetType, android.graphics.Insets insets) {
        builder.setInsets(insetType, insets);
    }

    public static int sdkExtensionVersion() {
        return android.os.ext.SdkExtensions.getExtensionVersion(android.os.Build.VERSION_CODES.R);
    }

    public static java.util.List historicalProcessExitReasons(ActivityManager manager) {
        // A null package with zero pid and zero limit asks for the calling package, all processes
        // and every recorded exit reason.
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static void clearWindowInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

}
