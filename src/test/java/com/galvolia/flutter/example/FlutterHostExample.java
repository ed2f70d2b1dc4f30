/*
 * Runs the plugin the way an app would, in one sequence with printing on. It attaches the plugin
 * to an engine host and an activity, sets the token and starts, then sends a message to alice and
 * reads it back. Finally it places a call and prints the screen that opened. The start, the send
 * and the read are each followed by waiting for the event they cause.
 */
package com.galvolia.flutter.example;

import android.app.Activity;
import android.content.Intent;

import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaMessageFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;
import com.galvolia.flutter.GalvoliaFlutterPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start example: does the Flutter engine's part (creates the plugin, attaches it to an engine
 * binding and an activity) and sends what a Dart app would, printing each reply and each event
 * that reaches Dart. Run: mvn -q test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    /**
     * The same channel API names the test base uses; this class keeps its own copies because it
     * does not extend that base.
     */
    static final String API = "GalvoliaFlutter", INTERNAL = "GalvoliaInternalFlutter", UI = "GalvoliaUIFlutter";

    @Test
    public void run() {
        FlutterEngineHost engine = new FlutterEngineHost();
        // With print on, the host writes every reply and every event that reaches Dart to standard
        // output.
        engine.print = true;
        GalvoliaFlutterPlugin plugin = new GalvoliaFlutterPlugin();
        engine.attach(plugin, RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(new FlutterEngineHost.ActivityBinding(activity));

        engine.call(API, "setAccessToken", "example-access-token");
        engine.call(API, "start");
        // Any onConnectionStatus event is accepted here, unlike the start test, which waits for a
        // specific first argument.
        engine.await("onConnectionStatus");
        engine.call(INTERNAL, "getSelfProfile");

        GalvoliaProfileFlutter alice = (GalvoliaProfileFlutter) engine.call(INTERNAL, "getProfile", "alice", 0);
        GalvoliaMessageFlutter message = new GalvoliaMessageFlutter();
        message.setProfile(alice);
        message.setMid(0L);
        message.setRefid(0L);
        message.setType(0L);
        message.setExpiry(-1L);
        message.setFlags(3L);
        message.setMessage("Hello from Dart");
        engine.call(INTERNAL, "sendMessage", message);
        engine.await("onMessageStatus");

        // The session id is kept as a plain Object and passed back exactly as it was decoded.
        Object session = engine.call(INTERNAL, "createReadSession", alice, 0, 0, null);
        engine.call(INTERNAL, "ReadSessionRead", session, 10);
        engine.await("onMessage");

        engine.call(UI, "call", "alice", false);
        Intent screen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity gives null if no screen was started, so the output shows null
        // rather than failing.
        System.out.println("call screen " + (screen == null ? null : screen.getComponent()));
    }

    @After
    public void endCall() {
        // Ends the call this run placed, since the SDK's call state outlives the test in the
        // sandbox.
        FlutterEngineHost.endCall();
    }
}
