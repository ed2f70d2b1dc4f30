/*
 * Keeps at most one one-to-one call and one group call as the singleton's state, and ties the call
 * screens to the engine. Outgoing calls are created by call or groupCall and placed once their
 * screen starts them. Incoming calls arrive through Galvolia_onCall, which builds a Call and opens
 * its screen and notification through CallManager. Engine statuses for the current call go to
 * Call.onStatus, which updates its flags, drives the in-call sounds and InProgressListener, and on
 * an ending status cancels the notification, stops audio routing and clears the current call.
 * Group call events update GalvoliaGroupCall's participant list and relay out its screen. init
 * must run first, since it stores the context and registers for engine events.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaGroupProfile;
import com.galvolia.api.GalvoliaProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the call screens to the engine: calls are placed and answered through Galvolia's call
 * API, and the engine's call events come back through Galvolia.CallListener and ConfListener.
 */
public class GalvoliaCall implements Galvolia.CallListener, Galvolia.ConfListener {

    /**
     * Video sources reported through GalvoliaCall_OnVideoSourceChanged and
     * GalvoliaParticipant.getVideoSource; a call holds one at a time.
     */
    public static final int VIDEO_SOURCE_CAMERA_FRONT = 1;
    public static final int VIDEO_SOURCE_CAMERA_REAR = 2;
    public static final int VIDEO_SOURCE_SCREEN = 4;
    /** In a participant's flags (else GALVOLIA_GROUPCALLFLAG_*): the participant left. */
    private static final long PARTICIPANT_LEFT = 0x80000000L;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static GalvoliaCall sInstance = null;
    /**
     * Main-thread handler, handed out through getUiHandle.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final GalvoliaGroupCallUiProperties mGroupCallUi = new GalvoliaGroupCallUiProperties();
    /**
     * Defaults for every call screen; createCallProperties clones this object into each new call.
     */
    private final CallProperties.UiProperties mCallUi = new CallProperties.UiProperties();
    private Context mContext = null;
    private Listener mListener = null;
    /**
     * The one-to-one call in progress, or null. call and Galvolia_onCall refuse a second one, and
     * Call.end clears it.
     */
    private Call mCall = null;
    /**
     * The group call in progress, or null, cleared by GalvoliaGroupCall.end.
     */
    private GalvoliaGroupCall mGroupCall = null;
    private Bitmap mDefaultThumbnail = null;

    public enum AudioDevice {
        DEFAULT, BLUETOOTH, SPEAKER, HEADSET;

        /**
         * device is taken as an index into the enum order: 0 DEFAULT, 1 BLUETOOTH, 2 SPEAKER, 3
         * HEADSET. Any other value throws ArrayIndexOutOfBoundsException.
         */
        static AudioDevice fromRouting(int device) {
            return values()[device];
        }
    }

    /**
     * Told of each incoming call before its screen opens.
     */
    public interface Listener {
        /**
         * @return true to open the call screen and its notification; false when the listener
         * handles the call itself
         */
        boolean GalvoliaCall_OnIncoming(Call call);
    }

    public interface InProgressListener {
        void GalvoliaCall_OnAudioDeviceChanged(CallProperties cp, AudioDevice currentDevice, AudioDevice device);

        void GalvoliaCall_OnBatteryStatus(CallProperties cp, boolean low, boolean remote);

        void GalvoliaCall_OnDTMF(CallProperties cp, int dtmf);

        void GalvoliaCall_OnHangup(CallProperties cp, int status);

        void GalvoliaCall_OnMute(CallProperties cp, boolean audio, boolean video, boolean remote);

        void GalvoliaCall_OnOrientationChanged(CallProperties cp, boolean portrait, boolean flipped);

        /**
         * @param type 0 for the ring sound, else the busy sound
         */
        boolean GalvoliaCall_OnPlayInCallSound(CallProperties cp, int type, boolean play);

