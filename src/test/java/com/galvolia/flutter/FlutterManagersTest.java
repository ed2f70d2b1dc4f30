package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaLocationFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaPhoneContactFlutter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location and phone contacts APIs. */
@RunWith(RobolectricTestRunner.class)
public class FlutterManagersTest extends FlutterPluginTestBase {
    @Test public void locationApi() {
        start();
        GalvoliaLocationFlutter here = new GalvoliaLocationFlutter();
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setAccuracy(5.0);
        here.setSpeed(0.0);
        here.setDistance(0.0);
        assertTrue((Boolean) engine.call(LOCATION, "setLocation", here));
        GalvoliaLocationFlutter back = (GalvoliaLocationFlutter) engine.call(LOCATION, "getCustomLocation");
        assertEquals(52.52, back.getLatitude(), 1e-6);
        assertEquals(13.405, back.getLongitude(), 1e-6);
    }

    @Test public void phoneContactsApi() {
        start();
        GalvoliaPhoneContactFlutter country = (GalvoliaPhoneContactFlutter) engine.call(PHONE, "setCountryCode", "US");
        assertEquals(1L, (long) country.getCountryPhoneCode());
        GalvoliaPhoneContactFlutter info = (GalvoliaPhoneContactFlutter) engine.call(PHONE, "getPhoneNumberInfo", "+1 650 555 0100");
        assertEquals(1L, (long) info.getCountryPhoneCode());
    }
}
