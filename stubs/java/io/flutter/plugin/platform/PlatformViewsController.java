// Stand-in for the Flutter engine's PlatformViewsController (not served by any registry): only the members the glue calls.
package io.flutter.plugin.platform;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public final class PlatformViewsController {
    /** The platform views on screen, by view id. */
    public final Map<Integer, View> platformViews = new HashMap<>();

    /** Disposes of every platform view: each leaves its parent and the controller. */
    public static void disposePlatformViews(PlatformViewsController controller) {
        for (View view : controller.platformViews.values()) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        controller.platformViews.clear();
    }
}
