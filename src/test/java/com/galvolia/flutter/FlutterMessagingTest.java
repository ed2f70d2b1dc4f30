/*
 * Drives the plugin's messaging, group, presence and profile-search channels through the in-memory
 * engine host, after the base class has attached a fresh plugin and start() has set the token and
 * started the SDK. Each test sends encoded calls with engine.call, which fails on any error reply.
 * It then waits with engine.await for the event the plugin pushes to Dart, running the main looper
 * until that event arrives. Because await returns the earliest matching event in the list, the
 * tests clear events before waiting for a second event of a name already recorded.
 */
package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvolia.flutter.GalvoliaFlutterBase.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The messaging jobs of the Internal API, with the events they send to Dart. */
@RunWith(RobolectricTestRunner.class)
public class FlutterMessagingTest extends FlutterPluginTestBase {
    /**
     * Builds an outgoing message with zero ids and type, expiry -1 and flags 3, the values every
     * send in this file starts from.
     */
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
        // The first argument of onMessageStatus is the sent message as the engine reports it, so
        // its text and recipient address can be checked against what was passed in.
        GalvoliaMessageFlutter status = (GalvoliaMessageFlutter) engine.await("onMessageStatus").get(0);
        assertEquals("hello", status.getMessage());
        assertEquals("alice", status.getProfile().getAddress());
    }

    @Test public void readSession() {
        start();
        GalvoliaProfileFlutter bob = profile("bob");
        engine.call(INTERNAL, "sendMessage", message(bob, "for the read session"));
        // Awaited so the message has been reported before a read session is opened on the same
        // profile.
        engine.await("onMessageStatus");
        Long session = (Long) engine.call(INTERNAL, "createReadSession", bob, 0, 0, null);
        assertNotNull(session);
        // ReadSessionRead replies with a non-negative Long, while the message it reads reaches
        // Dart separately as an onMessage event.
        assertTrue((Long) engine.call(INTERNAL, "ReadSessionRead", session, 10) >= 0);
        GalvoliaMessageFlutter read = (GalvoliaMessageFlutter) engine.await("onMessage").get(0);
        assertEquals("for the read session", read.getMessage());
    }

    @Test public void readSessionOfAProfileWithNoMatch() {
        start();
        GalvoliaProfileFlutter none = new GalvoliaProfileFlutter();
        none.setAddress("");
        none.setGroupId(0L);
        none.setSelfProfile(false);
        // A profile built by hand rather than fetched through getProfile gets no session: the call
        // still succeeds, since engine.call would throw on an error reply, but its single result
        // is null.
        assertNull(engine.call(INTERNAL, "createReadSession", none, 0, 0, null));
    }

    /** A message's own expiry is the one it comes back with from the engine. */
    @Test public void messageExpiryComesBack() {
        start();
        GalvoliaProfileFlutter kim = profile("kim");
        GalvoliaMessageFlutter m = message(kim, "for an hour");
        // Replaces the -1 from message() so the value read back is distinct from the default.
        m.setExpiry(3600L);
        engine.call(INTERNAL, "sendMessage", m);
        engine.await("onMessageStatus");
        Long session = (Long) engine.call(INTERNAL, "createReadSession", kim, 0, 0, null);
        engine.call(INTERNAL, "ReadSessionRead", session, 10);
        assertEquals(3600L, (long) ((GalvoliaMessageFlutter) engine.await("onMessage").get(0)).getExpiry());
    }

    /**
     * Opens a fresh session and returns the Long that ReadSessionRead replies with, which the
     * deletion test compares with the number of messages expected to remain, 0 or 1.
     */
    private long readAll(GalvoliaProfileFlutter of) {
        Long session = (Long) engine.call(INTERNAL, "createReadSession", of, 0, 0, null);
        return (Long) engine.call(INTERNAL, "ReadSessionRead", session, 10);
    }

    /** Deleted messages leave the next read; recent ones stay when older ones are deleted. */
    @Test public void deletedMessagesLeaveTheHistory() {
        start();
        GalvoliaProfileFlutter hal = profile("hal"), ida = profile("ida");
        engine.call(INTERNAL, "sendMessage", message(hal, "to hal"));
        engine.call(INTERNAL, "sendMessage", message(ida, "to ida"));
        engine.await("onMessageStatus");
        // ida's message was sent moments earlier, so the test expects a cut-off of 3600 to keep it
        // and a later read to find 1.
        engine.call(INTERNAL, "profileDeleteMessagesOlderThan", ida.getHash_id(), 3600);
        engine.call(INTERNAL, "profileDeleteMessages", hal.getHash_id(), 0);
        assertEquals(0L, readAll(hal));
        assertEquals(1L, readAll(ida));
    }

    /**
     * Permissions that differ only in flags, with every other field 0, so the pin added below can
     * be identified by its flags of 5 alone.
     */
    private static GalvoliaMemberPermissionsFlutter permissions(long flags) {
        GalvoliaMemberPermissionsFlutter p = new GalvoliaMemberPermissionsFlutter();
        p.setFlags(flags);
        p.setAdminFlags(0L);
        p.setCallFlags(0L);
        p.setExpiry(0L);
        p.setCallDuration(0L);
        p.setVideoResolution(0L);
        return p;
    }

    /** The members and settings a group was given come back, and so does a pin added to it. */
    @Test public void groupMembersSettingsAndPins() {
        start();
        GalvoliaGroupSettingsFlutter settings = new GalvoliaGroupSettingsFlutter();
        settings.setName("team");
        settings.setFlags(0L);
        settings.setCallFlags(0L);
        settings.setExpiry(0L);
        settings.setCallDuration(600L);
        settings.setVideoResolution(0L);
        engine.call(INTERNAL, "createGroup", settings);
        // The new group arrives as a profile in the first argument of onGroupCreated and is the
        // handle passed to every later group call.
        GalvoliaProfileFlutter group = (GalvoliaProfileFlutter) engine.await("onGroupCreated").get(0);
        engine.call(INTERNAL, "addMember", group, "dave", permissions(1), 0);
        engine.await("onGroupMembersJoined");

        engine.events.clear();
        engine.call(INTERNAL, "getMembers", group, 10, true);
        // The member list is the second argument of onGroupMembers, and the test takes its last
        // entry as the member just added.
        List<?> members = (List<?>) engine.await("onGroupMembers").get(1);
        assertEquals("dave", ((GalvoliaGroupMemberFlutter) members.get(members.size() - 1)).getProfile().getAddress());
        engine.call(INTERNAL, "getSettings", group);
        GalvoliaGroupSettingsFlutter got = (GalvoliaGroupSettingsFlutter) engine.await("onGroupSettings").get(1);
        assertEquals(600L, (long) got.getCallDuration());

        // Cleared because getSettings already put an onGroupSettings event in the list, and await
        // would return that older one instead of the one addPin causes.
        engine.events.clear();
        engine.call(INTERNAL, "addPin", group, permissions(5));
        // The pin list is the fourth argument of the new onGroupSettings event; its first pin is
        // expected to carry a number of at least 100 and the flags 5 it was given.
        List<?> pins = (List<?>) engine.await("onGroupSettings").get(3);
        GalvoliaGroupPinFlutter pin = (GalvoliaGroupPinFlutter) pins.get(0);
        assertTrue(pin.getPin() >= 100);
        assertEquals(5L, (long) pin.getPermissions().getFlags());
    }

    /** What the engine reports of a peer's presence is what is asked of the peer afterwards. */
    @Test public void presence() {
        start();
        GalvoliaProfileFlutter yuri = profile("yuri");
        assertFalse((Boolean) engine.call(INTERNAL, "isOnline", yuri.getHash_id()));
        GalvoliaPresenceFlutter presence = new GalvoliaPresenceFlutter();
        presence.setProfile(yuri);
        presence.setPresence(1L);
        presence.setValue(0L);
        // The test expects a presence value of 1 to make yuri online with a last-seen time, but
        // not typing.
        engine.call(INTERNAL, "sendPresence", presence);
        assertEquals("yuri", ((GalvoliaPresenceFlutter) engine.await("onPresence").get(0)).getProfile().getAddress());
        assertTrue((Boolean) engine.call(INTERNAL, "isOnline", yuri.getHash_id()));
        assertNotNull(engine.call(INTERNAL, "getProfileLastSeen", yuri.getHash_id()));
        assertFalse((Boolean) engine.call(INTERNAL, "isTyping", yuri.getHash_id(), 0));
        presence.setPresence(3L);
        // Cleared so await waits for the second onPresence instead of returning the first at once,
        // and isTyping is checked only after the value 3 has been reported.
        engine.events.clear();
        engine.call(INTERNAL, "sendPresence", presence);
        engine.await("onPresence");
        assertTrue((Boolean) engine.call(INTERNAL, "isTyping", yuri.getHash_id(), 0));
    }

    /** No other user's location is known to the engine: the search ends empty, and can go on. */
    @Test public void profileSearch() {
        start();
        Long id = (Long) engine.call(INTERNAL, "profileSearchInit", 60.39, 5.32, 2000, 0, false, false);
        assertTrue((Boolean) engine.call(INTERNAL, "profileSearch", id, false));
        // The results event carries the result list first and the search id second, which ties the
        // empty result to this search.
        List<?> results = engine.await("onProfileSearchResults");
        assertTrue(((List<?>) results.get(0)).isEmpty());
        assertEquals(id, results.get(1));
        assertTrue((Boolean) engine.call(INTERNAL, "profileSearch", id, true));
    }
}
