/*
 * Robolectric tests that drive one-to-one and group calls through GalvoliaCall and the Galvolia
 * engine. The engine's callbacks arrive on another thread, so each test polls with await while
 * idling the main looper. setUp initialises the engine and then the call manager before every
 * test, and tearDown hangs up whatever call or group call is left and destroys the last screen
 * built through open. A test starts or receives a call, opens the activity that call launched, and
 * feeds engine events through Galvolia.on_call or on_native_callback. It then checks views, the
 * notification, audio routing and participant state, with recorder supplying listener proxies that
 * capture one callback's arguments.
 */
package com.galvolia.calls.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaGroupProfile;
import com.galvolia.calls.api.ui.GalvoliaParticipantViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Calls driven through the engine stand-in, whose events arrive on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class GalvoliaCallTest {
    private Application app;
    private GalvoliaCall calls;
    /**
     * Set by open to the last screen built, so tearDown can pause, stop and destroy it; JUnit
     * makes a fresh instance per test, so it is null in a test that opens no screen.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Galvolia.getInstance().init(app);   // the engine is kept for the whole run
        calls = GalvoliaCall.getInstance();
        calls.init(app);
    }

    @After
    public void tearDown() {
        // Both kinds of call are hung up, but only the one-to-one call is awaited, because its
        // hangup is cleared by an engine event; the next test then starts with no call, and a call
        // that never clears fails the teardown after about 3 seconds.
        if (null != calls.getCall()) calls.getCall().hangup();
        if (null != calls.getGroupCall()) calls.getGroupCall().hangup();
        await(() -> null == calls.getCall());
        // The screen is torn down only after the hangup, and only if the test opened one.
        if (null != controller) controller.pause().stop().destroy();
    }

    /** Runs the main looper until cond holds. */
    private static void await(BooleanSupplier cond) {
        // At most 300 rounds, each idling the main looper to run events the engine thread posted
        // and then sleeping 10 ms if cond still fails, so the wait lasts roughly 300 × 10 ms = 3 s
        // before the assertion below fails the test.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the engine thread time to post its next event; an interrupt is
            // swallowed and the loop carries on.
            if (!cond.getAsBoolean()) try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still passes.
        assertTrue(cond.getAsBoolean());
    }

    /** Opens the screen that was started last. */
    private <T extends android.app.Activity> T open(Class<T> type) {
        // The Intent the code under test started most recently must target type; the screen is
        // then built from that same Intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Kept so tearDown can destroy this screen.
        controller = c;
        // Runs the work that creating and resuming the screen posted, before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static String text(android.app.Activity a, int id) {
        // The cast means id must name a TextView or a subclass, such as the Chronometer used for
        // call_status.
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(android.app.Activity a, int id) {
        // performClick returns false when the view has no click listener, so the assertion fails
        // for a control with nothing attached; idling then runs whatever the click posted.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener of type that hands the arguments of each call of method to action. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, String method, Consumer<Object[]> action) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // Object's own methods are answered by the proxy itself (identity equality, identity
            // hash and a fixed string), so a listener registry can compare and remove it like an
            // ordinary object.
            if (Object.class == m.getDeclaringClass())
                return "equals".equals(m.getName()) ? p == args[0] : "hashCode".equals(m.getName()) ? System.identityHashCode(p) : "recorder";
            // Matching is by name suffix, so every method whose name ends in method is recorded;
            // for a method with no parameters the proxy receives null as args.
            if (m.getName().endsWith(method)) action.accept(args);
            // Primitive boolean returns get false because null would fail unboxing; every other
            // return type gets null.
            return boolean.class == m.getReturnType() ? Boolean.FALSE : null;
        });
    }

    /** The stand-in rings nobody: it gets an active call, which the engine then reports as incoming. */
    private GalvoliaCall.Call incoming(boolean video) {
        List<Object[]> seen = new ArrayList<>();
        // Counts onCallStatus events while no GalvoliaCall.Call exists yet.
        Galvolia.CallListener l = recorder(Galvolia.CallListener.class, "onCallStatus", seen::add);
        Galvolia.addListener(l);
        Galvolia.call("bob", video);
        await(() -> 2 == seen.size());   // its calling and ringing pass while no call is here
        // Removed before the incoming event, so later statuses are not counted.
        Galvolia.removeListener(l);
        // The event reuses the engine's current call id, with 2 passed when video is asked for and
        // 1 otherwise.
        Galvolia.on_call(Galvolia.getCallId(), 0, 1, "bob", video ? 2 : 1, 0, 0);
        // The call manager creates its Call on the main looper from this event, and await keeps
        // idling that looper.
        await(() -> null != calls.getCall());
        return calls.getCall();
    }

    @Test
    public void outgoingCallFollowsTheEngineAndHangupClosesTheScreen() {
        assertTrue(calls.call(app, "alice", false));
        GalvoliaCall.Call call = calls.getCall();
        // the screen's text right after each status: the fragment sets it after telling this listener
        List<String> texts = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        GalvoliaCall.CallProperties cp = call.getCallProperties();
        // postAtFrontOfQueue defers reading the label until OnStatus has returned and the fragment
        // has set its text, then runs ahead of other queued work; args[1] is the status code, so
        // one entry reads "2 Calling".
        cp.ui.inProgressListener = recorder(GalvoliaCall.InProgressListener.class, "OnStatus",
                args -> main.postAtFrontOfQueue(() -> texts.add(args[1] + " " + text(cp.activity, R.id.call_status))));
        // The listener is attached before the screen opens, so both the Calling and Ringing
        // statuses are caught.
        GalvoliaCallActivity a = open(GalvoliaCallActivity.class);
        await(() -> 2 == texts.size());
        assertEquals(List.of("2 Calling", "3 Ringing"), texts);
        assertEquals(View.VISIBLE, a.findViewById(R.id.outgoing_call_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.incoming_call_container).getVisibility());

        // the far end answers: the engine reports answered, then connected
        Galvolia.on_call(call.getCallId(), 0, 5, "alice", 0, 0, 0);
        Galvolia.on_call(call.getCallId(), 0, 48, "alice", 0, 0, 0);
        // The answered and connected statuses bring the record to four entries.
        await(() -> 4 == texts.size());
        Chronometer status = a.findViewById(R.id.call_status);
        // Once connected, the Chronometer counts from the call's answer time, and its text
        // switches from a label to a time such as 00:00.
        assertEquals(call.getAnswerTime(), status.getBase());
        assertTrue(status.getText().toString().matches("\\d\\d:\\d\\d"));

        click(a, R.id.button_call_disconnect);
        await(() -> null == calls.getCall());
        // The disconnect adds the fifth entry, status 64 with its label.
        assertEquals("64 Call Completed", texts.get(4));
        // Advancing 500 ms of looper time runs delayed work, after which the screen must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    @Test
    public void incomingCallShowsIncomingLayoutAndAnswerReachesTheEngine() {
        GalvoliaCall.Call call = incoming(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the ringing call.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        GalvoliaCallActivity a = open(GalvoliaCallActivity.class);
        assertEquals("Incoming Call", text(a, R.id.call_status));
        assertEquals("bob", text(a, R.id.call_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.incoming_call_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.outgoing_call_container).getVisibility());
        // The call is a video call, so the video accept option is shown as well.
        assertEquals(View.VISIBLE, a.findViewById(R.id.incoming_video_accept_container).getVisibility());

        // Answering with the audio button answers the call as audio only, switches to the in-call
        // layout and removes the notification.
        click(a, R.id.incoming_audio_call_connect);
        assertTrue(call.isAnswered());
        assertFalse(call.isVideoCall());
        assertEquals(View.VISIBLE, a.findViewById(R.id.outgoing_call_container).getVisibility());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        await(call::isCallConnected);   // answered and connected by the engine
    }

    @Test
    public void notificationAnswerReachesCallManagerAndTheScreenAnswers() throws Exception {
        GalvoliaCall.Call call = incoming(false);
        shadowOf(app).getNextStartedActivity();   // the screen opened with the call
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Answer", n.actions[1].title.toString());
        // The action at index 1 is Answer; sending its PendingIntent runs the answer path without
        // the screen.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // The notification answer sets autoAnswer on the call, and the screen opened afterwards
        // answers within one second of looper time.
        assertTrue(call.getCallProperties().autoAnswer);
        open(GalvoliaCallActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(call.isAnswered());
        await(call::isCallConnected);
    }

    @Test
    public void muteSpeakerAndHeadsetOfACall() {
        calls.call(app, "carol", true);
        GalvoliaCall.Call call = calls.getCall();
        List<Object[]> mutes = new ArrayList<>();
        // Only OnMute is recorded; mutes.get(0) holds the arguments of its first call.
        call.getCallProperties().ui.inProgressListener = recorder(GalvoliaCall.InProgressListener.class, "OnMute", mutes::add);
        GalvoliaCallActivity a = open(GalvoliaCallActivity.class);

        // mute: the engine is told and OnMute (which the fragment passes on) sets the button's state
        click(a, R.id.button_call_toggle_mic);
        // Only bit 0 of the engine's mute status is checked: it is 1 after the first click and 0
        // after the second.
        assertEquals(1, Galvolia.getMuteStatus() & 1);
        assertEquals(List.of(true, false, false), List.of(mutes.get(0)).subList(1, 4));   // audio, video, remote
        // An active button is fully opaque, while an inactive one is at 127/255, about 0.498,
        // within the 0.01 tolerance.
        assertEquals(1f, a.findViewById(R.id.button_call_toggle_mic).getAlpha(), 0.01);
        click(a, R.id.button_call_toggle_mic);
        assertEquals(0, Galvolia.getMuteStatus() & 1);
        assertEquals(127 / 255f, a.findViewById(R.id.button_call_toggle_mic).getAlpha(), 0.01);

        // speaker: routed through AudioRouting to the AudioManager
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Turning the speaker on shows both in the AudioManager and as SPEAKER on the call; the
        // second click returns the call to DEFAULT.
        click(a, R.id.button_call_toggle_speaker);
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(GalvoliaCall.AudioDevice.SPEAKER, call.getAudioDevice());
        assertEquals(1f, a.findViewById(R.id.button_call_toggle_speaker).getAlpha(), 0.01);
        click(a, R.id.button_call_toggle_speaker);
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(GalvoliaCall.AudioDevice.DEFAULT, call.getAudioDevice());

        // a headset plugged in is reported by HeadsetReceiver
        am.setWiredHeadsetOn(true);
        // The AudioManager's wired-headset flag and a plug broadcast with state 1 together make
        // the call report HEADSET once the looper runs.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GalvoliaCall.AudioDevice.HEADSET, call.getAudioDevice());
        am.setWiredHeadsetOn(false);
    }

    @Test
    public void groupCallLaysOutATilePerParticipantAndATileMuteReachesTheEngine() {
        GalvoliaGroupProfile group = Galvolia.getProfile(77).getGroupProfile();
        // The group call can only start if getProfile(77) yields a group profile.
        assertNotNull(group);
        assertTrue(calls.groupCall(app, group, true));
        GalvoliaGroupCallActivity a = open(GalvoliaGroupCallActivity.class);
        GalvoliaCall.GalvoliaGroupCall gc = calls.getGroupCall();
        await(() -> 1 == gc.getParticipants().size());   // joined: the engine reports us
        assertTrue(gc.getParticipants().get(0).isMe());

        for (long id = 1; id <= 2; id++)   // two more join, each with audio and video
            Galvolia.on_native_callback(16, null, new byte[][]{"dan".getBytes(), ("dan" + id).getBytes()},
                    new long[]{0, 77, id, 0, 6});
        await(() -> 3 == gc.getParticipants().size());
        // The group screen's first content child is the FrameLayout of tiles, one per participant,
        // so three tiles are expected.
        FrameLayout tiles = (FrameLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, tiles.getChildCount());

        // the tile of the first remote participant: tap it, then its audio mute
        View tile = tiles.getChildAt(1);
        // Tapping the tile opens its controls, so the audio mute button inside can then be
        // clicked.
        tile.performClick();
        tile.findViewById(R.id.button_stream_toggle_audio).performClick();
        GalvoliaCall.GalvoliaParticipant dan = gc.getParticipants().get(1);
        await(() -> dan.getMuteStatus(false));   // the engine reports the participant muted
        ImageView indicator = tile.findViewById(R.id.participant_indicator);
        // The indicator changes on the main looper after the engine's report, so the looper is
        // idled once more before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Only the flag queried with false turns on; the one queried with true stays off.
        assertFalse(dan.getMuteStatus(true));

        // The group hangup clears getGroupCall and finishes the screen synchronously, with no
        // looper idle in between.
        gc.hangup();
        assertNull(calls.getGroupCall());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tileControlsHideAgainAndATileWhoseParticipantMovedIgnoresTaps() {
        assertTrue(calls.groupCall(app, Galvolia.getProfile(77).getGroupProfile(), true));
        GalvoliaGroupCallActivity a = open(GalvoliaGroupCallActivity.class);
        GalvoliaCall.GalvoliaGroupCall gc = calls.getGroupCall();
        await(() -> 1 == gc.getParticipants().size());
        Galvolia.on_native_callback(16, null, new byte[][]{"dan".getBytes(), "dan1".getBytes()}, new long[]{0, 77, 1, 0, 6});
        await(() -> 2 == gc.getParticipants().size());
        View tile = ((FrameLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        View hangup = tile.findViewById(R.id.button_stream_hangup);

        tile.performClick();   // the controls open, and hide again after ten seconds
        assertEquals(View.VISIBLE, hangup.getVisibility());
        // Exactly ten seconds of looper time are enough to run the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, hangup.getVisibility());

        // another holder takes the participant, which unbinds this tile's holder
        new GalvoliaParticipantViewHolder(a, gc).setParticipant(gc.getParticipants().get(1));
        // Once its holder no longer has a participant, neither a tap nor a long tap shows the
        // controls again.
        tile.performClick();
        tile.performLongClick();
        assertEquals(View.GONE, hangup.getVisibility());
    }
}
