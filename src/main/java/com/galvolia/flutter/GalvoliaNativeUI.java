/*
 * Carries out the Flutter UI calls: one-to-one calls, group calls and their default screen
 * settings go to the GalvoliaCall singleton, launched from the activity or context that
 * GalvoliaFlutterPlugin supplies. Defaults are applied field by field on the properties objects
 * that GalvoliaCall returns, and only for keys present in the map. Every messaging screen method
 * throws a FlutterError built by noScreen with the code NO_SCREEN instead of producing a result.
 */
package com.galvolia.flutter;

import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaGroupCallUiProperties;

import java.util.Map;

/**
 * Host side of GalvoliaUIFlutter. Calls and their screen defaults go to GalvoliaCall; the
 * messaging screens have no implementation in this SDK, so their methods reply with an error.
 */
class GalvoliaNativeUI implements GalvoliaFlutterBase.GalvoliaUIFlutter {
    /**
     * Error code shared by all the messaging screen methods, so Dart code can match on one value.
     */
    static final String NO_SCREEN = "no-messaging-screen";

    private static GalvoliaFlutterBase.FlutterError noScreen(String method) {
        // The message starts with the name of the method that was called, and the details are
        // null.
        return new GalvoliaFlutterBase.FlutterError(NO_SCREEN,
                method + ": this SDK has no messaging screens; the app provides its own", null);
    }

    /** False when a call is already in progress. */
    @Override public Boolean call(String address, Boolean video) {
        return GalvoliaCall.getInstance().call(GalvoliaFlutterPlugin.getActivityOrContext(), address, video);
    }

    /** False when a group call is already in progress. */
    @Override public Boolean groupCall(GalvoliaFlutterBase.GalvoliaProfileFlutter group, Boolean video) {
        // The Flutter profile is converted to a native profile before the group call starts.
        return GalvoliaCall.getInstance().groupCall(GalvoliaFlutterPlugin.getActivityOrContext(),
                GalvoliaFlutterNativeTranscoder.getNativeProfile(group), video);
    }

    /** Keys: title (string), autoHideControls, showScreenSharing, portrait (bool). */
    @Override public void setCallUiDefaults(Map<String, Object> defaults) {
        // No setter is called afterwards; the fields are written directly on the object that
        // getDefaultCallUiProperties returns.
        GalvoliaCall.CallProperties.UiProperties ui = GalvoliaCall.getInstance().getDefaultCallUiProperties();
        // Only keys present in the map are written, so an absent key leaves its current value; a
        // value of the wrong type throws ClassCastException on the cast.
        if (defaults.containsKey("title")) ui.title = (String) defaults.get("title");
        if (defaults.containsKey("autoHideControls")) ui.autoHideControls = (Boolean) defaults.get("autoHideControls");
        if (defaults.containsKey("showScreenSharing")) ui.showScreenSharing = (Boolean) defaults.get("showScreenSharing");
        if (defaults.containsKey("portrait")) ui.portrait = (Boolean) defaults.get("portrait");
    }

    /** Keys: participantControls (bool). */
    @Override public void setGroupCallUiDefaults(Map<String, Object> defaults) {
        GalvoliaGroupCallUiProperties ui = GalvoliaCall.getInstance().getDefaultGroupCallUiProperties();
        // Same pattern as setCallUiDefaults, applied to the single group call setting.
        if (defaults.containsKey("participantControls")) ui.participantControls = (Boolean) defaults.get("participantControls");
    }

    @Override public Map<String, Object> getUiDefaults() {
        // Like the launch and info methods below, it throws instead of returning, so no defaults
        // are read or changed.
        throw noScreen("getUiDefaults");
    }

    @Override public void setUiDefaults(Map<String, Object> defaults) {
        throw noScreen("setUiDefaults");
    }

    @Override public void launchUserList() {
        throw noScreen("launchUserList");
    }

    @Override public void launchMessaging(GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        throw noScreen("launchMessaging");
    }

    @Override public void showBasicProfileInfo(GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        throw noScreen("showBasicProfileInfo");
    }

    @Override public void showEndToEndEncryptionInfo(GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        throw noScreen("showEndToEndEncryptionInfo");
    }

    @Override public void setupBasicCustomizationDefault() {
        throw noScreen("setupBasicCustomizationDefault");
    }
}
