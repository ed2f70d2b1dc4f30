// Stand-in for the Flutter engine's ViewUtils (not served by any registry): only the members the glue calls.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    /** Visits one view of a hierarchy; true stops the walk. */
    public interface ViewVisitor {
        boolean run(View view);
    }

    /** Whether the view is of one of the given types. */
    public static boolean isOfAnyType(Class[] types, View view) {
        for (Class type : types) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