        void GalvoliaCall_OnSetCall(GalvoliaCallActivity activity, Call call);

        void GalvoliaCall_OnStatus(CallProperties cp, int status, boolean remoteWaiting, boolean deviceBusy);

        /**
         * @param what 1 for the incoming layout, 2 for the call in progress, 3 for the controls only
         */
        void GalvoliaCall_OnUpdateUserInterface(CallProperties cp, int what, boolean video, boolean incoming);

        void GalvoliaCall_OnVideo(CallProperties cp, VideoProperties vp, boolean removed);

        void GalvoliaCall_OnVideoSourceChanged(CallProperties cp, int currentSource, int source);
    }

    public static class UiButtonProperties {
        public ButtonState normal = new ButtonState();
        public ButtonState infocus = new ButtonState();

        public static class ButtonState {
            public Drawable drawable = null;
            public int backgroundColor = 0;
            public int strokeWidth = 0;
            public int strokeColor = 0;
        }

        /**
         * Sets both background colours and gives the focused state a white stroke of width 3. It
         * returns this so the field initialisers below can chain it.
         */
        UiButtonProperties colors(int normal, int infocus) {
            this.normal.backgroundColor = normal;
            this.infocus.backgroundColor = infocus;
            this.infocus.strokeWidth = 3;
            this.infocus.strokeColor = 0xFFFFFFFF;
            return this;
        }
    }

    public static class VideoProperties {
        public boolean enabled = false;
    }

    public static class CallProperties {
        public UiProperties ui = new UiProperties();
        public GalvoliaCallActivity activity = null;
        public GalvoliaProfile user = null;
        public VideoProperties video = new VideoProperties();
        public boolean autoAnswer = false;
        /** Raw resource ids of the sounds played while an outgoing call rings or is busy; 0 for none. */
        public int inCallRingSound = 0;
        public int inCallBusySound = 0;

        public static class UiProperties implements Cloneable {
            public InProgressListener inProgressListener = null;
            public String callStatusText = null;
            public String title = null;
            public Bitmap userImage = null;
            public Bitmap userImageSmall = null;
            public int layout_id = 0;
            public int backgroundColor = 0;
            public boolean focusable = Galvolia.isAndroidTV();
            public boolean autoHideControls = true;
            public boolean showScreenSharing = false;
            public boolean userImageThumbnail = false;
            public boolean portrait = true;
            /**
             * Colours are ARGB ints: control buttons are white at alpha 0x40 normally and 0x80 in
             * focus.
             */
            public UiButtonProperties controlButton = new UiButtonProperties().colors(0x40FFFFFF, 0x80FFFFFF);
            public UiButtonProperties disconnectButton = new UiButtonProperties().colors(0xFFD32F2F, 0xFFFF5252);
            public UiButtonProperties declineButton = new UiButtonProperties().colors(0xFFD32F2F, 0xFFFF5252);
            public UiButtonProperties answerButton = new UiButtonProperties().colors(0xFF2E7D32, 0xFF66BB6A);
            public UiButtonProperties audioCallButton = new UiButtonProperties().colors(0xFF1565C0, 0xFF42A5F5);

