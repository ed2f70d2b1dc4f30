package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvolia.api.Galvolia;
import com.galvolia.api.JNIAPI;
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

    /** The engine stand-in keeps no groups: the test answers as the engine does, with a member record. */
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
        byte[][] member = {"team".getBytes(), null, "dave".getBytes()}, end = {"team".getBytes(), null, null};
        Galvolia.on_native_callback(11, null, member, new long[] {77, 1, 0x41, 0, 0});
        Galvolia.on_native_callback(11, null, end, new long[] {77, 0, 0x41, 0, 0});
        List<?> joined = engine.await("onGroupMembersJoined");
        GalvoliaProfileFlutter group = (GalvoliaProfileFlutter) joined.get(0);
        assertEquals(77L, (long) group.getGroupId());
        GalvoliaGroupMemberFlutter dave = (GalvoliaGroupMemberFlutter) ((List<?>) joined.get(1)).get(0);
        assertEquals("dave", dave.getProfile().getAddress());
        assertTrue(dave.getOwner());
        assertEquals(1, engine.reply(INTERNAL, "getMembers", group, 10, true).size());
    }

    /** Nobody else is online at the engine stand-in: the test reports carol's presence as it would. */
    @Test public void presence() {
        start();
        GalvoliaPresenceFlutter presence = new GalvoliaPresenceFlutter();
        presence.setProfile(profile("carol"));
        presence.setPresence(1L);
        presence.setValue(0L);
        engine.call(INTERNAL, "sendPresence", presence);
        assertFalse((Boolean) engine.call(INTERNAL, "isOnline", presence.getProfile().getHash_id()));
        Galvolia.on_activity(0, 0, "carol", 1, 0);
        GalvoliaPresenceFlutter back = (GalvoliaPresenceFlutter) engine.await("onPresence").get(0);
        assertEquals("carol", back.getProfile().getAddress());
        assertEquals(1L, (long) back.getPresence());
    }

    /** The test gives the search's results as the engine does: one profile, then the end. */
    @Test public void profileSearch() {
        start();
        Long id = (Long) engine.call(INTERNAL, "profileSearchInit", 52.52, 13.40, 5000, 0, false, false);
        assertTrue((Boolean) engine.call(INTERNAL, "profileSearch", id, false));
        JNIAPI.JniProfile found = new JNIAPI.JniProfile();
        found.address = new JNIAPI.JniBytes("frank");
        found.data = new JNIAPI.JniBytes[8];
        Galvolia.on_profile_search(id, found);
        Galvolia.on_profile_search(id, null);
        List<?> results = engine.await("onProfileSearchResults");
        assertEquals("frank", ((GalvoliaProfileFlutter) ((List<?>) results.get(0)).get(0)).getAddress());
        assertEquals(id, results.get(1));
    }
}
