/*
 * Android half of a Flutter plugin: it keeps the application context and current activity in
 * static fields for other code to reach, hands the binary messenger to GalvoliaNative, and runs
 * one permission request at a time. askForPermission answers at once when the permission is
 * already held; otherwise it stores the listener and asks through the activity, and
 * onRequestPermissionsResult, registered when an activity attaches, passes the answer back. The
 * method channel only answers getPlatformVersion.
 */
package com.galvolia.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

public class GalvoliaFlutterPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
  private static Context mContext = null;
  private static Activity mActivity = null;
  private MethodChannel channel;
  public static ActivityPluginBinding mActivityBinding = null;
  public static GalvoliaNative mNative = new GalvoliaNative();
  /**
   * Marks this plugin's permission requests so onRequestPermissionsResult can tell them apart from
   * other requests sent to the same activity.
   */
  private static int mPermissionRequestCode = 17826356;
  /**
   * Set by the constructor, so it holds the most recently constructed instance.
   */
  public static GalvoliaFlutterPlugin _instance;

  /**
   * Plugin registration.
   */
  public static void registerWith(Registrar registrar) {
    if(null == mNative)
      mNative = new GalvoliaNative();
    // The registrar gives what the engine and activity attach would set.
    mContext = registrar.context();
    mActivity = registrar.activity();
    mNative.init(registrar.messenger());
    // The listener registered here is whatever instance was last constructed, or a new one when
    // none was.
    registrar.addRequestPermissionsResultListener(null != _instance ? _instance : new GalvoliaFlutterPlugin());
  }

  public GalvoliaFlutterPlugin() {
    GalvoliaFlutterPlugin._instance = this;
  }

  public static Context getContext() {
    return mContext;
  }

  /**
   * Prefers the attached activity and falls back to the application context before an activity
   * attaches or after it detaches.
   */
  public static Context getActivityOrContext() {
    if(null != mActivity)
      return mActivity;

    return mContext;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "galvolia.com/GalvoliaFlutter");
    channel.setMethodCallHandler(this);
    mContext = flutterPluginBinding.getApplicationContext();
    mNative.init(flutterPluginBinding.getBinaryMessenger());
  }

  public interface onPermissionResult {
    void GalvoliaFlutterPlugin_onPermission(String permission, boolean isGranted);
  }

  /**
   * Holds a single pending listener: a second request made before the first is answered replaces
   * it, and only the second listener hears back.
   */
  private static onPermissionResult mPermListener = null;

  public static void askForPermission(String perm, onPermissionResult listener) {
      // Reads mContext, so the plugin must be attached or registered first; an already granted
      // permission calls the listener synchronously and shows no dialog.
      if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(GalvoliaFlutterPlugin.mContext, perm)) {
        listener.GalvoliaFlutterPlugin_onPermission(perm, true);
        return;
      }

    mPermListener = listener;
    // Needs an attached activity, because mActivity is null before onAttachedToActivity and after
    // detaching.
    ActivityCompat.requestPermissions(GalvoliaFlutterPlugin.mActivity, new String[]{perm}, mPermissionRequestCode);
  }


  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = false;

    // Returning false for other codes leaves those results to the listeners that asked for them.
    if(mPermissionRequestCode != requestCode)
      return false;

    if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      granted = true;
    }

    // Only the first permission is reported, because askForPermission always requests exactly one;
    // a cancelled request has none and is reported as denied.
    mPermListener.GalvoliaFlutterPlugin_onPermission(permissions.length > 0 ? permissions[0] : null, granted);
    return true;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    mActivityBinding = activityPluginBinding;
    GalvoliaFlutterPlugin.mActivity = activityPluginBinding.getActivity();
    // Registers for permission results on each attach; the config-change detach removes the
    // listener, so reattaching does not add it twice.
    activityPluginBinding.addRequestPermissionsResultListener(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else {
      result.notImplemented();
    }
  }


  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the channel handler is cleared; the static context, native bridge and instance stay
    // set.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    if(null != mActivityBinding)
      mActivityBinding.removeRequestPermissionsResultListener(this);
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
    onAttachedToActivity(activityPluginBinding);
  }


  @Override
  public void onDetachedFromActivity() {
    mActivityBinding = null;
    mActivity = null;
  }
}
