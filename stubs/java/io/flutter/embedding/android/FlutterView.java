// Stand-in for the Flutter engine's FlutterView (not served by any registry): a plain FrameLayout, as the glue only calls View members.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
