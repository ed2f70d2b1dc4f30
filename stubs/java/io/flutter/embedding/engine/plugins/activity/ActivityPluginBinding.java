// Stand-in for the Flutter engine's Java side (io.flutter), which no registry serves: only the
// members this project calls. The host (a Flutter engine, here the example) implements it and
// forwards the activity's permission results to the listeners added here.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

    void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
