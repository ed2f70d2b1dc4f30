package com.galvolia.api;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Device facts passed to the native side and to crash reports.
 */
public class DeviceInfo {

    public static class DeviceDetails {
        public int displayWidth = 0;
        public int displayHeight = 0;
        public String deviceModel = null;
        /**
         * The ANDROID_ID, which differs per app signing key, user and device.
         */
        public String deviceId = null;
    }

    /**
     * A null context counts as unlocked.
     */
    public static boolean isKeyguardLocked(Context context) {
        if(null == context) return false;

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // getSystemService can return null; that also counts as unlocked.
        if(null == km) return false;
        return km.isKeyguardLocked();
    }

    /**
     * The display size is in pixels, in the current orientation.
     */
    public static DeviceDetails getDeviceDetails(Context context) {
        DeviceDetails d = new DeviceDetails();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        d.displayWidth = metrics.widthPixels;
        d.displayHeight = metrics.heightPixels;
        d.deviceModel = getDeviceModel();
        // Null when the setting has no value.
        d.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return d;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Manufacturer and model, separated by a space.
     */
    public static String getDeviceModel() {
        // The manufacturer appears twice when the model name already begins with it.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
