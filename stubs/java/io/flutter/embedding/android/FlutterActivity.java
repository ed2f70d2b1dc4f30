// Stand-in for the Flutter engine's FlutterActivity (not served by any registry): a plain Activity, as the glue only calls onBackPressed().
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
