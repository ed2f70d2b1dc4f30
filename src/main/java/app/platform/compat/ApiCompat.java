package app.platform.compat;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ImageReader;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter;

import java.io.Serializable;

/**
 * Wrappers for platform calls added in later API levels; callers must check the device API level
 * before calling any of them.
 */
public abstract class ApiCompat {
    public static Object getNotificationExtra(Intent intent) {
        // The typed overload checks the extra's class, so an extra stored under "notification"
        // with another type yields null.
        return intent.getParcelableExtra("notification", Notification.class);
    }

    public static Serializable getForegroundServiceStartParameter(Intent intent) {
        // The key must match the one the extra was stored under; a mismatch or a different class
        // yields null.
        return intent.getSerializableExtra(
                "com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter",
                ForegroundServiceStartParameter.class);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void configureImageFormat(ImageReader.Builder builder) {
        // The format constant is passed as a raw int; it must be a format the reader's consumer
        // accepts.
        builder.setImageFormat(34);
    }

    public static void configureMaxImages(ImageReader.Builder builder) {
        // At most 7 images can be acquired at once; acquiring more before closing earlier ones
        // fails.
        builder.setMaxImages(7);
    }

    public static void configureUsage(ImageReader.Builder builder) {
        // The usage flags are a raw bitmask; they decide which consumers may read the buffers.
        builder.setUsage(256L);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // The flag value is a raw bitmask that selects which extra package data is returned.
        return PackageManager.PackageInfoFlags.of(4096L);
    }

    public static PackageManager.ResolveInfoFlags systemResolveInfoFlags() {
        // The flag value is a raw bitmask that narrows which matches are resolved.
        return PackageManager.ResolveInfoFlags.of(65536L);
    }

    public static PackageManager.ResolveInfoFlags defaultResolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }

    public static void noOp() {}

    public static void awaitSyncFence(android.hardware.SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

}