            /**
             * Shallow copy: the listener, bitmaps and button property objects stay shared with the
             * defaults. Give a call's copy new objects rather than changing fields inside shared
             * ones.
             */
            @Override
            public UiProperties clone() {
                try {
                    return (UiProperties) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static synchronized GalvoliaCall getInstance() {
        if (null == sInstance) sInstance = new GalvoliaCall();
        return sInstance;
    }

    /**
     * Keeps the application context, so no activity is held, and shares it with CallManager.
     * Registers this object for engine call and conference events. Always returns true.
     */
    public boolean init(Context context) {
        mContext = context.getApplicationContext();
        CallManager.setAppContext(mContext);
        Galvolia.addListener(this);
        return true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Hook for the status texts of the call screen; returns the default text.
     */
    public String getStatusText(int status, String dflt) {
        return dflt;
    }

    public UiButtonProperties createUiButtonProperties() {
        return new UiButtonProperties();
    }

    public Handler getUiHandle() {
        return mUiHandler;
    }

    public GalvoliaGroupCallUiProperties getDefaultGroupCallUiProperties() {
        return mGroupCallUi;
    }

    /** The call screen's defaults; each call starts with a copy of them. */
    public CallProperties.UiProperties getDefaultCallUiProperties() {
        return mCallUi;
    }

    /**
     * Created once as a 96 x 96 opaque grey bitmap, then shared by every caller.
     */
    public Bitmap getDefaultThumbnail(Context context) {
        if (null == mDefaultThumbnail) {
            mDefaultThumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            mDefaultThumbnail.eraseColor(0xFF777777);
        }
        return mDefaultThumbnail;
    }

    /**
     * Each call gets its own CallProperties and UI copy, so setting video or user for one call
     * leaves the defaults alone.
     */
    private CallProperties createCallProperties(GalvoliaProfile user, boolean video) {
        CallProperties cp = new CallProperties();
        cp.ui = mCallUi.clone();
        cp.user = user;
        cp.video.enabled = video;
        return cp;
    }

    /**
     * Places a call to address and opens its screen.
     *
     * @return false if a call is already in progress
     */
    public boolean call(Context context, String address, boolean video) {
        if (null != mCall) return false;
        // The call id is 0 here and stays so until Call.start places the call and reads the
        // engine's id.
        mCall = new Call(0, createCallProperties(Galvolia.getProfile(address), video), false);
        // incoming is false, so an outgoing call shows no notification.
        CallManager.getInstance().launch(context, mCall, false);
        return true;
    }

    /**
     * Joins the group call of group and opens its screen.
     *
     * @return false if a group call is already in progress
     */
    public boolean groupCall(Context context, GalvoliaProfile group, boolean video) {
        if (null != mGroupCall) return false;
        // Only local state is created here; joining the engine's call happens in
        // GalvoliaGroupCall.start.
        mGroupCall = new GalvoliaGroupCall(group, video);
        Intent intent = new Intent(context, GalvoliaGroupCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * @return the group call in progress, or null
     */
    public GalvoliaGroupCall getGroupCall() {
        return mGroupCall;
    }

    /**
     * @return the call in progress, or null
     */
    public Call getCall() {
        return mCall;
    }

    Call getCall(long callid) {
        // Matches only the current call, so an id from an earlier call gives null.
        return (null != mCall && mCall.mCallId == callid) ? mCall : null;
    }

    @Override
    public boolean Galvolia_onCall(long callid, long gid, GalvoliaProfile peer, int flags, long session) {
        // one call at a time; group calls come through ConfListener
        if (null != mCall || gid > 0) return false;

        // The CALLFLAG_VIDEO bit in flags makes it a video call.
        boolean video = 0 != (flags & CallDefines.staticDefines.CALLFLAG_VIDEO);
        // An incoming call has the engine's callid from the start, unlike an outgoing one.
        mCall = new Call(callid, createCallProperties(peer, video), true);
        // Without a listener, the screen and notification always open. A listener returning false
        // still leaves the call as current, but nothing is opened.
        if (null == mListener || mListener.GalvoliaCall_OnIncoming(mCall))
            CallManager.getInstance().launch(mContext, mCall, true);
        return true;
    }

    @Override
    public boolean Galvolia_onCallStatus(long callid, long gid, int status, long flags, long session, long uid, String peer) {
        Call call = mCall;
        // Returns false, and changes nothing, for group calls, for other ids and when no call
        // exists.
        if (null == call || gid > 0 || call.mCallId != callid) return false;
        call.onStatus(status);
        return true;
    }

    @Override
    public void Galvolia_onCallServer(int type, String uri, String uname, String pwd) {
    }

    @Override
    public void Galvolia_onConfCall(long callid, long gid, int reason, long media, long flags, int videoresolution, long start_ms, long duration_ms, String aoriginKey, String eoriginKey, int cbid) {
        GalvoliaGroupCall gc = mGroupCall;
        // Events for another group, or while no group call exists, are ignored.
        if (null == gc || gc.mGid != gid) return;
        // The engine's id is kept from each event, and the admin hangup uses it. reason 2 answers
        // through groupcall_call with this id; any reason with bit 0x40 set ends the group call
        // locally.
        gc.mCallId = callid;
        // reasons are call statuses: joining, then connected, then ended
        if (2 == reason) Galvolia.groupcall_call(callid, gid, 0, 0, false);
        else if (0 != (reason & 0x40)) gc.end();
    }

    @Override
    public void Galvolia_onConfParitcipant(long callid, long gid, String origin, String peer, long ordoid, long ordcid, long flags) {
        GalvoliaGroupCall gc = mGroupCall;
        if (null == gc || gc.mGid != gid) return;
        // flags either carries PARTICIPANT_LEFT or the group call media flags of the participant
        // whose id is ordoid.
        gc.onParticipant(peer, ordoid, flags);
    }

    /**
     * Clears mCall only when it is still this call, so a late end of an older call can't drop a
     * newer one.
     */
    void onCallEnded(Call call) {
        if (mCall == call) mCall = null;
    }

    /**
     * One one-to-one call. Its flags move forward with the engine statuses in onStatus, and the
     * screen learns of them through the InProgressListener that start sets.
     */
    public class Call implements AudioRouting.AudioRoutingListener {
        private final CallProperties mCp;
        private final boolean mIncoming;
        /**
         * 0 for an outgoing call until start stores the engine's id.
         */
        private long mCallId;
        private boolean mVideoCall;
        private InProgressListener mListener = null;
        private AudioRouting mAudioRouting = null;
        /**
         * Set by onStatus and answer. mEnded is never cleared and stops all later status handling.
         */
        private boolean mStarted = false, mAnswered = false, mConnected = false, mLinkUp = false, mEnded = false;
        private boolean mSwapped = false;
        private boolean mAudioMuted = false, mVideoMuted = false;
        private long mAnswerTime = 0;
        private int mVideoSource = VIDEO_SOURCE_CAMERA_FRONT;
        private AudioDevice mAudioDevice = AudioDevice.DEFAULT;
        private GalvoliaVideoView mLocalView = null, mRemoteView = null;
        private MediaPlayer mPlayer = null;

        Call(long callid, CallProperties cp, boolean incoming) {
            mCallId = callid;
            mCp = cp;
            mIncoming = incoming;
            mVideoCall = cp.video.enabled;
        }

        public long getCallId() {
            return mCallId;
        }

        public CallProperties getCallProperties() {
            return mCp;
        }

        public boolean isVideoCall() {
            return mVideoCall;
        }

        public boolean isIncoming() {
            return mIncoming;
        }

        public boolean isAnswered() {
            return mAnswered;
        }

        public boolean isCallInProgress() {
            // False before the screen's first start, and false for good once an ending status has
            // arrived.
            return mStarted && !mEnded;
        }

        public boolean isCallConnected() {
            return mConnected;
        }

        public boolean isLinkUp() {
            return mLinkUp;
        }

        /**
         * @return the answer time on the elapsedRealtime clock
         */
        public long getAnswerTime() {
            return mAnswerTime;
        }

        public AudioDevice getAudioDevice() {
            return mAudioDevice;
        }

        public void setVideoViewsSwapped(boolean swapped) {
            // Only stored here, for the screen to read back.
            mSwapped = swapped;
        }

        public boolean isVideoViewsSwapped() {
            return mSwapped;
        }

        /**
         * @param remote true for the view of the remote feed, false for the local one
         */
        public void setVideoView(GalvoliaVideoView view, boolean remote) {
            if (remote) mRemoteView = view;
            else mLocalView = view;
        }

        /**
         * Starts the call once its screen has its views: an outgoing call is placed, an incoming
         * one shows its incoming layout. Later calls only hand the new screen the call's state.
         */
        public void start(GalvoliaCallActivity activity, InProgressListener listener) {
            mListener = listener;
            // An incoming call not yet answered gets layout 1, anything else layout 2. This runs
            // on every start, so a recreated screen shows the right layout.
            boolean incoming = mIncoming && !mAnswered;
            listener.GalvoliaCall_OnUpdateUserInterface(mCp, incoming ? 1 : 2, mVideoCall, incoming);
            // Later starts stop here, so routing is created and the call placed only once.
            if (mStarted) return;

            mStarted = true;
            Context context = activity.getApplicationContext();
            // Audio routing is created for incoming and outgoing calls alike.
            mAudioRouting = new AudioRouting(context, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE), this);
            // An incoming call already has its id and now waits for answer. For an outgoing call,
            // a negative result from Galvolia.call goes to onStatus(64), and bit 0x40 of 64 marks
            // the call ended.
            if (mIncoming) return;
            // a call the engine does not place ends at once
            if (Galvolia.call(mCp.user.address, mVideoCall) < 0) onStatus(64);
            else mCallId = Galvolia.getCallId();
        }

        public void answer(boolean video) {
            mAnswered = true;
            // onStatus keeps this time when status 5 arrives later, since mAnswered is already
            // true.
            mAnswerTime = SystemClock.elapsedRealtime();
            // Video stays on only if the call was a video call and video is asked for, so an audio
            // call can't be answered with video.
            mVideoCall = mVideoCall && video;
            // Removes the notification posted by CallManager.launch, using the same id it was
            // posted under.
            CallNotify.cancel(mContext, CallNotify.nid(mCallId));
            Galvolia.answer(mCallId, mVideoCall, false);
            if (null != mListener)
                mListener.GalvoliaCall_OnUpdateUserInterface(mCp, 2, mVideoCall, false);
        }

        public void hangup() {
            // Only asks the engine; local cleanup waits for the ending status to reach onStatus.
            Galvolia.hangup(mCallId, false);
        }

        public void toggleAudioDevice(AudioDevice device) {
            if (null == mAudioRouting) return;
            // Asking for the device already in use turns it off, and any other device turns on.
            // DEFAULT matches no branch and does nothing. mAudioDevice changes only in
            // AudioRouting_onDeviceActive.
            boolean on = mAudioDevice != device;
            if (AudioDevice.SPEAKER == device) mAudioRouting.routeTospeaker(on);
            else if (AudioDevice.BLUETOOTH == device) mAudioRouting.routeToBluetooth(on);
            else if (AudioDevice.HEADSET == device) mAudioRouting.routeToHeadset(on);
        }

        /**
         * @return true if the audio is muted now
         */
        public boolean toggleAudioMute() {
            mAudioMuted = !mAudioMuted;
            onMute();
            return mAudioMuted;
        }

        /**
         * @return true if the video is muted now
         */
        public boolean toggleVideoMute() {
            mVideoMuted = !mVideoMuted;
            onMute();
            return mVideoMuted;
        }

        private void onMute() {
            // The engine takes both mute states in one call, so the toggled one goes with the
            // other unchanged; remote is always false here.
            Galvolia.mute(mAudioMuted, mVideoMuted, false);
            if (null != mListener) mListener.GalvoliaCall_OnMute(mCp, mAudioMuted, mVideoMuted, false);
        }

        /**
         * The remote side's mute is not reported by the engine, so only the local one is known.
         */
        public boolean getMuteStatus(boolean audio, boolean video, boolean remote) {
            if (remote) return false;
            // With audio and video both asked for, the result is true when either is muted.
            return (audio && mAudioMuted) || (video && mVideoMuted);
        }

        public void switchCamera() {
            // The camera doesn't switch while the screen is being shared.
            if (VIDEO_SOURCE_SCREEN == mVideoSource) return;
            setVideoSource(VIDEO_SOURCE_CAMERA_FRONT == mVideoSource ? VIDEO_SOURCE_CAMERA_REAR : VIDEO_SOURCE_CAMERA_FRONT);
        }

        /**
         * Switches between the camera and the screen.
         */
        public void switchSource() {
            // From the screen it always returns to the front camera, even if the rear one was in
            // use before.
            setVideoSource(VIDEO_SOURCE_SCREEN == mVideoSource ? VIDEO_SOURCE_CAMERA_FRONT : VIDEO_SOURCE_SCREEN);
        }

        private void setVideoSource(int source) {
            int previous = mVideoSource;
            mVideoSource = source;
            // The listener gets the new source first, then the previous one.
            if (null != mListener) mListener.GalvoliaCall_OnVideoSourceChanged(mCp, source, previous);
        }

        public void playInCallSound(Context context, int sound, boolean loop) {
            // Any sound already playing is released first, so at most one plays; sound 0 only
            // stops it.
            stopInCallSound();
            if (0 == sound) return;
            mPlayer = MediaPlayer.create(context, sound);
            // MediaPlayer.create returns null when the resource can't be played, and the call then
            // stays silent.
            if (null == mPlayer) return;
            mPlayer.setLooping(loop);
            mPlayer.start();
        }

        public void stopInCallSound() {
            if (null == mPlayer) return;
            mPlayer.release();
            mPlayer = null;
        }

        /**
         * Applies one engine status. 5 marks the call answered, 48 sets connected and link up, and
         * 50 sets link down. Any other status with bit 0x40 set ends the call. For example, 67 is
         * 0x43, so it ends the call and also selects the busy sound. 48 (0x30) and 50 (0x32) do
         * not have the bit.
         */
        void onStatus(int status) {
            // Statuses after the end are dropped, so end runs only once.
            if (mEnded) return;
            if (5 == status) {
                // An answer time already set by answer is kept.
                if (!mAnswered) mAnswerTime = SystemClock.elapsedRealtime();
                mAnswered = true;
            } else if (48 == status) {
                mConnected = mLinkUp = true;
            } else if (50 == status) {
                mLinkUp = false;
            } else if (0 != (status & 0x40)) {
                mEnded = true;
            }

            // With no screen yet, only an ending matters: cleanup runs without any callbacks.
            if (null == mListener) {
                if (mEnded) end();
                return;
            }

            // ring back while the far end rings, the busy sound when it is busy, else silence
            if (3 == status && !mIncoming) mListener.GalvoliaCall_OnPlayInCallSound(mCp, 0, true);
            else if (5 == status || mEnded) mListener.GalvoliaCall_OnPlayInCallSound(mCp, 1, 67 == status);

            // The status goes to the screen after the sound decision. remoteWaiting and deviceBusy
            // are always false here.
            mListener.GalvoliaCall_OnStatus(mCp, status, false, false);
            // Status 48 also asks for the controls-only update (what 3).
            if (48 == status) mListener.GalvoliaCall_OnUpdateUserInterface(mCp, 3, mVideoCall, false);
            if (mEnded) {
                // OnHangup comes before end, while mCall still holds this call.
                mListener.GalvoliaCall_OnHangup(mCp, status);
                end();
            }
        }

        private void end() {
            // Every ending takes this path. It cancels the notification under the id CallNotify
            // posted, stops routing, and frees mCall so a new call can start.
            CallNotify.cancel(mContext, CallNotify.nid(mCallId));
            if (null != mAudioRouting) mAudioRouting.stop();
            onCallEnded(this);
        }

        @Override
        public void AudioRouting_onDeviceActive(int device, boolean on) {
            AudioDevice d = AudioDevice.fromRouting(device);
            // Example: while on SPEAKER, BLUETOOTH going off leaves SPEAKER and nothing is
            // reported. SPEAKER going off falls back to DEFAULT and is reported.
            AudioDevice current = on ? d : (d == mAudioDevice ? AudioDevice.DEFAULT : mAudioDevice);
            if (current == mAudioDevice) return;
            mAudioDevice = current;
            // The listener gets the resulting device, then the device the event was about.
            if (null != mListener) mListener.GalvoliaCall_OnAudioDeviceChanged(mCp, current, d);
        }

        @Override
        public void AudioRouting_onDevicePresent(int device, boolean on) {
        }
    }

    /**
     * The one group call: its engine ids, the participant list the screen lays out, and the screen
     * to finish at the end.
     */
    public class GalvoliaGroupCall {
        private final GalvoliaProfile mGroup;
        private final long mGid;
        private final boolean mVideo;
        /**
         * 0 until Galvolia_onConfCall reports the engine's call id.
         */
        private long mCallId = 0;
        private boolean mStarted = false;
        private final List<GalvoliaParticipant> mParticipants = new ArrayList<>();
        private GalvoliaGroupCallActivity mScreen = null;

        GalvoliaGroupCall(GalvoliaProfile group, boolean video) {
            mGroup = group;
            mGid = group.getGroupId();
            mVideo = video;
        }

        public List<GalvoliaParticipant> getParticipants() {
            return mParticipants;
        }

        /**
         * @param owner true to ask for the owner's permissions, else for an admin's
         */
        public boolean hasAdminPermissions(boolean owner) {
            GalvoliaGroupProfile gp = mGroup.getGroupProfile();
            if (null == gp) return false;
            // An owner also passes the admin check.
            return owner ? gp.isOwner() : (gp.isOwner() || gp.canAdmin());
        }

        /**
         * Joins the call once; a new screen gets the participants known so far.
         */
        void start(GalvoliaGroupCallActivity screen) {
            mScreen = screen;
            // The screen is replaced and relaid out on every start, so a recreated screen shows
            // the current participants.
            screen.layoutParticipants();
            if (mStarted) return;
            // Set before asking the engine, so a failed start is not retried by a later screen.
            mStarted = true;
            // a group call the engine does not start ends at once
            if (Galvolia.groupcall_start(mGid) < 0) end();
        }

        public void hangup() {
            // The engine is told to stop before the local state is cleared.
            Galvolia.groupcall_stop(mGid);
            end();
        }

        private void end() {
            // Cleared only while still current, as in onCallEnded. end itself sends nothing to the
            // engine.
            if (mGroupCall == this) mGroupCall = null;
            if (null != mScreen) mScreen.finish();
        }

        void onParticipant(String address, long id, long flags) {
            GalvoliaParticipant p = null;
            // Participants are matched by engine id, not by address.
            for (GalvoliaParticipant q : mParticipants)
                if (q.mId == id) p = q;

            // A leave for an unknown id is ignored, with no relayout.
            if (0 != (flags & PARTICIPANT_LEFT)) {
                if (null == p) return;
                mParticipants.remove(p);
            } else if (null == p) {
                // A new id joins with its flags; a known one only gets its flags replaced.
                mParticipants.add(new GalvoliaParticipant(this, address, id, flags));
            } else {
                p.mFlags = flags;
            }
            if (null != mScreen) mScreen.layoutParticipants();
        }
    }

    /**
     * One member of the group call. Its media state is read from the flag word that onParticipant
     * keeps up to date.
     */
    public class GalvoliaParticipant {
        private final GalvoliaGroupCall mGroupCall;
        private final String mAddress;
        private final boolean mMe;
        private final long mId;
        private long mFlags;
        private boolean mFullscreen = false;
        private Object mUserData = null;
        private GalvoliaVideoView mVideoView = null;
        private final GalvoliaParticipantAdmin mAdmin = new GalvoliaParticipantAdmin(this);

        GalvoliaParticipant(GalvoliaGroupCall groupCall, String address, long id, long flags) {
            mGroupCall = groupCall;
            mAddress = address;
            // An empty address or this device's own address marks the local user.
            mMe = TextUtils.isEmpty(address) || address.equals(Galvolia.getAddress());
            mId = id;
            mFlags = flags;
        }

        public String getAddress() {
            return mAddress;
        }

        public GalvoliaProfile getProfile() {
            // The local user's profile comes from getSelfProfile, since its address may be empty.
            return mMe ? Galvolia.getSelfProfile() : Galvolia.getProfile(mAddress);
        }

        public String getName() {
            return getProfile().getNameOrAddress();
        }

        public boolean isMe() {
            return mMe;
        }

        /**
         * Ends the call for the local user, else stops receiving this participant.
         */
        public void hangup() {
            // For another participant, this stops receiving both its audio and video while the
            // call itself goes on.
            if (mMe) mGroupCall.hangup();
            else setMedia(true, true, false);
        }

        /**
         * Stops (or starts again) what this device sends, for the local user, or receives of
         * the participant.
         */
        public void mute(boolean audio, boolean video, boolean mute) {
            // mute true means media off. For example, mute(true, false, true) turns audio off and
            // leaves video as it is.
            setMedia(audio, video, !mute);
        }

        private void setMedia(boolean audio, boolean video, boolean on) {
            // Builds the flag mask from the two choices; with neither chosen, the mask is 0.
            long media = (audio ? GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_AUDIO : 0)
                    | (video ? GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_VIDEO : 0);
            Galvolia.groupcall_set_media(mGroupCall.mGid, mId, media, on);
        }

        public void setFullscreen(boolean fullscreen) {
            mFullscreen = fullscreen;
            // Relays out the screen at once, so the change shows without waiting for an engine
            // event.
            if (null != mGroupCall.mScreen) mGroupCall.mScreen.layoutParticipants();
        }

        public boolean isFullscreen() {
            return mFullscreen;
        }

        public boolean isVideoCall() {
            return mGroupCall.mVideo;
        }

        public boolean hasVideo() {
            return has(GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_VIDEO);
        }

        public int getVideoSource() {
            // The screen flag wins; any camera is reported as the front one.
            return has(GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_SCREEN) ? VIDEO_SOURCE_SCREEN : VIDEO_SOURCE_CAMERA_FRONT;
        }

        public boolean isTalking() {
            return has(GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_TALKING);
        }

        public void setVideoView(GalvoliaVideoView view) {
            mVideoView = view;
        }

        /**
         * @param video true for the video, false for the audio; true when the participant sends none
         */
        public boolean getMuteStatus(boolean video) {
            // True when the matching media flag is absent from the participant's flags.
            return !has(video ? GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_VIDEO : GalvoliaGroupProfile.GALVOLIA_GROUPCALLFLAG_AUDIO);
        }

        public GalvoliaParticipantAdmin getAdmin() {
            return mAdmin;
        }

        public Object getUserData() {
            return mUserData;
        }

        public void setUserData(Object data) {
            mUserData = data;
        }

        private boolean has(long flag) {
            return 0 != (mFlags & flag);
        }
    }

    /**
     * What an admin of the group does to a participant for everyone in the call.
     */
    public class GalvoliaParticipantAdmin {
        private final GalvoliaParticipant mParticipant;

        GalvoliaParticipantAdmin(GalvoliaParticipant participant) {
            mParticipant = participant;
        }

        public void hangup() {
            // Uses the call id from the latest Galvolia_onConfCall, which is 0 before any event
            // arrives.
            Galvolia.groupcall_hangup(mParticipant.mGroupCall.mCallId, mParticipant.mId);
        }

        public void mute(boolean audio, boolean video, boolean mute) {
            // The engine takes video before audio, the reverse of this method's parameter order.
            Galvolia.groupcall_mute(mParticipant.mGroupCall.mGid, mParticipant.mId, video, audio, mute);
        }
    }
}
