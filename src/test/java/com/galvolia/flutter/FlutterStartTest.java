package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaDateTimeFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;
import com.galvolia.flutter.example.FlutterEngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start with a token, profile values, and a re-created engine. */
@RunWith(RobolectricTestRunner.class)
public class FlutterStartTest extends FlutterPluginTestBase {
    /** Stopped first, as the SDK may have been started by an earlier test in this sandbox. */
    @Test public void startWithToken() {
        engine.call(API, "stop");
        start();
        engine.await("onConnectionStatus", 1L);
        assertTrue((Long) engine.call(API, "getTimestamp") > 0);
    }

    @Test public void profileValuesSetAndRead() {
        start();
        GalvoliaProfileFlutter self = (GalvoliaProfileFlutter) engine.call(INTERNAL, "getSelfProfile");
        assertTrue(self.getSelfProfile());
        long id = self.getHash_id();
        engine.call(INTERNAL, "setProfileString", id, "city", "Berlin", 0);
        engine.call(INTERNAL, "setProfileInt", id, "age", 42, 0);
        assertEquals("Berlin", engine.call(INTERNAL, "getProfileString", id, "city", ""));
        assertEquals(42L, engine.call(INTERNAL, "getProfileInt", id, "age", 0));
    }

    @Test public void timestampWithNaturalDate() {
        start();
        long now = (Long) engine.call(API, "getTimestamp");
        GalvoliaDateTimeFlutter dt = (GalvoliaDateTimeFlutter) engine.call(INTERNAL, "getTimestamp", now, true, 0);
        assertEquals("just now", dt.getNdate());
        assertEquals(null, ((GalvoliaDateTimeFlutter) engine.call(INTERNAL, "getTimestamp", now, false, 0)).getNdate());
    }

    @Test public void reCreatedEngineGetsChannels() {
        plugin.onDetachedFromEngine(binding);
        FlutterEngineHost second = new FlutterEngineHost();
        second.attach(new GalvoliaFlutterPlugin(), RuntimeEnvironment.getApplication());
        assertTrue(second.has(API, "start"));
        assertTrue(second.has(INTERNAL, "sendMessage"));
        assertTrue(second.has(UI, "call"));
        assertTrue(second.has(LOCATION, "setLocation"));
        assertTrue(second.has(PHONE, "getPhoneNumberInfo"));
    }
}
