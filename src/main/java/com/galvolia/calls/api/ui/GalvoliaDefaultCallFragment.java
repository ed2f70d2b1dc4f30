/*
 * Drives the on-screen side of one call. It lays out the incoming and in-progress controls, the
 * two video views and the status line, and turns taps, D-pad keys and focus changes into calls on
 * a GalvoliaCall.Call. The call and its CallProperties arrive through GalvoliaCall_OnSetCall,
 * which must run before onCreateView, because view creation reads them and ends by starting the
 * call with this fragment as its listener. After that the call pushes events back through the
 * InProgressListener methods, which mostly forward to an optional listener in the properties and
 * then refresh views held in a CallUserInterface. Status codes pick the status text, the connect
 * and focus changes, and when the activity closes; a background thread can hide video controls
 * after a timeout.
 */
package com.galvolia.calls.api.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaUtils;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaCallActivity;
import com.galvolia.calls.api.GalvoliaVideoView;
import com.galvolia.calls.api.R;
import com.galvolia.calls.api.Utils;

/**
 * Views are reached only through the ui holder, which onCreateView fills, so event methods that
 * touch ui expect the view to exist already.
 */
public class GalvoliaDefaultCallFragment extends Fragment
        implements GalvoliaCall.InProgressListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, View.OnKeyListener {
    public static final String TAG = "GalvoliaDefaultCallFragment";
    protected GalvoliaCall.Call mCall = null;
    protected GalvoliaCall.CallProperties mCp = null;
    protected GalvoliaCallActivity mActivity = null;
    protected Handler mainHandler = null;
    protected View mFocusedView = null;
    /**
     * Set once by callConnected, so only the first connected status shows the small view and
     * resets the feeds; later ones return early.
     */
    private boolean mConnected = false;
    protected CallUserInterface ui = new CallUserInterface();
    /**
     * Tracks whether the control container is shown. Only setCallControlsVisibility writes it;
     * onKey and toggleCallControlsVisibility read it.
     */
    private boolean callControlFragmentVisible = true;
    /**
     * Milliseconds before shown controls hide again on a video call; a value of 0 or less turns
     * the auto hide off in setCallControlsVisibility.
     */
    protected long autoHideVideoControlsTimeout = 7000;
    /**
     * Only the newest auto-hide thread is kept; starting another one or destroying the view
     * interrupts the previous one so its pending hide is skipped.
     */
    private Thread mControlHidingThread = null;

    public GalvoliaDefaultCallFragment() {

    }

    private void callConnected() {
        if (mConnected)
            return;

        mConnected = true;

        // For a video call the small view appears and the feeds return to the remote feed
        // fullscreen, with the local feed in the small view.
        if (mCall.isVideoCall()) {
            ui.pipVideo.setVisibility(View.VISIBLE);
            setSwappedFeeds(false /* isLocalVideoFullscreen */);
        }
    }

    private String getStatusText(int status, String text) {
        return GalvoliaCall.getInstance().getStatusText(status, text);
    }

    /**
     * Does nothing until the call is answered and the UI is focusable. With true the speaker
     * button takes focus while controls are shown; with false the fullscreen video view takes it,
     * so D-pad keys still reach onKey while the controls are hidden.
     */
    private void makeCallInProgressButtonsFocusable(boolean focusSpeaker) {

        if (!mCall.isAnswered() || !mCp.ui.focusable)
            return;

        // The decline button belongs to the incoming view, so it gives up focus once the call is
        // in progress.
        ui.declineButton.clearFocus();

        if (focusSpeaker) {
            ui.toggleSpeakerButton.requestFocus();
            ui.fullscreenVideo.clearFocus();
        } else {
            ui.toggleSpeakerButton.clearFocus();
            ui.fullscreenVideo.requestFocus();
        }
    }

    /**
     * Reads the UiButtonProperties that setupButton stored as a tag and paints the button's parent
     * with the in-focus or normal drawable; a view with no tag is left unchanged.
     */
    private void setBackground(View v, boolean focused) {
        GalvoliaCall.UiButtonProperties bp = (GalvoliaCall.UiButtonProperties) v.getTag(R.string.call_tag_id);
        if (null == bp)
            return;

        View vg = (View) v.getParent();
        vg.setBackground(focused? bp.infocus.drawable : bp.normal.drawable);
    }

    private void setSwappedFeeds(boolean isLocalVideoFullscreen) {
        boolean overlay = false;
        if(!mCall.isVideoCall()) return;

        // True puts the local feed fullscreen and the remote feed in the small view.
        mCall.setVideoViewsSwapped(isLocalVideoFullscreen);
        // The two views always get opposite overlay flags: for false the fullscreen view is set
        // with true and the small view with false, and for true the reverse.
        overlay = !isLocalVideoFullscreen;

        mCall.setVideoView(ui.fullscreenVideo, overlay);
        mCall.setVideoView(ui.pipVideo, isLocalVideoFullscreen);
    }

    @Override
    public void GalvoliaCall_OnAudioDeviceChanged(GalvoliaCall.CallProperties cp,
                                                GalvoliaCall.AudioDevice currentDevice, GalvoliaCall.AudioDevice device) {
        // The speaker button is fully opaque only while the current device is the speaker, and
        // dimmed for any other device.
        setButtonAlpha(ui.toggleSpeakerButton, currentDevice == GalvoliaCall.AudioDevice.SPEAKER);
    }

    @Override
    public void GalvoliaCall_OnBatteryStatus(GalvoliaCall.CallProperties cp, boolean low, boolean remote) {
        // The low-battery icon reuses the remoteMute image view; once the condition clears,
        // updateRemoteMuteButtons restores the mute icon or hides the view.
        if(remote && low) {
            ui.remoteMute.setImageResource(R.drawable.ic_galvolia_battery_1bar);
            ui.remoteMute.setVisibility(View.VISIBLE);
        } else {
            updateRemoteMuteButtons();
        }
    }

    @Override
    public void GalvoliaCall_OnDTMF(GalvoliaCall.CallProperties cp, int dtmf) {

    }

    @Override
    public void GalvoliaCall_OnHangup(GalvoliaCall.CallProperties cp, int status) {
        // Only forwards to the optional listener; this method changes no views itself.
        GalvoliaCall.InProgressListener listener = mCp.ui.inProgressListener;
        if (null != listener)
            listener.GalvoliaCall_OnHangup(cp, status);
    }

    @Override
    public void GalvoliaCall_OnMute(GalvoliaCall.CallProperties cp, boolean audio, boolean video, boolean remote) {
        GalvoliaCall.InProgressListener listener = mCp.ui.inProgressListener;
        if (null != listener)
            listener.GalvoliaCall_OnMute(cp, audio, video, remote);

        // A remote event redraws the remote indicator; a local one sets the mic and camera button
        // alpha from the call's current mute state.
        if (remote) {
            updateRemoteMuteButtons();
        } else {
            setButtonAlpha(ui.toggleMuteButton, mCall.getMuteStatus(true, false, false));
            setButtonAlpha(ui.toggleCameraButton, mCall.getMuteStatus(false, true, false));
        }
    }

    @Override
    public void GalvoliaCall_OnOrientationChanged(GalvoliaCall.CallProperties callProperties, boolean portrait, boolean flipped) {

    }

    @Override
    public boolean GalvoliaCall_OnPlayInCallSound(GalvoliaCall.CallProperties cp, int type, boolean play) {
        // A type of 0 plays the ring sound and any other value plays the busy sound.
        if (!play)
            mCall.stopInCallSound();
        else
            mCall.playInCallSound(mActivity.getApplicationContext(), (0 == type) ? mCp.inCallRingSound : mCp.inCallBusySound, true);

        return true;
    }

    @Override
    public void GalvoliaCall_OnSetCall(GalvoliaCallActivity activity, GalvoliaCall.Call call) {
        // Every other method reads these three fields, so this has to run before onCreateView. The
        // activity is also written back into the properties before forwarding.
        mActivity = activity;
        mCall = call;
        mCp = mCall.getCallProperties();
        mCp.activity = mActivity;

        GalvoliaCall.InProgressListener listener = mCp.ui.inProgressListener;
        if (null != listener)
            listener.GalvoliaCall_OnSetCall(activity, call);
    }

    @Override
    public void GalvoliaCall_OnStatus(GalvoliaCall.CallProperties cp, int status, boolean remoteWaiting, boolean deviceBusy) {
        // The text is cleared before forwarding so an inner listener can set callStatusText to
        // override this status's text; setStatusView falls back to statusToString when it stays
        // null.
        mCp.ui.callStatusText = null;

        GalvoliaCall.InProgressListener listener = mCp.ui.inProgressListener;
        if (null != listener)
            listener.GalvoliaCall_OnStatus(cp, status, remoteWaiting, deviceBusy);

        setStatusView(status, mCp.ui.callStatusText, deviceBusy);

        // terminal status: close the call screen
        if ((status & 0x40) > 0) {
            // Bit 0x40 selects these statuses: 64 (0x40) and 76 (0x4C) pass the test, while 5 and
            // 48 (0x30) do not.
            long delay = 0;
            // Status 76 on an unpaid account shows an alert and finishes the activity only when it
            // is dismissed, skipping the delayed finish below.
            if(76 == status && !Galvolia.isAccountPaid()) {
                Utils.alert(mActivity, "Free Accounts Limit", "galvolia free accounts have a limit on call duration. Please upgrade your galvolia account to remove this limitation", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
                return;
            }

            // Status 77 or a waiting call closes at once; any other terminal status leaves the
            // final text on screen for 3000 ms before the activity finishes.
            if(77 == status || Galvolia.isCallWaiting())
                delay = 0;
            else
                delay = 3000;

            mActivity.delayedFinish(delay);
            return;
        }

        // Status 48 runs callConnected once; status 5 moves focus to the speaker button if the
        // call is answered.
        if (status == 48) {
            callConnected();
        }else if (status == 5) {
            makeCallInProgressButtonsFocusable(true);
        }
    }

    @Override
    public void GalvoliaCall_OnUpdateUserInterface(GalvoliaCall.CallProperties cp, int what, boolean videoCall, boolean incoming) {
        // A what of 3 only changes control visibility: controls are shown for an incoming call and
        // hidden when autoHideControls is set; otherwise nothing changes.
        if (3 == what) {
            if (incoming || mCp.ui.autoHideControls) {
                setCallControlsVisibility(incoming, false);
            }
            return;
        }

        // A what of 1 shows the incoming view; any other value shows the in-progress view.
        boolean incomingCall = (1 == what);
        ui.incomingView.setVisibility(incomingCall ? View.VISIBLE : View.GONE);
        ui.inprogressView.setVisibility(incomingCall ? View.GONE : View.VISIBLE);
        // Example: an incoming video call gets vis GONE, cvis VISIBLE and acceptvis VISIBLE, so
        // the still image hides and both video views and the video accept button appear. An
        // outgoing audio call gets the opposite, with the accept layout hidden.
        int vis = videoCall ? View.GONE : View.VISIBLE;
        int cvis = videoCall ? View.VISIBLE : View.GONE;
        int acceptvis = ((incomingCall && videoCall) ? View.VISIBLE : View.GONE);

        ui.background.setVisibility(vis);
        if(!videoCall)
            ui.background.setImageBitmap(mCp.ui.userImage);

        ui.pipVideo.setVisibility(cvis);
        ui.fullscreenVideo.setVisibility(cvis);
        ui.cameraToggleLayout.setVisibility(cvis);
        ui.cameraSwitchLayout.setVisibility(cvis);
        // The screen-sharing switch follows video visibility only when sharing is enabled;
        // otherwise it stays as onCreateView left it, hidden.
        if (mCp.ui.showScreenSharing)
            ui.sourceSwitchLayout.setVisibility(cvis);

        ui.thumbnailLayout.setVisibility(cvis);

        ui.incomingVideoAcceptLayout.setVisibility(acceptvis);

        // The thumbnail setting overrides the visibility chosen above for the still image and
        // photo layout.
        if (mCp.ui.userImageThumbnail) {
            ui.background.setVisibility(View.GONE);
            ui.thumbnailLayout.setVisibility(View.VISIBLE);
        }

        // Camera buttons hide on a device without a camera even during a video call.
        if (videoCall && !Galvolia.hasCamera()) {
            ui.cameraSwitchLayout.setVisibility(View.GONE);
            ui.cameraToggleLayout.setVisibility(View.GONE);
        }

        // Initial focus is set only for a focusable UI before answering: decline on the incoming
        // view, disconnect otherwise.
        if (!mCp.ui.focusable || mCall.isAnswered())
            return;

        if (incomingCall)
            ui.declineButton.requestFocus();
        else
            ui.disconnectButton.requestFocus();
    }

    @Override
    public void GalvoliaCall_OnVideo(GalvoliaCall.CallProperties cp, GalvoliaCall.VideoProperties vp, boolean removed) {

    }

    @Override
    public void GalvoliaCall_OnVideoSourceChanged(GalvoliaCall.CallProperties cp,
                                                int currentSource, int source) {
        // The source button is opaque only while the screen is the video source.
        setButtonAlpha(ui.sourceSwitchButton, currentSource == GalvoliaCall.VIDEO_SOURCE_SCREEN);
    }

    /**
     * Returns early when the call is already answered or is outgoing. After answering, the feeds
     * reset to remote fullscreen, the small view appears only for a video call answered with
     * video, status 5 is shown and focus goes to the speaker button.
     */
    public void answer(boolean withVideo) {
        if (mCall.isAnswered() || !mCall.isIncoming())
            return;

        mCall.answer(withVideo);
        setSwappedFeeds(false /* isLocalVideoFullscreen */);
        if(mCall.isVideoCall() && withVideo)
            ui.pipVideo.setVisibility(View.VISIBLE);

        setStatusView(5);
        makeCallInProgressButtonsFocusable(true);
    }

    public void hangup() {
        // Focus moves to the button that matches the current view before hanging up. Status 64
        // then shows "Call Completed" through statusToString, and the activity closes after 500
        // ms.
        if (mCp.ui.focusable) {
            if (mCall.isAnswered())
                ui.disconnectButton.requestFocus();
            else
                ui.declineButton.requestFocus();
        }

        mCall.hangup();
        setStatusView(64);
        mActivity.delayedFinish(500);
    }

    //ui handling
    @Override
    public void onClick(View view) {
        boolean muted = false;

        int id = view.getId();

        // A tap on the small view inverts the current swap, so repeated taps alternate which feed
        // is fullscreen.
        if (id == R.id.pip_video_view) {
            boolean isLocalVideoFullscreen = mCall.isVideoViewsSwapped();
            setSwappedFeeds(!isLocalVideoFullscreen);
        } else if (id == R.id.fullscreen_video_view) {
            // A fullscreen tap toggles the controls, which toggleCallControlsVisibility allows
            // only after answering.
            toggleCallControlsVisibility();
        } else if (id == R.id.incoming_call_disconnect || id == R.id.button_call_disconnect) {
            // Both the decline and the disconnect buttons hang up.
            hangup();
        } else if (id == R.id.incoming_call_connect) {
            answer(true);
        } else if (id == R.id.incoming_audio_call_connect) {
            answer(false);
        } else if (id == R.id.button_call_toggle_speaker) {
            mCall.toggleAudioDevice(GalvoliaCall.AudioDevice.SPEAKER);
        } else if (id == R.id.button_call_toggle_mic) {
            // The toggle returns the new muted state, which sets the alpha: muted gives 255/255,
            // unmuted 127/255.
            muted = mCall.toggleAudioMute();
            setButtonAlpha(ui.toggleMuteButton, muted);
        } else if (id == R.id.button_call_switch_camera) {
            mCall.switchCamera();
        } else if (id == R.id.button_call_switch_source) {
            mCall.switchSource();
        } else if (id == R.id.button_call_toggle_camera) {
            muted = mCall.toggleVideoMute();
            setButtonAlpha(ui.toggleCameraButton, muted);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The portrait layout is the default and landscape is used when portrait is false; any
        // layout_id above 0 wins over both, and such a layout needs the same view ids looked up
        // below.
        int layout = R.layout.fragment_galvoliacall;
        if (!mCp.ui.portrait) layout = R.layout.fragment_galvoliacall_landscape;
        if (mCp.ui.layout_id > 0) layout = mCp.ui.layout_id;
        View controlView = inflater.inflate(layout, container, false);

        // Bound to the main looper so the auto-hide thread can post the hide back to the UI
        // thread.
        mainHandler = new Handler(getActivity().getMainLooper());

        TextView contactView = controlView.findViewById(R.id.title);
        String title = mCp.ui.title;
        // An empty or null title falls back to the app name.
        if (TextUtils.isEmpty(title)) title = Galvolia.getAppName();
        contactView.setText(title);

        ui.controlLayout = controlView.findViewById(R.id.control_container);
        ui.backgroundView = controlView.findViewById(R.id.renderer_container);
        ui.pipVideo = controlView.findViewById(R.id.pip_video_view);
        ui.fullscreenVideo = controlView.findViewById(R.id.fullscreen_video_view);
        ui.contactView = controlView.findViewById(R.id.call_name);
        ui.status = controlView.findViewById(R.id.call_status);

        ui.disconnectButton = controlView.findViewById(R.id.button_call_disconnect);
        ui.cameraSwitchButton = controlView.findViewById(R.id.button_call_switch_camera);
        ui.sourceSwitchButton = controlView.findViewById(R.id.button_call_switch_source);

        ui.toggleSpeakerButton = controlView.findViewById(R.id.button_call_toggle_speaker);
        ui.toggleCameraButton = controlView.findViewById(R.id.button_call_toggle_camera);
        ui.toggleMuteButton = controlView.findViewById(R.id.button_call_toggle_mic);

        ui.acceptButton = controlView.findViewById(R.id.incoming_call_connect);
        ui.acceptAudioButton = controlView.findViewById(R.id.incoming_audio_call_connect);
        ui.declineButton = controlView.findViewById(R.id.incoming_call_disconnect);

        ui.speakerToggleLayout = controlView.findViewById(R.id.layout_toggle_speaker);
        ui.cameraToggleLayout = controlView.findViewById(R.id.layout_toggle_camera);
        ui.sourceSwitchLayout = controlView.findViewById(R.id.layout_switch_source);
        ui.cameraSwitchLayout = controlView.findViewById(R.id.layout_switch_camera);
        ui.incomingView = controlView.findViewById(R.id.incoming_call_container);
        ui.inprogressView = controlView.findViewById(R.id.outgoing_call_container);

        ui.incomingAudioAcceptLayout = controlView.findViewById(R.id.incoming_audio_accept_container);
        ui.incomingVideoAcceptLayout = controlView.findViewById(R.id.incoming_video_accept_container);

        ui.remoteMute = controlView.findViewById(R.id.remote_mute);
        ui.remoteMute.setColorFilter(Color.argb(200, 200, 0, 0));

        // Every button routes to onClick, which dispatches on the view id.
        ui.disconnectButton.setOnClickListener(this);
        ui.cameraSwitchButton.setOnClickListener(this);
        ui.sourceSwitchButton.setOnClickListener(this);
        ui.toggleSpeakerButton.setOnClickListener(this);
        ui.toggleCameraButton.setOnClickListener(this);
        ui.toggleMuteButton.setOnClickListener(this);
        ui.acceptButton.setOnClickListener(this);
        ui.acceptAudioButton.setOnClickListener(this);
        ui.declineButton.setOnClickListener(this);

        /* setupButton views will create and store drawables to UiButtonProperties-tag-objects */
        setupButton(ui.cameraSwitchButton, mCp.ui.controlButton);
        setupButton(ui.sourceSwitchButton, mCp.ui.controlButton);
        setupButton(ui.toggleSpeakerButton, mCp.ui.controlButton);
        setupButton(ui.toggleCameraButton, mCp.ui.controlButton);
        setupButton(ui.toggleMuteButton, mCp.ui.controlButton);
        setupButton(ui.disconnectButton, mCp.ui.disconnectButton);
        setupButton(ui.declineButton, mCp.ui.declineButton);
        setupButton(ui.acceptButton, mCp.ui.answerButton);
        setupButton(ui.acceptAudioButton, mCp.ui.audioCallButton);

        // With a focusable UI the fullscreen view handles D-pad keys from the start; focused
        // buttons get onKey through onFocusChange.
        if (mCp.ui.focusable)
            ui.fullscreenVideo.setOnKeyListener(this);

        if (null != ui.pipVideo) {
            ui.pipVideo.setOnClickListener(this);
            // The small view swaps feeds on click and also gets a ViewTouchListener.
            ui.pipVideo.enablePip(true);
            ui.pipVideo.setOnTouchListener(new ViewTouchListener());
        }

        if (null != ui.fullscreenVideo) {
            ui.fullscreenVideo.setOnClickListener(this);
            ui.fullscreenVideo.scaleToFill(true);
            ui.fullscreenVideo.enableHardwareScaler(false);
        }

        ui.background = controlView.findViewById(R.id.userImage);

        // Screen sharing stays hidden unless enabled; GalvoliaCall_OnUpdateUserInterface shows it
        // only when enabled.
        if (!mCp.ui.showScreenSharing)
            ui.sourceSwitchLayout.setVisibility(View.GONE);

        ui.thumbnailLayout = controlView.findViewById(R.id.photo_layout);

        setUserDetails(controlView.findViewById(R.id.call_name), controlView.findViewById(R.id.photo_image));
        // Status 0 shows "Initiating Call", or "Incoming Call" for an incoming call. The feeds are
        // restored from the call's stored swap state, so recreated views keep the earlier
        // arrangement.
        setStatusView(0);
        setSwappedFeeds(mCall.isVideoViewsSwapped());

        // The small view is visible only once the call is answered.
        ui.pipVideo.setVisibility(mCall.isAnswered() ? View.VISIBLE : View.GONE);

        int color = mCp.ui.backgroundColor;
        // A color of 0 keeps the layout's own background.
        if (0 != color) ui.backgroundView.setBackgroundColor(color);

        // Starting the call comes after every view is bound, since this fragment is passed as the
        // listener whose callbacks update those views.
        mCall.start((GalvoliaCallActivity)getActivity(), this);

        return controlView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Buttons get the key listener only while focused; the parent background is also swapped
        // between the focus drawables.
        if (hasFocus) {
            v.setOnKeyListener(this);
        } else {
            v.setOnKeyListener(null);
        }

        setBackground(v, hasFocus);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // No keys are handled before answering. Up or down toggles the controls on key down and
        // consumes both the down and the up event.
        if (!mCall.isAnswered()) {
            return false;
        }

        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) ||( keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                toggleCallControlsVisibility();
            return true;
        }

        // Other keys count only on key up while the controls are hidden. Center, left or right
        // shows them, and false is still returned so normal key handling continues.
        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (callControlFragmentVisible) {
            return false;
        }

        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||( keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            toggleCallControlsVisibility();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Auto answer runs after 1000 ms using the video enabled flag; a repeat after a later
        // resume returns early in answer once the call is answered.
        if(mCp.autoAnswer) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    answer(mCp.video.enabled);
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a pending auto hide is skipped once the views are gone
        if (null != mControlHidingThread) mControlHidingThread.interrupt();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void setButtonAlpha(ImageButton b, boolean on) {
        // Converts the 0–255 levels in ui into a 0–1 alpha: on gives 255/255 = 1.0, off gives
        // 127/255 ≈ 0.50.
        float alpha = (on) ? (ui.buttonAlphaOn / 255f) : (ui.buttonAlphaOff / 255f);
        b.setAlpha(alpha);
    }

    public void setCallControlsVisibility(boolean visible, boolean auto) {

        // Audio calls return at once. A visible state with auto true and a positive timeout starts
        // the auto-hide timer. Focus then goes to the speaker button when shown and the fullscreen
        // video when hidden; any exception from these updates is caught and ignored.
        if (!mCall.isVideoCall()) return;

        try {
            callControlFragmentVisible = visible;
            ui.controlLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (auto && visible && autoHideVideoControlsTimeout > 0) {
                triggerDelayedAutoHideControls();
            }

            makeCallInProgressButtonsFocusable(visible);
        } catch (Exception e) { }
    }

    public void setStatusView(int status, String text, boolean busyOnAnotherCall) {
        // Once the call is answered, in progress and connected, the chronometer counts up from the
        // answer time with no text. Otherwise it stops and shows the given text, or
        // statusToString's result with the previous text as default, so an unmapped status keeps
        // the text already shown.
        if (mCall.isAnswered() && mCall.isCallInProgress() && mCall.isCallConnected()) {
            ui.status.setFormat(null);
            ui.status.setText("");
            ui.status.setBase(mCall.getAnswerTime());
            ui.status.start();
        } else {
            ui.status.stop();

            if (null != text) {
                ui.mStatusText = text;
            } else {
                ui.mStatusText = statusToString(status, ui.mStatusText, busyOnAnotherCall);
            }
            ui.status.setText(ui.mStatusText);
        }
    }

    public void setStatusView(int status) {
        setStatusView(status,null, false);
    }

    public void setUserDetails(TextView nameTextView, ImageView imageView) {
        // Falls back to the user's address when the name is empty.
        if (!TextUtils.isEmpty(mCp.user.getName())) {
            nameTextView.setText(mCp.user.getName());
        } else {
            nameTextView.setText(mCp.user.address);
        }

        if (null != imageView) {
            imageView.setImageDrawable(GalvoliaUtils.getRoundImageDrawable(mCp.ui.userImageSmall));
        }
    }

    /**
     * Builds the drawables into up, tags the button with up so setBackground can find them, and
     * paints the parent with the normal drawable. On a focusable UI the button becomes focusable
     * in touch mode and reports focus changes to onFocusChange.
     */
    public void setupButton(View v, GalvoliaCall.UiButtonProperties up) {
        Utils.createButtonDrawable(getActivity(), up, mCp.ui.focusable);
        v.setTag(R.string.call_tag_id, up);
        View vg = ((View) v.getParent());
        vg.setBackground(up.normal.drawable);

        if (mCp.ui.focusable) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setOnFocusChangeListener(this);
        }
    }

    /**
     * Each case passes a status key and a default English text to GalvoliaCall's getStatusText.
     * Unlisted statuses keep defaultText unless bit 0x40 is set, which gives "Call Completed": for
     * example 77 is 0x4D.
     */
    public String statusToString(int status, String defaultText, boolean busyOnAnotherCall) {
        String value = defaultText;

        switch (status) {
            case 0:
                value = getStatusText(status, "Initiating Call");
                // An incoming call uses key 1 instead of the status itself.
                if(mCall.isIncoming())
                    value = getStatusText(1, "Incoming Call");
                break;

            case 3:
                value = getStatusText(status, "Ringing");
                if(busyOnAnotherCall)
                    value = getStatusText(status, "Call Waiting");
                break;

            case 67:
                value = getStatusText(status, "Busy");
                if(busyOnAnotherCall)
                    value = getStatusText(status, "Busy on another Call");
                break;

            case 68:
                value = getStatusText(status, "Not Reachable");
                break;

            case 2:
                value = getStatusText(status,  "Calling");
                break;

            case 64:
                value = getStatusText(status, "Call Completed");
                break;

            case 5:
                // Shows "Connecting" under key 48 only while the link is down; otherwise the
                // previous text is returned unchanged.
                if(!mCall.isLinkUp()) {
                    value = getStatusText(48, "Connecting");
                    break;
                }
                break;

            case 11:
                // The hold text is used only for an answered call.
                if(mCall.isAnswered())
                    value = getStatusText(status,"On Hold");
                break;

            case 50:
                value = getStatusText(status, "Reconnecting");
                break;

            case 75:
                value = getStatusText(status,"User Blocked");
                break;

            case 74:
                value = getStatusText(status,"Not Allowed");
                break;

            case 76:
                value = getStatusText(status,"Call Duration Exceeded");
                break;

            case 97:
                value = getStatusText(status,"Peer has Device Error");
                break;

            case 98:
                value = getStatusText(status,"Network Error");
                break;

            case 66:
                value = getStatusText(status,"No Answer");
                break;

            case 70:
                value = getStatusText(status,"Invalid Destination");
                break;

            case 72:
                value = getStatusText(status,"Calls Not Supported");
                break;

            case 71:
                value = getStatusText(status,"Another Call In Progress");
                break;

                default:
                    if ((status & 0x40) > 0)
                        value = getStatusText(status, "Call Completed");
                    break;
        }

        return value;
    }

    public void toggleCallControlsVisibility() {

        // Ignored before answering. It passes auto as true, so showing the controls by tap or key
        // starts the auto-hide timer.
        if (!mCall.isAnswered()) return;
        setCallControlsVisibility((!callControlFragmentVisible), true);
    }

    public void triggerDelayedAutoHideControls() {
        // Interrupting the old timer leaves only the newest one able to hide the controls.
        if (null != mControlHidingThread) {
            mControlHidingThread.interrupt();
        }

        mControlHidingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // SystemClock.sleep does not throw when interrupted; it finishes sleeping and
                // leaves the interrupt flag set, which the check below reads.
                SystemClock.sleep(autoHideVideoControlsTimeout);
                if (Thread.currentThread().isInterrupted())
                    return;

                // The hide is posted to the main thread because views may only change there; auto
                // is false so the hide does not restart the timer.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCallControlsVisibility(false, false);
                    }
                });
            }
        });
        mControlHidingThread.start();
    }

    public void updateRemoteMuteButtons() {
        boolean remoteAudioMuted = mCall.getMuteStatus(true, false, true);
        boolean remoteVideoMuted = mCall.getMuteStatus(false, true, true);

        // The indicator hides when neither remote audio nor remote video is muted. Otherwise the
        // icon is mic-off for audio only, videocam-off for video only, and tv-off for both.
        if (!remoteAudioMuted && !remoteVideoMuted) {
            ui.remoteMute.setVisibility(View.GONE);
            return;
        }

        int resid = R.drawable.ic_galvolia_mic_off;
        if(remoteVideoMuted) resid = R.drawable.ic_galvolia_videocam_off;

        if(remoteAudioMuted && remoteVideoMuted) resid = R.drawable.ic_galvolia_tv_off;
        ui.remoteMute.setImageResource(resid);
        ui.remoteMute.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the views that onCreateView looks up, plus the last status text and the button alpha
     * levels.
     */
    public static class CallUserInterface {
        public View controlLayout;

        public ImageButton disconnectButton;
        public ImageButton cameraSwitchButton;
        public ImageButton sourceSwitchButton;
        public ImageButton toggleCameraButton;

        public View cameraSwitchLayout;
        public View cameraToggleLayout;
        public View sourceSwitchLayout;
        public View  thumbnailLayout;
        public View  incomingAudioAcceptLayout;
        public View  incomingVideoAcceptLayout;
        public ImageView  remoteMute;

        public ImageButton toggleSpeakerButton;
        public ImageButton acceptButton;
        public ImageButton acceptAudioButton;
        public ImageButton declineButton;
        public ImageButton toggleMuteButton;
        public Chronometer status = null;

        public TextView contactView;
        public GalvoliaVideoView pipVideo;
        public GalvoliaVideoView fullscreenVideo;
        public ImageView background;
        public View backgroundView;
        public View speakerToggleLayout;
        public View incomingView;
        public View inprogressView;

        /**
         * The last status text shown; statusToString takes it as the default, so unmapped statuses
         * keep it.
         */
        public String mStatusText = "";

        /**
         * Alpha levels on a 0–255 scale, which setButtonAlpha divides by 255.
         */
        public int buttonAlphaOff = 127;
        public int buttonAlphaMid = 200;
        public int buttonAlphaOn = 255;

        public CallUserInterface() {

        }
    }
}
