/*
 * Checks the UI channel and the plugin's permission routing. Call and group-call defaults are sent
 * over the channel before the call is placed, and the call screen's properties are then read from
 * the SDK's call singleton. The permission tests ask through the static askForPermission and read
 * the request code that Robolectric's activity shadow recorded. They then feed the result back
 * through an activity binding: either the one the base class attached or one reached through the
 * old Registrar.
 */
package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaCallActivity;
import com.galvolia.flutter.example.FlutterEngineHost;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The UI API: a call opens the call screen with its defaults, a messaging screen replies with an error; permissions. */
@RunWith(RobolectricTestRunner.class)
public class FlutterUiTest extends FlutterPluginTestBase {
    @Test public void callOpensCallScreenWithItsDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("title", "Support");
        defaults.put("showScreenSharing", true);
        engine.call(UI, "setCallUiDefaults", defaults);
        start();
        // A call left over from an earlier test would outlive the sandbox, so it is ended before
        // this one is placed.
        FlutterEngineHost.endCall();
        assertTrue((Boolean) engine.call(UI, "call", "alice", false));
        Intent screen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GalvoliaCallActivity.class.getName(), screen.getComponent().getClassName());
        // The call's UI properties come from the SDK singleton, where the title and screen-sharing
        // values from the defaults map are expected to have been copied.
        GalvoliaCall.CallProperties.UiProperties ui = GalvoliaCall.getInstance().getCall().getCallProperties().ui;
        assertEquals("Support", ui.title);
        assertTrue(ui.showScreenSharing);
    }

    @Test public void groupCallScreenDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("participantControls", false);
        engine.call(UI, "setGroupCallUiDefaults", defaults);
        assertFalse(GalvoliaCall.getInstance().getDefaultGroupCallUiProperties().participantControls);
        // The same map is sent again with the flag flipped, so the second call has to replace the
        // stored default rather than keep the first.
        defaults.put("participantControls", true);
        engine.call(UI, "setGroupCallUiDefaults", defaults);
        assertTrue(GalvoliaCall.getInstance().getDefaultGroupCallUiProperties().participantControls);
    }

    @Test public void messagingScreenRepliesWithError() {
        // reply is used instead of call because call throws on any reply that is not a single
        // result; this reply has three elements and starts with NO_SCREEN.
        List<?> reply = engine.reply(UI, "launchMessaging", profileOf("alice"));
        assertEquals(3, reply.size());
        assertEquals(GalvoliaNativeUI.NO_SCREEN, reply.get(0));
    }

    /**
     * Builds a profile locally, so this test needs no started SDK to get one.
     */
    private GalvoliaFlutterBase.GalvoliaProfileFlutter profileOf(String address) {
        GalvoliaFlutterBase.GalvoliaProfileFlutter p = new GalvoliaFlutterBase.GalvoliaProfileFlutter();
        p.setAddress(address);
        p.setGroupId(0L);
        p.setSelfProfile(false);
        return p;
    }

    @Test public void permissionRequestAndResult() {
        // Arrays let the lambda record whether and how it was called, since a captured local must
        // be effectively final.
        boolean[] told = new boolean[2];
        GalvoliaFlutterPlugin.askForPermission(Manifest.permission.CAMERA, (permission, granted) -> {
            told[0] = true;
            told[1] = granted;
        });
        String[] asked = Shadows.shadowOf(activity.getActivity()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        int code = Shadows.shadowOf(activity.getActivity()).getLastRequestedPermission().requestCode;
        // The result is fed back with the recorded request code; true means a registered listener
        // took it, and the callback then gets granted true.
        assertTrue(activity.onRequestPermissionsResult(code, asked, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(told[0] && told[1]);
    }

    @Test public void cancelledPermissionRequestIsADenial() {
        // granted starts true, so the test passes only if the callback actually reports false.
        boolean[] told = {false, true};
        GalvoliaFlutterPlugin.askForPermission(Manifest.permission.CAMERA, (permission, granted) -> {
            told[0] = true;
            told[1] = granted;
        });
        int code = Shadows.shadowOf(activity.getActivity()).getLastRequestedPermission().requestCode;
        // Empty permission and result arrays, which Android sends for a cancelled request dialog,
        // have to reach the callback as a denial.
        assertTrue(activity.onRequestPermissionsResult(code, new String[0], new int[0]));
        assertTrue(told[0] && !told[1]);
    }

    @Test public void permissionThroughTheOldRegistration() {
        // Detached from the activity binding, so only the Registrar path set up below can handle
        // the result.
        plugin.onDetachedFromActivity();
        GalvoliaFlutterPlugin._instance = null;   // as before any instance was constructed
        FlutterEngineHost.ActivityBinding old = new FlutterEngineHost.ActivityBinding(activity.getActivity());
        // The Registrar gives the old registration the same activity, the app context and this
        // engine, and forwards its permission listener to the new binding, which then receives the
        // result.
        GalvoliaFlutterPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override public Activity activity() { return old.getActivity(); }
            @Override public Context context() { return RuntimeEnvironment.getApplication(); }
            @Override public BinaryMessenger messenger() { return engine; }
            @Override public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
                old.addRequestPermissionsResultListener(l);
                return this;
            }
        });
        boolean[] told = new boolean[1];
        GalvoliaFlutterPlugin.askForPermission(Manifest.permission.CAMERA, (permission, granted) -> told[0] = granted);
        int code = Shadows.shadowOf(old.getActivity()).getLastRequestedPermission().requestCode;
        assertTrue(old.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(told[0]);
    }
}
