package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaPhoneContact;
import com.galvolia.api.JNIAPI;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaLocationFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaPhoneContactFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;

import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The location and phone contacts APIs. The engine stand-in keeps no locations and syncs no phone
 * contacts: the tests send its callbacks themselves. It parses phone numbers for real.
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
        BiFunction<String, String, GalvoliaPhoneContactFlutter> phone =
                (method, arg) -> (GalvoliaPhoneContactFlutter) engine.call(PHONE, method, arg);
        GalvoliaPhoneContactFlutter no = phone.apply("getPhoneNumberInfo", "+4791234567");
        assertEquals(Long.valueOf(47), no.getCountryPhoneCode());
        assertEquals("+4791234567", no.getPhoneNumber());
        assertEquals("NO", no.getCountryIsoCode());
        assertEquals(Long.valueOf(GalvoliaPhoneContact.PHONETYPE_MOBILE), no.getType());
        assertEquals("NO", phone.apply("getCountryCodeFromPhone", "+4791234567").getCountryIsoCode());
        assertEquals("SE", phone.apply("setCountryCode", "SE").getCountryIsoCode());
        assertEquals("+46701234567", phone.apply("getPhoneNumberInfo", "070-123 45 67").getPhoneNumber());
        assertEquals("SE", ((GalvoliaPhoneContactFlutter) engine.call(PHONE, "getCountryCode")).getCountryIsoCode());
        GalvoliaPhoneContactFlutter text = phone.apply("getPhoneNumberInfo", "no number");
        assertEquals(Long.valueOf(GalvoliaPhoneContact.PHONETYPE_INVALID), text.getType());
        assertFalse(text.getPossiblyValid());
        Galvolia.on_native_callback(14, new String[] {"+16505550100"}, null, new long[] {0});
        engine.await("onPhoneContactsChanged");
    }
}
