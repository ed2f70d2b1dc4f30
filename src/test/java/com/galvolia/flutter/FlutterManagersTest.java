package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvolia.api.Galvolia;
import com.galvolia.api.JNIAPI;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaLocationFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The location and phone contacts APIs. The engine stand-in keeps no locations and no phone
 * numbers: the tests send its callbacks themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterManagersTest extends FlutterPluginTestBase {
    @Test public void locationApi() {
        start();
        engine.call(LOCATION, "setListenerDefault");
        GalvoliaLocationFlutter here = new GalvoliaLocationFlutter();
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setAccuracy(5.0);
        here.setSpeed(0.0);
        here.setDistance(0.0);
        assertTrue((Boolean) engine.call(LOCATION, "setLocation", here));
        engine.call(LOCATION, "startDistanceTracking", 100);
        assertEquals(0.0, (Double) engine.call(LOCATION, "getDistanceCovered"), 0);
        Galvolia.on_location_result(0, 2, 0, 0, new JNIAPI.JniBytes("erin"), 0);
        assertEquals("erin", ((GalvoliaProfileFlutter) engine.await("onLocationReceived").get(0)).getAddress());
    }

    @Test public void phoneContactsApi() {
        start();
        engine.call(PHONE, "setListenerDefault");
        assertTrue((Boolean) engine.call(PHONE, "start"));
        assertEquals(1, engine.reply(PHONE, "getPhoneNumberInfo", "+16505550100").size());
        Galvolia.on_native_callback(14, new String[] {"+16505550100"}, null, new long[] {0});
        engine.await("onPhoneContactsChanged");
    }
}
