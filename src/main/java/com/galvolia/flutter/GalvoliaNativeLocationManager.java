/*
 * Forwards each location call from the Flutter side to the SDK location manager, which every
 * method fetches again through Galvolia.getLocationManager() instead of keeping it in a field.
 * Locations cross the boundary through GalvoliaFlutterNativeTranscoder: native results are
 * converted with getFlutterLocation, and an incoming Flutter location is converted with
 * getNativeLocation. The class keeps no state of its own.
 */
package com.galvolia.flutter;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaLocationManager;

import java.util.List;

/**
 * Host side of GalvoliaLocationManagerFlutter: each call goes to the SDK's location manager and
 * each location is converted by the transcoder.
 */
class GalvoliaNativeLocationManager implements GalvoliaFlutterBase.GalvoliaLocationManagerFlutter {
    /**
     * The manager is looked up on every call, so whichever manager the SDK returns at that moment
     * receives the call.
     */
    private static GalvoliaLocationManager manager() {
        return Galvolia.getLocationManager();
    }

    @Override public Boolean start() {
        return manager().start();
    }

    @Override public GalvoliaFlutterBase.GalvoliaLocationFlutter getLocation() {
        return GalvoliaFlutterNativeTranscoder.getFlutterLocation(manager().getLocation());
    }

    @Override public void startDistanceTracking(Long distanceLimitAction) {
        manager().startDistanceTracking(distanceLimitAction);
    }

    @Override public void stopDistanceTracking() {
        manager().stopDistanceTracking();
    }

    @Override public Double getDistanceCovered() {
        return manager().getDistanceCovered();
    }

    @Override public void stop() {
        manager().stop();
    }

    @Override public void setListenerDefault() {
        // Uses addListener with the shared GalvoliaNativeListener instance, the same object the
        // phone contacts bridge passes to setListener.
        manager().addListener(GalvoliaNativeListener.getInstance());
    }

    @Override public void setAccessLevels(List<Long> accessLevels) {
        // A null list is passed on as a null array, not an empty one.
        int[] access = null;
        if (accessLevels != null) {
            access = new int[accessLevels.size()];
            // Flutter sends integers as Long, and each is narrowed with intValue, so values
            // outside the int range wrap: 4294967297 becomes 1.
            for (int i = 0; i < access.length; i++) access[i] = accessLevels.get(i).intValue();
        }
        manager().setAccessLevels(access);
    }

    @Override public Boolean setLocation(GalvoliaFlutterBase.GalvoliaLocationFlutter location) {
        return manager().setLocation(GalvoliaFlutterNativeTranscoder.getNativeLocation(location));
    }

    @Override public Boolean resetLocation() {
        return manager().resetLocation();
    }

    @Override public GalvoliaFlutterBase.GalvoliaLocationFlutter getDeviceLocation() {
        return GalvoliaFlutterNativeTranscoder.getFlutterLocation(manager().getDeviceLocation());
    }

    @Override public GalvoliaFlutterBase.GalvoliaLocationFlutter getCustomLocation() {
        return GalvoliaFlutterNativeTranscoder.getFlutterLocation(manager().getCustomLocation());
    }
}
