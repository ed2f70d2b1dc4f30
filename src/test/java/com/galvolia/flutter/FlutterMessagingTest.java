package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvolia.flutter.GalvoliaFlutterBase.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The messaging jobs of the Internal API, with the events they send to Dart. */
@RunWith(RobolectricTestRunner.class)
public class FlutterMessagingTest extends FlutterPluginTestBase {
    private GalvoliaMessageFlutter message(GalvoliaProfileFlutter to, String text) {
        GalvoliaMessageFlutter m = new GalvoliaMessageFlutter();
        m.setProfile(to);
        m.setMid(0L);
        m.setRefid(0L);
        m.setType(0L);
        m.setExpiry(-1L);
        m.setFlags(3L);
        m.setMessage(text);
        return m;
    }

    @Test public void messageSentAndItsStatus() {
        start();
        engine.call(INTERNAL, "sendMessage", message(profile("alice"), "hello"));
        GalvoliaMessageFlutter status = (GalvoliaMessageFlutter) engine.await("onMessageStatus").get(0);
        assertEquals("hello", status.getMessage());
        assertEquals("alice", status.getProfile().getAddress());
    }

    @Test public void readSession() {
        start();
        GalvoliaProfileFlutter bob = profile("bob");
        engine.call(INTERNAL, "sendMessage", message(bob, "for the read session"));
        engine.await("onMessageStatus");
        Long session = (Long) engine.call(INTERNAL, "createReadSession", bob, 0, 0, null);
        assertNotNull(session);
        assertTrue((Long) engine.call(INTERNAL, "ReadSessionRead", session, 10) >= 0);
        GalvoliaMessageFlutter read = (GalvoliaMessageFlutter) engine.await("onMessage").get(0);
        assertEquals("for the read session", read.getMessage());
    }

    @Test public void groupCreateAndMembers() {
        start();
        GalvoliaGroupSettingsFlutter settings = new GalvoliaGroupSettingsFlutter();
        settings.setName("team");
        settings.setFlags(0L);
        settings.setCallFlags(0L);
        settings.setExpiry(0L);
        settings.setCallDuration(0L);
        settings.setVideoResolution(0L);
        engine.call(INTERNAL, "createGroup", settings);
        GalvoliaProfileFlutter group = (GalvoliaProfileFlutter) engine.await("onGroupCreated").get(0);
        assertTrue(group.getGroupId() != 0);
        engine.call(INTERNAL, "getMembers", group, 10, true);
        List<?> members = (List<?>) engine.await("onGroupMembers").get(1);
        assertTrue(((GalvoliaGroupMemberFlutter) members.get(0)).getOwner());
    }

    @Test public void presence() {
        start();
        GalvoliaPresenceFlutter presence = new GalvoliaPresenceFlutter();
        presence.setProfile(profile("carol"));
        presence.setPresence(1L);
        presence.setValue(0L);
        engine.call(INTERNAL, "sendPresence", presence);
        GalvoliaPresenceFlutter back = (GalvoliaPresenceFlutter) engine.await("onPresence").get(0);
        assertEquals("carol", back.getProfile().getAddress());
    }

    @Test public void profileSearch() {
        start();
        Long id = (Long) engine.call(INTERNAL, "profileSearchInit", 52.52, 13.40, 5000, 0, false, false);
        assertTrue((Boolean) engine.call(INTERNAL, "profileSearch", id, false));
        assertEquals(id, engine.await("onProfileSearchResults").get(1));
    }
}
