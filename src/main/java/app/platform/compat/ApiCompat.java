/*
 * Wraps platform calls from newer Android releases: typed intent extras, ImageReader builder
 * settings, package manager flag objects, sync fence waiting, handwriting and back-callback
 * registration. The ImageReader helpers each set one property on a builder from
 * newImageReaderBuilder, so they only affect a reader built after they are called.
 */
package app.platform.compat;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter;

import java.io.Serializable;

public abstract class ApiCompat {
    public static Object getNotificationExtra(Intent intent) {
        // Returns null when the intent carries no extra under this key.
        return intent.getParcelableExtra("notification", Notification.class);
    }

    public static Serializable getForegroundServiceStartParameter(Intent intent) {
        return intent.getSerializableExtra(
                "com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter",
                ForegroundServiceStartParameter.class);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void configureImageFormat(ImageReader.Builder builder) {
        // It must be a format the reader's consumer accepts.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void configureMaxImages(ImageReader.Builder builder) {
        // At most 7 images can be held from the reader at once; acquiring another fails until one
        // is closed.
        builder.setMaxImages(7);
    }

    public static void configureUsage(ImageReader.Builder builder) {
        // The usage flags decide which consumers may read the buffers.
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // The flag selects which extra package data is returned.
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }

    public static PackageManager.ResolveInfoFlags systemResolveInfoFlags() {
        // The flag narrows which matches are resolved.
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static PackageManager.ResolveInfoFlags defaultResolveInfoFlags() {
        // Zero requests no extra flags, unlike the matching helper above.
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
        // Default priority places this callback below any overlay-priority callback registered on
        // the same dispatcher.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

}
