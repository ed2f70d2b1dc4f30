/*
 * Drives the SDK end to end under Robolectric: init and start with a token, connection status,
 * messages and read sessions, profiles, groups, presence, location, phone contacts, end-to-end
 * encryption, HTTP, key storage, file transfers and background work. Most tests first call
 * online(), which leaves the process-wide engine connected, and then register listeners that
 * collect callbacks into copy-on-write lists. Answers arrive from another thread and are posted to
 * the main looper, so assertions on callbacks wait in await(), which idles the looper until a
 * condition holds or ten seconds pass. Listeners are removed in finally blocks, so a failing test
 * does not leave its listener registered for later tests.
 */
package com.galvolia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;

import androidx.startup.InitializationProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The SDK's jobs through Galvolia's own entry points, answered by the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalvoliaJobsTest {
    /**
     * The token that online() and initAndStartReportOnline start with. The authentication test
     * swaps it for an empty one and calls online() afterwards, so later tests get a connected
     * engine back.
     */
    private static final String TOKEN = "jobs-test-token";

    /** Inits once per JVM (Galvolia keeps the engine for the process), then starts with a token until online. */
    static void online() {
        // Called before the early return, so init runs on every call even when an earlier test
        // already left the engine online.
        Galvolia.getInstance().init(RuntimeEnvironment.getApplication());
        if (Galvolia.isOnline()) return;
        // reset comes before setting the token and starting, in the same order
        // initAndStartReportOnline uses.
        Galvolia.reset();
        Galvolia.setAccessToken(TOKEN);
        Galvolia.start();
        await(Galvolia::isOnline);
    }

    /** The native worker answers asynchronously and the SDK posts to the main looper: run it until cond holds. */
    static void await(BooleanSupplier cond) {
        // A ten-second deadline, so a missing callback fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no callback in time");
            // Runs the callbacks queued on the main looper so far. The short sleep after it gives
            // the worker thread time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            // An interruption ends the wait with an AssertionError that keeps the cause.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Records each connection status in arrival order. The list is copy-on-write so await() can
     * read it while callbacks add to it.
     */
    static class Status implements Galvolia.ConnectionListener {
        final List<Integer> got = new CopyOnWriteArrayList<>();
        public void Galvolia_onConnectionStatus(int status) { got.add(status); }
    }

    /**
     * Keeps the three message callbacks apart: new messages, status changes and updates. Status
     * and progress are copied as ints when each callback arrives, so the record does not depend on
     * the message object's later state.
     */
    static class Messages implements Galvolia.MessageListener {
        final List<GalvoliaMessage> got = new CopyOnWriteArrayList<>(), status = new CopyOnWriteArrayList<>(),
                updates = new CopyOnWriteArrayList<>();
        final List<Integer> statusSeen = new CopyOnWriteArrayList<>(), progressSeen = new CopyOnWriteArrayList<>();
        public void Galvolia_onMessage(GalvoliaMessage m) { got.add(m); }
        public void Galvolia_onMessageStatus(GalvoliaMessage m) { status.add(m); statusSeen.add(m.getStatus()); }
        public void Galvolia_onMessageUpdate(GalvoliaMessage m) { updates.add(m); progressSeen.add(m.getProgress()); }
        /**
         * Matches on the mid field, so a different object with the same mid also counts.
         */
        boolean has(List<GalvoliaMessage> list, long mid) {
            for (GalvoliaMessage m : list) if (m.mid == mid) return true;
            return false;
        }
    }

    @Test
    public void initAndStartReportOnline() {
        // Does its own init, reset and start instead of calling online(), so it can check each
        // return code and watch the status arrive.
        Galvolia.getInstance().init(RuntimeEnvironment.getApplication());
        Status status = new Status();
        Galvolia.addListener(status);
        try {
            Galvolia.reset();
            // Both calls return 0 on success.
            assertEquals(0, Galvolia.setAccessToken(TOKEN));
            assertEquals(0, Galvolia.start());
            await(() -> status.got.contains(Galvolia.STATUS_ONLINE));
            assertTrue(Galvolia.isOnline());
            // A second start while already online returns -1.
            assertEquals(-1, Galvolia.start());
        } finally {
            Galvolia.removeListener(status);
        }
    }

    @Test
    public void startWithoutAccessTokenFailsAuthentication() {
        online();
        Status status = new Status();
        Galvolia.addListener(status);
        try {
            // An empty token followed by a new start: the listener must see STATUS_AUTHFAIL and
            // never STATUS_ONLINE.
            Galvolia.setAccessToken("");
            Galvolia.start();
            await(() -> status.got.contains(Galvolia.STATUS_AUTHFAIL));
            assertFalse(Galvolia.isOnline());
            assertFalse(status.got.contains(Galvolia.STATUS_ONLINE));
        } finally {
            Galvolia.removeListener(status);
        }
        // Brings back a connected engine for the tests that follow, because this test leaves it
        // failed.
        online();
    }

    @Test
    public void messageReportsStatusAndComesBackFromReadSession() {
        online();
        Messages listener = new Messages(), reader = new Messages();
        Galvolia.addListener(listener);
        try {
            GalvoliaProfile bob = Galvolia.getProfile("bob@jobs.test");
            GalvoliaMessage m = bob.newMessage();
            m.message = "hello bob";
            // send returns the mid it assigned to the message, and sending the same message a
            // second time returns -1.
            int mid = m.send();
            assertEquals(m.mid, mid);
            assertEquals(-1, m.send());
            // The delivered status arrives asynchronously, so the test waits for it before
            // checking that this mid was reported.
            await(() -> listener.statusSeen.contains(Galvolia.MSGSTATUS_DELIVERED));
            assertTrue(listener.has(listener.status, mid));

            // The read session hands stored messages to the reader listener, not to the one
            // registered globally.
            GalvoliaReadSession rs = bob.createReadSession(reader);
            // The session counts the one message just sent. read(10) first returns 1 and then 0,
            // once that single message has been handed out.
            assertEquals(1, rs.getTotalMessageCount());
            assertEquals(1, rs.read(10));
            await(() -> reader.has(reader.got, mid));
            GalvoliaMessage back = reader.got.get(0);
            assertEquals("hello bob", back.message);
            // The copy read back is marked as a database message.
            assertTrue(back.isDbMessage());
            assertEquals(0, rs.read(10));
            rs.stop();
        } finally {
            Galvolia.removeListener(listener);
        }
    }

    @Test
    public void messageToNobodyIsNotSent() {
        online();
        // An empty address gives no recipient: send returns a negative value and getMessage finds
        // nothing under the mid.
        GalvoliaMessage m = new GalvoliaMessage("");
        m.message = "to nobody";
        assertTrue(m.send() < 0);
        assertNull(Galvolia.getMessage(m.mid));
    }

    @Test
    public void selfProfileIsSetAndReadBack() {
        online();
        GalvoliaSelfProfile self = Galvolia.getSelfProfile();
        List<GalvoliaProfile> updates = new CopyOnWriteArrayList<>();
        // Only onUpdate collects anything; the other two methods are empty because the interface
        // requires them.
        GalvoliaProfile.Listener l = new GalvoliaProfile.Listener() {
            public void GalvoliaProfile_onEndToEndEncryption(GalvoliaProfile user, int e2eeStatus) { }
            public void GalvoliaProfile_onUpdate(GalvoliaProfile user) { updates.add(user); }
            public void GalvoliaProfile_onPublish(GalvoliaProfile user, boolean on) { }
        };
        self.addListener(l);
        self.setName("Ann Self");
        self.setString("city", "Oslo");
        assertTrue(self.publish());
        await(() -> updates.size() >= 2);   // our save, then the engine's copy
        // Read through getSelfProfile() again rather than the local self, so the values come back
        // from the SDK.
        assertEquals("Ann Self", Galvolia.getSelfProfile().getName());
        assertEquals("Oslo", Galvolia.getSelfProfile().getString("city", null));
        self.removeListener(l);
    }

    @Test
    public void selfProfileWithAFieldAtLevel8IsPublished() {
        online();
        GalvoliaSelfProfile self = Galvolia.getSelfProfile();
        // The third argument sets the field's level to 8. Both publishes must return true, so a
        // field at that level does not block a repeated publish.
        self.setString("motto", "carpe diem", 8);
        assertTrue(self.publish());
        assertTrue(self.publish());
    }

    @Test
    public void lookupBeforeTheSelfProfileExistsFindsNothing() {
        online();
        // A separate ProfileManager built on the native API with two empty sets. findProfile for
        // an unknown address returns null.
        ProfileManager manager = new ProfileManager(Galvolia.getNativeApi(), new HashSet<>(), new HashSet<>());
        assertNull(manager.findProfile("nobody@jobs.test", 0));
    }

    static class Groups implements Galvolia.GroupListener {
        /**
         * volatile, so values written by the thread that runs the callbacks are seen by await() on
         * the test thread.
         */
        volatile GalvoliaProfile created;
        volatile GalvoliaGroupProfile.Member[] members, joined;
        public void Galvolia_onGroupCreated(GalvoliaProfile g) { created = g; }
        public void Galvolia_onGroupJoined(GalvoliaProfile g) { }
        public void Galvolia_onGroupLeft(GalvoliaProfile g) { }
        public void Galvolia_onGroupMembers(GalvoliaProfile g, GalvoliaGroupProfile.Member[] m) { members = m; }
        public void Galvolia_onGroupMembersJoined(GalvoliaProfile g, GalvoliaGroupProfile.Member[] m) { joined = m; }
        public void Galvolia_onGroupMembersRemoved(GalvoliaProfile g, GalvoliaGroupProfile.Member[] m) { }
        public void Galvolia_onGroupSettings(GalvoliaProfile g, GalvoliaGroupProfile.GroupSettings s,
                                             GalvoliaGroupProfile.MemberPermissions p, GalvoliaGroupProfile.GroupPin[] pin) { }
        public void Galvolia_onGroupError(GalvoliaProfile g, long result) { }
    }

    @Test
    public void groupIsCreatedAndMemberAdded() {
        online();
        Groups groups = new Groups();
        Galvolia.addListener(groups);
        try {
            assertTrue(Galvolia.createGroup("Team", 0, groups));
            // Creation and the member list arrive as separate callbacks, so the test waits for
            // both.
            await(() -> groups.created != null && groups.members != null);
            GalvoliaProfile group = groups.created;
            assertTrue(group.isGroup());
            assertEquals("Team", group.getName());
            // The new group has one member, the creator, marked as owner.
            assertEquals(1, groups.members.length);
            assertTrue(groups.members[0].isOwner());

            // addMember returns 0 at once, and the join is reported later through
            // onGroupMembersJoined.
            assertEquals(0, group.getGroupProfile().addMember("carol@jobs.test", null));
            await(() -> groups.joined != null);
            assertEquals("carol@jobs.test", groups.joined[0].getAddress());
        } finally {
            Galvolia.removeListener(groups);
        }
    }

    @Test
    public void presenceAndTypingReachThePresenceListener() {
        online();
        List<GalvoliaPresence> got = new CopyOnWriteArrayList<>();
        // Presence updates and presence requests go into the same list, so arrival order gives the
        // indexes checked below.
        Galvolia.PresenceListener l = new Galvolia.PresenceListener() {
            public void Galvolia_onPresence(GalvoliaPresence p) { got.add(p); }
            public void Galvolia_onPresenceRequest(GalvoliaPresence p) { got.add(p); }
        };
        Galvolia.addListener(l);
        try {
            GalvoliaProfile dan = Galvolia.getProfile("dan@jobs.test");
            // Online presence is sent first and typing second, and the test expects them back in
            // that order.
            assertEquals(0, dan.newPresence().sendOnline());
            dan.sendTyping();
            await(() -> got.size() >= 2);
            assertEquals("dan@jobs.test", got.get(0).peer);
            assertTrue(got.get(0).isOnline());
            assertTrue(got.get(1).isTyping());
        } finally {
            Galvolia.removeListener(l);
        }
    }

    @Test
    public void locationManagerKeepsTheDeviceLocation() {
        online();
        Context context = Galvolia.getContext();
        // Both location permissions are granted on the Robolectric application so the manager can
        // read providers.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager shadow = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled and given a last known location stamped with the current elapsed
        // realtime, so its age is close to zero.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(8);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        GalvoliaLocationManager manager = Galvolia.getLocationManager();
        try {
            assertTrue(manager.start(new GalvoliaLocationConfig()));
            assertTrue(manager.isStarted());
            GalvoliaLocation device = manager.getDeviceLocation();
            assertNotNull(device);
            // Compared with a tolerance of 1e-9, since the coordinates are doubles.
            assertEquals(59.91, device.latitude, 1e-9);
            assertEquals(10.75, device.longitude, 1e-9);
            // With no custom location set, getLocation returns the device location.
            assertEquals(59.91, manager.getLocation().latitude, 1e-9);

            GalvoliaLocation custom = new GalvoliaLocation();
            custom.latitude = 48.85;
            custom.longitude = 2.35;
            // A custom location takes over in getLocation until resetLocation drops it, after
            // which getCustomLocation is null again.
            assertTrue(manager.setLocation(custom));
            assertEquals(48.85, manager.getLocation().latitude, 1e-9);
            assertTrue(manager.resetLocation());
            assertNull(manager.getCustomLocation());
        } finally {
            // stop runs in finally so a failed assertion does not leave location updates running
            // for later tests.
            manager.stop();
        }
    }

    /** With no provider enabled updates do not start, and start() begins them once one is enabled. */
    @Test
    public void locationManagerStartsOnceAProviderIsEnabled() {
        online();
        Context context = Galvolia.getContext();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager device = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(device);
        // Disables every provider Robolectric lists, so the first start has nothing to use.
        for (String provider : device.getAllProviders()) shadow.setProviderEnabled(provider, false);
        GalvoliaLocationManager manager = Galvolia.getLocationManager();
        try {
            // The return value is not checked here; isStarted is what shows that updates did not
            // begin.
            manager.start(new GalvoliaLocationConfig());
            assertFalse(manager.isStarted());
            shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // Updates begin only when start is called again after GPS is enabled; the test does
            // not rely on enabling the provider alone.
            assertTrue(manager.start(new GalvoliaLocationConfig()));
            assertTrue(manager.isStarted());
        } finally {
            manager.stop();
        }
    }

    static class DeviceLocations implements GalvoliaLocationListener {
        final List<GalvoliaLocation> got = new CopyOnWriteArrayList<>();
        public void Galvolia_onLocationReceived(GalvoliaProfile user) { }
        public void Galvolia_onLocationRequest(GalvoliaProfile user, long flag) { }
        public void Galvolia_onLocationShared(GalvoliaProfile user, long flag) { }
        public void Galvolia_onLocationError(GalvoliaProfile user, int error) { }
        public void Galvolia_onDeviceLocation(GalvoliaLocation location) { got.add(location); }
    }

    /** The engine's device-location event reaches each of two listeners once. */
    @Test
    public void deviceLocationEventReachesEachListenerOnce() {
        online();
        GalvoliaLocationManager manager = Galvolia.getLocationManager();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(63.43);
        fix.setLongitude(10.39);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Feeds a location into the manager as a device update, so the engine event below has a
        // device location to deliver.
        manager.onLocationChanged(fix);
        DeviceLocations first = new DeviceLocations(), second = new DeviceLocations();
        // Two listeners on the same manager, and each must receive exactly one event.
        manager.addListener(first);
        manager.addListener(second);
        try {
            // Calls the static entry point used for native location results, with the address
            // passed as bytes. The other numbers are only passed through and are not checked.
            Galvolia.on_location_result(0, 101, 0, 0, new JNIAPI.JniBytes("ola@jobs.test"), 0);
            // The counts are checked right after a single idle of the main looper, so delivery
            // must not need any further work.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, first.got.size());
            assertEquals(1, second.got.size());
            assertEquals(63.43, first.got.get(0).latitude, 1e-9);
        } finally {
            manager.removeListener(first);
            manager.removeListener(second);
        }
    }

    /** A location set again from a newer native location reports the newer time. */
    @Test
    public void locationTimestampFollowsTheNewerLocation() {
        online();
        JNIAPI.JniLocation jl = new JNIAPI.JniLocation();
        // A timestamp in milliseconds; 60000 is added to it below.
        jl.ts = 1700000000000L;
        GalvoliaLocation location = new GalvoliaLocation(jl);
        assertEquals(1700000000000L, location.getTimestamp().ts);
        // The same JniLocation is changed and set again, so the timestamp must follow set() and
        // not stay at the value from the constructor.
        jl.ts += 60000;
        location.set(jl);
        assertEquals(1700000060000L, location.getTimestamp().ts);
    }

    /** A new ProximityLock while the lock is held leaves the held lock releasable. */
    @Test
    public void proximityLockIsReleasedAfterANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        // Acquiring returns true and takes a wake lock, which the shadow power manager records as
        // the latest.
        assertTrue(ProximityLock.acquireProximityLock(context));
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        assertTrue(held.isHeld());
        // Creating an instance in between must not stop releaseProximityLock from freeing the lock
        // taken by the static acquire.
        new ProximityLock(context);
        ProximityLock.releaseProximityLock();
        assertFalse(held.isHeld());
    }

    /** The phone book: one contact. */
    public static class PhoneBook extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A cursor with only the display-name column. It gets a row only when the lookup path
            // ends in the one known number, so any other number yields an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if ("+15550100".equals(uri.getLastPathSegment())) c.addRow(new Object[]{"Dora Phone"});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void phoneContactIsFoundInThePhoneBook() {
        online();
        // READ_CONTACTS is granted first so the contacts manager is allowed to query the provider.
        shadowOf((Application) Galvolia.getAppContext()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers PhoneBook under the contacts authority, so phone lookups from the SDK reach
        // it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        GalvoliaPhoneContactsManager contacts = Galvolia.getPhoneContactsManager();
        // start is called with true and false as its two flags, and the test needs it to return
        // true.
        assertTrue(contacts.start(true, false));
        GalvoliaPhoneContact dora = contacts.lookupContact("+15550100");
        assertEquals("Dora Phone", dora.name);
        assertEquals("+15550100", dora.phoneNumber);
        // An unknown number gives an empty cursor, so lookupContact returns null.
        assertNull(contacts.lookupContact("+15550199"));
    }

    @Test
    public void endToEndEncryptionIsActiveForAPeer() {
        online();
        List<String> got = new CopyOnWriteArrayList<>();
        // Records each status as "address status" so await below can match a single string.
        Galvolia.EndToEndEncryptionListener l = (profile, status) -> got.add(profile.getAddress() + " " + status);
        Galvolia.addListener(l);
        // Encryption is switched on globally here and off again in finally, so later tests start
        // with it off.
        Galvolia.e2ee().enable(true);
        try {
            GalvoliaProfile erin = Galvolia.getProfile("erin@jobs.test");
            assertFalse(erin.e2ee().isActive());
            // setPassword returns true at once, while the active status comes later through the
            // listener.
            assertTrue(erin.e2ee().setPassword("shared secret"));
            await(() -> got.contains("erin@jobs.test " + GalvoliaEndToEndEncryption.STATUS_ACTIVE));
            assertTrue(erin.e2ee().isActive());
            assertEquals(GalvoliaEndToEndEncryption.STATUS_ACTIVE, erin.e2ee().getStatus());
        } finally {
            Galvolia.e2ee().enable(false);
            Galvolia.removeListener(l);
        }
        // Once the global switch is off, the peer no longer reports active encryption.
        assertFalse(Galvolia.getProfile("erin@jobs.test").e2ee().isActive());
    }

    @Test
    public void httpRequestReachesALocalServer() throws Exception {
        online();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers 201 and echoes the method and the body, so the verb and the posted
        // bytes are checked in one string.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = (exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            GalvoliaHttp http = new GalvoliaHttp();
            http.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // Setting post bytes makes the request a POST, as the echoed reply shows.
            http.post = "a=1".getBytes(StandardCharsets.UTF_8);
            http.onMainThread = false;
            assertTrue(http.executeAndWait());
            assertEquals(201, http.respCode);
            assertEquals("POST a=1", new String(http.data, StandardCharsets.UTF_8));

            GalvoliaHttp refused = new GalvoliaHttp();
            // Port 1 on loopback refuses the connection, so executeAndWait returns false.
            refused.url = "http://127.0.0.1:1/none";
            refused.onMainThread = false;
            assertFalse(refused.executeAndWait());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void queuedHttpRequestsAreWaitedForBeforeAndAfterTheyRun() throws Exception {
        online();
        // The handler blocks until this latch opens, so both queued requests stay unanswered while
        // the waiter starts.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            try { answer.await(); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            GalvoliaHttp.Queue queue = new GalvoliaHttp.Queue(1, 0);
            GalvoliaHttp first = new GalvoliaHttp();
            GalvoliaHttp second = new GalvoliaHttp();
            for (GalvoliaHttp http : new GalvoliaHttp[]{first, second}) {
                http.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ok";
                http.onMainThread = false;
                // Both requests go onto the same queue, and queue returns true for each.
                assertTrue(http.queue(queue, 0));
            }
            ExecutorService waiter = Executors.newSingleThreadExecutor();
            // waitToComplete blocks, so it runs on its own thread while await keeps idling the
            // main looper.
            Future<Boolean> secondDone = waiter.submit(second::waitToComplete);
            // The server is released only after waitLock is set, so the second request is waited
            // for before it has run.
            await(() -> null != second.waitLock);
            answer.countDown();
            assertTrue(secondDone.get(10, TimeUnit.SECONDS));
            // first is waited for only after it has finished, which covers waiting after a request
            // has already run.
            assertTrue(waiter.submit(first::waitToComplete).get(10, TimeUnit.SECONDS));
        } finally {
            // stop(0) shuts the server down without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void keyIsStoredAndReadBack() {
        online();
        // setKey, readKey and deleteKey form a round trip: after deletion readKey returns null.
        assertTrue(Galvolia.setKey("theme", "dark"));
        assertEquals("dark", Galvolia.readKey("theme"));
        assertTrue(Galvolia.deleteKey("theme"));
        assertNull(Galvolia.readKey("theme"));
    }

    @Test
    public void fileTransferReportsProgress() throws Exception {
        online();
        // An empty temp file used as the attachment path; it is deleted in finally.
        File file = File.createTempFile("photo", ".jpg");
        Messages listener = new Messages();
        List<GalvoliaFileTransfer> started = new CopyOnWriteArrayList<>();
        Galvolia.FileTransferHandler handler = new Galvolia.FileTransferHandler() {
            // add on the list returns true, so the handler accepts the start and keeps the
            // transfer for the test.
            public boolean Galvolia_onStartFileTransfer(GalvoliaFileTransfer ft) { return started.add(ft); }
            public boolean Galvolia_onStopFileTransfer(GalvoliaFileTransfer ft) { return true; }
        };
        Galvolia.addListener(listener);
        Galvolia.addListener(handler);
        try {
            GalvoliaMessage m = Galvolia.getProfile("fay@jobs.test").newMessage();
            m.setContent(file.getPath());
            // A positive mid shows the message was stored, and getMessage then returns the SDK's
            // copy.
            int mid = m.send();
            assertTrue(mid > 0);
            GalvoliaMessage kept = Galvolia.getMessage(mid);
            assertTrue(kept.isUploadRequired());
            // startFileTransfer calls the handler before it returns, because started.get(0) is
            // read right away.
            assertTrue(kept.startFileTransfer(0));
            GalvoliaFileTransfer ft = started.get(0);
            assertTrue(ft.upload);

            // Progress 40 reaches onMessageUpdate, and the message counts as in progress until a
            // result is set.
            ft.setProgress(40);
            await(() -> listener.progressSeen.contains(40));
            assertTrue(kept.isFileTransferInProgress());
            // After a successful result the message no longer needs an upload and its progress
            // reads -1. By then at least two updates have arrived: the progress one and one more
            // after the result.
            ft.setResult(true);
            await(() -> !kept.isFileTransferInProgress() && listener.updates.size() >= 2);
            assertFalse(kept.isUploadRequired());
            assertEquals(-1, kept.getProgress());
        } finally {
            Galvolia.removeListener(handler);
            Galvolia.removeListener(listener);
            file.delete();
        }
    }

    /** A file message the SDK keeps can be reset, which clears its content. */
    @Test
    public void fileMessageIsReset() throws Exception {
        online();
        File file = File.createTempFile("note", ".txt");
        try {
            GalvoliaMessage m = Galvolia.getProfile("gus@jobs.test").newMessage();
            m.setContent(file.getPath());
            m.message = "a note";
            // send returns the mid, so the stored copy is fetched right away.
            GalvoliaMessage kept = Galvolia.getMessage(m.send());
            // A message with both a file and text counts as a rich message.
            assertTrue(kept.isRichMessage());
            // reset clears both the text and the file name.
            kept.reset();
            assertNull(kept.message);
            assertNull(kept.getFileName());
        } finally {
            file.delete();
        }
    }

    /** A background service that may not start leaves no connection behind, and stopping it works. */
    @Test
    public void backgroundServiceThatCannotStartKeepsNoConnection() {
        online();
        // A context whose startService always throws, which is what Android does when it refuses
        // to start a service from the background.
        Context refusing = new ContextWrapper(Galvolia.getAppContext()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        };
        // The SDK must absorb the failure and leave no service connection set.
        Galvolia.runInBackground(refusing, null, null);
        assertNull(Galvolia.getServiceConnection());
        // Stopping is still called, to check that it copes when no service is running.
        Galvolia.stopRunningInBackground();
    }

    @Test
    public void refusedProfileImageTransferIsNotLeftRunning() {
        online();
        GalvoliaProfile dan = Galvolia.getProfile("dan@jobs.test");
        // File transfer is off so the image download cannot start; it is switched back on in
        // finally.
        Galvolia.enableFileTransfer(false);
        try {
            // Setting the image URL succeeds even while transfers are off.
            assertTrue(dan.setImageUrl("https://images.jobs.test/dan.jpg", 0));
            assertNull(dan.mProfileImages.loadBitmap(0, false));
            // The image entry is left with transferRunning false instead of stuck as running.
            assertFalse(dan.mProfileImages.getImage(0, false).transferRunning);
        } finally {
            Galvolia.enableFileTransfer(true);
        }
    }

    @Test
    public void fileTransferKeepsTheProgressItIsRunningAt() throws Exception {
        online();
        List<Integer> seen = new CopyOnWriteArrayList<>();
        Galvolia.FileTransferListener listener = ft -> seen.add(ft.progress);
        GalvoliaFile file = new GalvoliaFile();
        file.path = File.createTempFile("photo", ".jpg").getPath();
        // The test checks only that the listener sees each value passed to updateProgress.
        GalvoliaFileTransfer ft = new GalvoliaFileTransfer(file, 1, listener);
        // The listener reads ft.progress, so each update must store the value before calling it;
        // the list ends as 40 then 100.
        ft.updateProgress(40, null);
        ft.updateProgress(100, null);
        assertEquals(List.of(40, 100), seen);
        new File(file.path).delete();
    }

    @Test
    public void backgroundJobIsScheduledOnMovingToBackground() {
        online();
        // Background running is enabled before the activity goes through its lifecycle, so moving
        // to the background schedules the job.
        Galvolia.runInBackground(true);
        // Sets up androidx startup's provider so the initializers declared for the app run before
        // the activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(Galvolia.isAppInForeground());
        // Pause and stop send the only activity to the background. Idling for one second lets
        // messages posted with a delay run before the foreground check.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Galvolia.isAppInForeground());
        JobScheduler scheduler = (JobScheduler) Galvolia.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling happens asynchronously, so the test waits until job 111 is pending and then
        // checks its service class.
        await(() -> scheduler.getPendingJob(111) != null);
        assertEquals(GalvoliaBackgroundJobService.class.getName(),
                scheduler.getPendingJob(111).getService().getClassName());
    }

    @Test
    public void backgroundJobStoppedBySystemAsksToRunAgain() {
        GalvoliaBackgroundJobService job = Robolectric.setupService(GalvoliaBackgroundJobService.class);
        // A true return from onStopJob tells JobScheduler to run the job again later.
        assertTrue(job.onStopJob(null));
    }
}
