/*
 * Robolectric tests of the location and phone contacts Flutter APIs, sent as channel calls through
 * the engine helper inherited from FlutterPluginTestBase after start. Events the engine does not
 * produce itself are injected through Galvolia's static callbacks, and engine.await waits for the
 * matching Flutter callback. Distance tracking feeds the shadow LocationManager fixes spaced more
 * than half a minute apart. It then reads the distance summed while tracking was on.
 */
package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The location and phone contacts APIs. The engine stand-in knows no other user's location and
 * syncs no phone contacts: the tests send those callbacks themselves. It tracks the distance
 * covered and parses phone numbers for real.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterManagersTest extends FlutterPluginTestBase {
    @Test public void locationApi() {
        start();
        // The default listener is set before the location callback, whose delivery is awaited
        // below.
        engine.call(LOCATION, "setListenerDefault");
        GalvoliaLocationFlutter here = new GalvoliaLocationFlutter();
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setAccuracy(5.0);
        here.setSpeed(0.0);
        here.setDistance(0.0);
        assertTrue((Boolean) engine.call(LOCATION, "setLocation", here));
        // Injects a location result for a single address; the profile delivered to Flutter must
        // carry that same address.
        Galvolia.on_location_result(0, 2, 0, 0, new JNIAPI.JniBytes("erin"), 0);
        assertEquals("erin", ((GalvoliaProfileFlutter) engine.await("onLocationReceived").get(0)).getAddress());
    }

    /** A fix half a minute after the last, as the location manager asks for them. */
    private static Location fix(double latitude) {
        // Under Robolectric, SystemClock.sleep advances the fake clock by 31 s instead of
        // blocking, so each fix is stamped more than half a minute after the one before.
        SystemClock.sleep(31000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setLatitude(latitude);
        fix.setLongitude(5.32);
        fix.setAccuracy(5);
        // The elapsed-realtime stamp comes from the same advanced clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The distance covered adds up the device locations between start and stop, 0.01 degrees of latitude being 1112 m. */
    @Test public void distanceTracking() {
        start();
        Context context = Galvolia.getContext();
        // Both location permissions are granted and the GPS provider is enabled before start.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        engine.call(LOCATION, "start");
        try {
            engine.call(LOCATION, "startDistanceTracking", 500);
            // Three fixes 0.01 degrees of latitude apart make two steps of about 1112 m each, so
            // the expected sum is 2224 m within 1 m.
            for (double latitude : new double[] {60.39, 60.40, 60.41}) device.simulateLocation(fix(latitude));
            ShadowLooper.idleMainLooper();
            assertEquals(2224, (Double) engine.call(LOCATION, "getDistanceCovered"), 1);
            engine.call(LOCATION, "stopDistanceTracking");
            // After stop, a further fix 0.09 degrees on (about 10 km) must leave the sum at 2224
            // m.
            device.simulateLocation(fix(60.50));
            ShadowLooper.idleMainLooper();
            assertEquals(2224, (Double) engine.call(LOCATION, "getDistanceCovered"), 1);
        } finally {
            // Stop runs even when an assertion fails.
            engine.call(LOCATION, "stop");
        }
    }

    @Test public void phoneContactsApi() {
        start();
        engine.call(PHONE, "setListenerDefault");
        assertTrue((Boolean) engine.call(PHONE, "start"));
        BiFunction<String, String, GalvoliaPhoneContactFlutter> phone =
                (method, arg) -> (GalvoliaPhoneContactFlutter) engine.call(PHONE, method, arg);
        GalvoliaPhoneContactFlutter no = phone.apply("getPhoneNumberInfo", "+4791234567");
        // A number with the +47 prefix resolves to country code 47, ISO code NO and the mobile
        // type.
        assertEquals(Long.valueOf(47), no.getCountryPhoneCode());
        assertEquals("+4791234567", no.getPhoneNumber());
        assertEquals("NO", no.getCountryIsoCode());
        assertEquals(Long.valueOf(GalvoliaPhoneContact.PHONETYPE_MOBILE), no.getType());
        assertEquals("NO", phone.apply("getCountryCodeFromPhone", "+4791234567").getCountryIsoCode());
        assertEquals("SE", phone.apply("setCountryCode", "SE").getCountryIsoCode());
        // After the default country is set to SE, the local number 070-123 45 67 is read as
        // Swedish and comes back as +46701234567, with the leading 0 dropped.
        assertEquals("+46701234567", phone.apply("getPhoneNumberInfo", "070-123 45 67").getPhoneNumber());
        assertEquals("SE", ((GalvoliaPhoneContactFlutter) engine.call(PHONE, "getCountryCode")).getCountryIsoCode());
        GalvoliaPhoneContactFlutter text = phone.apply("getPhoneNumberInfo", "no number");
        // Text with no digits parses to the invalid type and is not possibly valid.
        assertEquals(Long.valueOf(GalvoliaPhoneContact.PHONETYPE_INVALID), text.getType());
        assertFalse(text.getPossiblyValid());
        // Injects a contacts-changed callback carrying one number; the await checks that it
        // reaches Flutter as onPhoneContactsChanged.
        Galvolia.on_native_callback(14, new String[] {"+16505550100"}, null, new long[] {0});
        engine.await("onPhoneContactsChanged");
    }
}
