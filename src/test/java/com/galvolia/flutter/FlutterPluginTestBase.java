package com.galvolia.flutter;

import android.app.Activity;

import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;
import com.galvolia.flutter.example.FlutterEngineHost;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test attaches a new plugin to a new engine and an activity, as a re-created engine does,
 * and talks to it only through encoded channel messages.
 */
public abstract class FlutterPluginTestBase {
    /**
     * The full channel name is "galvolia.com/" + one of these + "." + the method.
     */
    static final String API = "GalvoliaFlutter", INTERNAL = "GalvoliaInternalFlutter", UI = "GalvoliaUIFlutter",
            LOCATION = "GalvoliaLocationManagerFlutter", PHONE = "GalvoliaPhoneContactsManagerFlutter";
    FlutterEngineHost engine;
    FlutterPlugin.FlutterPluginBinding binding;
    GalvoliaFlutterPlugin plugin;
    FlutterEngineHost.ActivityBinding activity;

    /**
     * The activity is attached after the engine, and detach undoes the two in reverse order.
     */
    @Before public void attach() {
        engine = new FlutterEngineHost();
        plugin = new GalvoliaFlutterPlugin();
        binding = engine.attach(plugin, RuntimeEnvironment.getApplication());
        activity = new FlutterEngineHost.ActivityBinding(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.onAttachedToActivity(activity);
    }

    @After public void detach() {
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(binding);
        // Any call left in progress is ended because the SDK's state outlives the test.
        FlutterEngineHost.endCall();
    }

    /** Sets the token and starts, as a Dart app does first. */
    void start() {
        // The token is set before start.
        engine.call(API, "setAccessToken", "test-access-token");
        engine.call(API, "start");
    }

    GalvoliaProfileFlutter profile(String address) {
        return (GalvoliaProfileFlutter) engine.call(INTERNAL, "getProfile", address, 0);
    }
}
