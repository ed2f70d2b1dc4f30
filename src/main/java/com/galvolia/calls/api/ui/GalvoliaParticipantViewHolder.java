/*
 * Builds and drives the on-screen tile for one call participant: it inflates a layout, wires tap,
 * long-tap and button clicks, and redraws controls, indicators, name and photo or video from the
 * participant's state plus local and admin mute flags. setParticipant binds a participant, taking
 * it from any other holder through the participant's user data, then attaches the stream and calls
 * refresh, which runs showControls, showIndicators, showName and showImage in that order. A tap
 * flips the controls and arms a ten-second auto-hide on the UI handler. A long tap enters admin
 * mode when an admin handle and permission exist. Placement takes two steps: setCoordinates stores
 * geometry and layout adds the view to a parent with it.
 */
package com.galvolia.calls.api.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaUtils;
import com.galvolia.api.Profile;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaGroupCallUiProperties;
import com.galvolia.calls.api.GalvoliaVideoView;
import com.galvolia.calls.api.R;
import com.galvolia.calls.api.Utils;

/**
 * Acts as the click listener for the five control buttons; taps on the tile itself go through
 * separate listeners built in the constructor.
 */
public class GalvoliaParticipantViewHolder implements View.OnClickListener  {

    /**
     * Null until setParticipant runs; the show methods dereference it without checks, so refresh
     * must not run before a participant is bound.
     */
    GalvoliaCall.GalvoliaParticipant mParticipant = null;
    /**
     * Taken from participant.getAdmin() and used for hangup and mute while in admin mode.
     */
    GalvoliaCall.GalvoliaParticipantAdmin mAdmin = null;
    private boolean mVideo = false;
    private boolean mAudio = false;
    private Context mContext = null;
    private GalvoliaCall.GalvoliaGroupCall mGroupcall = null;
    /**
     * Set by a long press, cleared by a plain tap, and forced back on by toggleControls while an
     * admin mute is active.
     */
    private boolean mAdminMode = false;
    private Drawable mAdminDrawable = null;
    private Drawable  mControlsDrawable = null;

    private Drawable mControlsHideDrawable = null;
    private boolean mControlsVisible = false;
    /**
     * Local flags record mutes sent through the participant and admin flags record mutes sent
     * through the admin handle; they pick button colors and keep the mute buttons visible while
     * controls are hidden.
     */
    private boolean mLocalAudioMute = false;
    private boolean mLocalVideoMute = false;
    private boolean mAdminAudioMute = false;
    private boolean mAdminVideoMute = false;
    /**
     * ARGB colors applied as button color filters and as the name text color.
     */
    private int mOffColor = 0xCC777777;
    private int mOnColor = 0xFFFFFFFF;
    private int mTalkColor  = 0xFFFF5F15;
    private int mIndicatorColor = 0xFFC80000;
    /**
     * Set once a thumbnail is found in setParticipant; showImage shows the photo layout only when
     * it is true.
     */
    private boolean hasImage = false;

    GalvoliaCall.UiButtonProperties mTalkBackground =  GalvoliaCall.getInstance().createUiButtonProperties();

    private final View mView;
    private ImageView mPhotoImage;
    private final TextView nameView;
    private final GalvoliaVideoView mVideoView;
    private final RelativeLayout mControls;
    private View mPhotoLayout;

    ImageButton toggleAudioMuteButton;
    ImageButton toggleVideoMuteButton;
    ImageButton toggleFullScreenButton;
    ImageButton messageButton;
    ImageButton hangupButton;
    private ImageView mIndicatorView;
    /**
     * UI handler that runs the delayed auto-hide of the controls.
     */
    private Handler mHandler = GalvoliaCall.getInstance().getUiHandle();
    private Runnable mTimerRunnable = null;
    BottomSheetDialog mBottomDialogNotificationAction = null;

    /**
     * Returns true only when Galvolia has a profile for the participant's address; nothing else is
     * done with the profile.
     */
    static public boolean deleteParticipantProfile(GalvoliaCall.GalvoliaParticipant participant) {
        String address = participant.getAddress();
        Profile profile = Galvolia.getProfile(address);
        if(null == profile) return false;

        return true;
    }

    static public void setParticipantProfile(GalvoliaCall.GalvoliaParticipant participant) {
        String address = participant.getAddress();
        Galvolia.getProfile(address);
    }

    private void reset() {
    }

    /**
     * Builds the tile views once; a participant is bound later through setParticipant.
     */
    public GalvoliaParticipantViewHolder(Context context, GalvoliaCall.GalvoliaGroupCall groupcall) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mGroupcall = groupcall;
        // Inflated without a parent, so the view gets layout params only when layout() adds it;
        // setHeight depends on those params.
        mView = inflater.inflate(R.layout.view_galvoliaparticipant, null);

        nameView = mView.findViewById(R.id.participant_name);
        mPhotoImage = mView.findViewById(R.id.photo_image);
        mPhotoLayout = mView.findViewById(R.id.photo_layout);
        mPhotoLayout.setVisibility(View.GONE);
        mVideoView = mView.findViewById(R.id.participant_stream_view);
        mControls = mView.findViewById(R.id.stream_controls);
        mIndicatorView = mView.findViewById(R.id.participant_indicator);

        toggleAudioMuteButton = mView.findViewById(R.id.button_stream_toggle_audio);
        toggleVideoMuteButton = mView.findViewById(R.id.button_stream_toggle_video);
        toggleFullScreenButton = mView.findViewById(R.id.button_stream_toggle_fullscreen);
        messageButton = mView.findViewById(R.id.button_stream_message);
        hangupButton = mView.findViewById(R.id.button_stream_hangup);

        toggleAudioMuteButton.setOnClickListener(this);
        toggleVideoMuteButton.setOnClickListener(this);
        toggleFullScreenButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);

        mVideoView.scaleToFill(true);

        // Styles the talk button properties with a black fill in both states and a width-3 stroke
        // when focused, then builds a drawable from them.
        GalvoliaCall.UiButtonProperties tb =mTalkBackground;
        tb.normal.backgroundColor = 0xFF000000;
        tb.infocus.backgroundColor = 0xFF000000;
        tb.infocus.strokeWidth = 3;
        tb.infocus.strokeColor = 0x00FFA51F;

        Utils.createButtonDrawable(context, tb, true);
        mControls.setVisibility(View.GONE);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked();
            }
        };

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onViewLongClicked();
                return true;
            }
        };

        // hides the controls again after a while
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                onCloseControlViews();
            }
        };


        // On Android TV the tile gets no tap or long-tap listeners, so only the control buttons
        // react.
        if (!Galvolia.isAndroidTV()) {
            mVideoView.setOnClickListener(clickListener);
            mVideoView.setOnLongClickListener(longClickListener);

            mView.setOnClickListener(clickListener);
            mView.setOnLongClickListener(longClickListener);

            mPhotoLayout.setOnClickListener(clickListener);
            mPhotoLayout.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Does nothing once the controls are hidden; otherwise reuses the tap path, which flips
     * mControlsVisible to false, clears admin mode and redraws.
     */
    private void onCloseControlViews() {
        if(!mControlsVisible) return;
        onViewClicked();
    }

    public void onLaunchMessagingUi(View v) {
    }

    /**
     * In admin mode the hangup goes through the admin handle; otherwise through the participant,
     * matching the close icon showControls sets outside admin mode.
     */
    private void onStreamHangup(View v) {

        if(mAdminMode) {
            mAdmin.hangup();
            return;
        }
        mParticipant.hangup();
    }

    /**
     * Clears an admin mute first, then a local mute, and only when neither is set does it mute,
     * through the admin handle in admin mode or locally otherwise. Example: in admin mode with
     * mLocalAudioMute true, the first press clears the local mute instead of admin-muting. The
     * first two mute arguments select audio here and video in onToggleVideoMute.
     */
    private void onToggleAudioMute(View v) {
        if(mAdminAudioMute) {
            mAdminAudioMute = false;
            mAdmin.mute(true, false, mAdminAudioMute);
        } else if(mLocalAudioMute) {
            mLocalAudioMute = false;
            mParticipant.mute(true, false, mLocalAudioMute);
        } else if(mAdminMode){
            mAdminAudioMute = true;
            mAdmin.mute(true, false, mAdminAudioMute );
        } else {
            mLocalAudioMute = true;
            mParticipant.mute(true, false, mLocalAudioMute );
        }
        refresh();
    }

    /**
     * Only flips the participant's flag; the fullscreen icon changes on the next refresh or
     * showControls.
     */
    private void onToggleFullScreen(View v) {
        mParticipant.setFullscreen(!mParticipant.isFullscreen());
    }

    /**
     * Same priority as onToggleAudioMute, applied to the video flags.
     */
    private void onToggleVideoMute(View v) {

        if(mAdminVideoMute) {
            mAdminVideoMute = false;
            mAdmin.mute(false, true, mAdminVideoMute);
        } else if(mLocalVideoMute) {
            mLocalVideoMute = false;
            mParticipant.mute(false, true, mLocalVideoMute);
        } else if(mAdminMode){
            mAdminVideoMute = true;
            mAdmin.mute(false, true, mAdminVideoMute );
        } else {
            mLocalVideoMute = true;
            mParticipant.mute(false, true, mLocalVideoMute );
        }
        refresh();
    }


    /**
     * Ignored with no participant or on the user's own tile. Admin mode is dropped, but
     * toggleControls turns it back on while an admin mute is active.
     */
    private void onViewClicked() {

        if (null == mParticipant || mParticipant.isMe()) return;

        mAdminMode = false;
        toggleControls();
        showControls();
    }

    /**
     * Forcing mControlsVisible false before the flip makes a long press always end with the
     * controls shown in admin mode and a fresh auto-hide timer.
     */
    private void onViewLongClicked() {

        if (null == mParticipant || mParticipant.isMe()) return;

        // The long press needs an admin handle and admin permission.
        if(null == mAdmin || !mGroupcall.hasAdminPermissions(false)) return;

        mAdminMode = true;
        mControlsVisible = false;
        toggleControls();
        showControls();
    }

    private void setControlVisible(View v, boolean isVisible) {
        if (null == v) return;
        v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Attaches the video view only after setVideo(true), and only for a video call that has video;
     * this method never detaches it.
     */
    private void setStreamView() {
        if (!mVideo) return;
        if(!mParticipant.isVideoCall()) return;
        if(!mParticipant.hasVideo())  return;
        mParticipant.setVideoView(mVideoView);
        // own video is mirrored except for video source 4
        if(mParticipant.isMe() && mParticipant.getVideoSource() != GalvoliaCall.VIDEO_SOURCE_SCREEN) {
            mVideoView.enableMirror(true);
        }
    }

    /**
     * Picks the control background: the hide drawable while controls are hidden, the
     * indicator-color border in admin mode, and the off-color border otherwise. Each drawable is
     * created lazily once and reused.
     */
    private void showControls() {
        GalvoliaGroupCallUiProperties properties = GalvoliaCall.getInstance().getDefaultGroupCallUiProperties();

        // When participantControls is off in the default properties, a plain non-admin redraw with
        // controls already visible stops here, leaving buttons and name as they are.
        if(!mAdminMode && mControlsVisible && !properties.participantControls) return;

        if(!mControlsVisible) {
            if(null == mControlsHideDrawable)
                mControlsHideDrawable = Utils.createDrawable(mContext, -1, 0, 0, 0);
            mControls.setBackground(mControlsHideDrawable);
        } else if(mAdminMode) {
            if(null == mAdminDrawable)
                mAdminDrawable = Utils.createDrawable(mContext, -1, 0, 3, mIndicatorColor);
            mControls.setBackground(mAdminDrawable);
        }
            else {
                if(null == mControlsDrawable)
                    mControlsDrawable = Utils.createDrawable(mContext, -1, 0, 3, mOffColor);
                mControls.setBackground(mControlsDrawable);
            }


        boolean  isDirect = mParticipant.isVideoCall();
        boolean isFullscreen = mParticipant.isFullscreen();
        boolean isMe = mParticipant.isMe();

        // Admin mute outranks local mute, which outranks off. Example: with both audio flags set
        // the button takes mIndicatorColor.
        int amcolor = mOffColor;
        if(mLocalAudioMute) amcolor = mOnColor;
        if(mAdminAudioMute) amcolor = mIndicatorColor;
        toggleAudioMuteButton.setColorFilter(amcolor);

        if(isDirect) {
            int vmcolor = mOffColor;
            if(mLocalVideoMute) vmcolor = mOnColor;
            if(mAdminVideoMute) vmcolor = mIndicatorColor;
            toggleVideoMuteButton.setColorFilter(vmcolor);
        }

        int resId = isFullscreen ? R.drawable.ic_galvolia_fullscreen_exit : R.drawable.ic_galvolia_fullscreen;
        toggleFullScreenButton.setImageResource(resId);
        resId = mAdminMode ? R.drawable.ic_galvolia_call_hangup : R.drawable.ic_galvolia_close;
        hangupButton.setImageResource(resId);



        // In Java | binds tighter than &&, so this reads !isMe && (mControlsVisible |
        // mAdminAudioMute | mLocalAudioMute): on another participant's tile a muted button stays
        // visible even with controls hidden. The fullscreen line likewise keeps the button while
        // fullscreen.
        setControlVisible(toggleAudioMuteButton, !isMe && mControlsVisible | mAdminAudioMute | mLocalAudioMute);
        setControlVisible(toggleVideoMuteButton, isDirect && !isMe && mControlsVisible | mAdminVideoMute | mLocalVideoMute);
        setControlVisible(toggleFullScreenButton, isDirect && mControlsVisible | isFullscreen);
        setControlVisible(hangupButton, !isMe && mControlsVisible);
        setControlVisible(messageButton, false);

        // The container always becomes visible; hiding is done per button and through the
        // background.
        mControls.setVisibility(View.VISIBLE);

        showName();
    }

    /**
     * Needs mContext to be an Activity; a failed cast or a missing sheet view is printed and
     * swallowed. The sheet background is cleared so the inflated layout's own background shows.
     */
    private void showDialogNotificationAction() {
        try {

            View layout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.layout_participant_controls, null);
            mBottomDialogNotificationAction = new BottomSheetDialog(mContext);
            mBottomDialogNotificationAction.setContentView(layout);
            mBottomDialogNotificationAction.show();
            FrameLayout bottomSheet =  mBottomDialogNotificationAction.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackground(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Talking outranks every mute icon. Otherwise video plus audio mute gives the TV-off icon, a
     * video mute alone on a video call gives the camera-off icon, and an audio mute alone gives
     * the mic-off icon; with no icon the indicator is hidden.
     */
    private void showIndicators() {

        boolean audioMute =  mParticipant.getMuteStatus(false);
        boolean videoMute = mParticipant.getMuteStatus(true);
        boolean isTalking = mParticipant.isTalking();

        int color = mIndicatorColor;
        int resId = -1;

        if(videoMute) {
            if(audioMute) {
                resId = R.drawable.ic_galvolia_tv_off;

            } else if(mParticipant.isVideoCall()) {
                resId = R.drawable.ic_galvolia_videocam_off;

            }
        } else {
            if(audioMute) {
                resId = R.drawable.ic_galvolia_mic_off;
            }
        }

        if(isTalking) {
            color = mTalkColor;
            resId = R.drawable.ic_galvolia_talking;
        }

        if(resId > -1) {
            mIndicatorView.setColorFilter(color);
            mIndicatorView.setImageResource(resId);
            mIndicatorView.setVisibility(View.VISIBLE);
        }
        else mIndicatorView.setVisibility(View.GONE);
    }

    /**
     * Video shows only when the participant is not video-muted, is on a video call, has video, and
     * neither video flag is set here. Otherwise video is hidden and the photo is shown if an image
     * exists; without one the photo layout keeps its current visibility.
     */
    private void showImage() {
        boolean videoMute = mParticipant.getMuteStatus(true);

        if(!videoMute && mParticipant.isVideoCall() && mParticipant.hasVideo()) {
            if(!mLocalVideoMute && !mAdminVideoMute) {
                mPhotoLayout.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                return;
            }
        }

        if(hasImage) {
            mPhotoLayout.setVisibility(View.VISIBLE);
        }

        mVideoView.setVisibility(View.GONE);
    }

    /**
     * Treats the tile as video-muted when there is no video call, no video, or a local or admin
     * video mute. The name shows when controls are visible, video is muted, or the participant is
     * talking; admin color outranks talk color, which outranks mOnColor. Over the photo the text
     * auto-sizes; over video it is fixed at 16sp.
     */
    private void showName() {
        boolean videoMute = mParticipant.getMuteStatus(true);
        boolean isDirect = mParticipant.isVideoCall();
        boolean isVideo = mParticipant.hasVideo();
        if(!isDirect) videoMute = true;
        else if(!isVideo) videoMute = true;
        else if(mLocalVideoMute || mAdminVideoMute) videoMute = true;

        int color = mOnColor;
        boolean showName = mControlsVisible || videoMute || mParticipant.isTalking();
        if(mParticipant.isTalking()) color = mTalkColor;
        if(mAdminMode) color = mIndicatorColor;
        if(showName) {
            nameView.setTextColor(color);
            if(videoMute) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(nameView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
            else  {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(nameView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                nameView.setTextSize(16);
            }
        }

        // INVISIBLE rather than GONE keeps the name's space in the layout.
        nameView.setVisibility(showName ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Ignores every button while no participant is bound, then dispatches by view id.
     */
    @Override
    public void onClick(View v) {
        if(null == mParticipant) return;
        int id = v.getId();
        if(id  == R.id.button_stream_toggle_audio) onToggleAudioMute(v);
        else if(id  == R.id.button_stream_toggle_video) onToggleVideoMute(v);
        else if(id  == R.id.button_stream_toggle_fullscreen) onToggleFullScreen(v);
        else if(id  == R.id.button_stream_message) onLaunchMessagingUi(v);
        else if(id == R.id.button_stream_hangup) onStreamHangup(v);
    }

    private void toggleControls() {
        // A tap on an admin-muted tile keeps the admin controls instead of switching to the plain
        // ones.
        if(mAdminAudioMute || mAdminVideoMute) mAdminMode = true;
        // Only one pending auto-hide at a time; the timer is re-armed only when the flip leaves
        // mControlsVisible true.
        mHandler.removeCallbacks(mTimerRunnable);
        mControlsVisible = !mControlsVisible;
        if(mControlsVisible)
            mHandler.postDelayed(mTimerRunnable, 10 * 1000);
    }

    public void setAudio(boolean on) {
        mAudio = on;
        refresh();

    }

    public void setVideo(boolean on) {
        mVideo = on;
        // The stream is attached before refresh so that showImage sees the video.
        setStreamView();
        refresh();
    }

    /**
     * Uses the geometry stored by setCoordinates, with floats cut toward zero, so x = 12.9 gives a
     * 12 px margin. addView fails if the view already has a parent, so this runs once per holder.
     */
    public void layout(FrameLayout parent) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)mX, (int)mY, 0, 0);
        params.height = (int)mHeight;
        params.width = (int)mWidth;
        parent.addView(mView, params);

    }

    /**
     * Hides the bottom sheet only if one was created.
     */
    public void cleanup() {
        if(null != mBottomDialogNotificationAction) {
            mBottomDialogNotificationAction.hide();
        }
    }

    public GalvoliaCall.GalvoliaParticipant getParticipant() {
        return mParticipant;
    }

    public void refresh() {
        showControls();
        showIndicators();
        showName();
        showImage();
    }

    /**
     * Geometry stored by setCoordinates and read only by layout().
     */
    private float mX, mY, mWidth, mHeight;

    /**
     * Stores values only; they take effect at the next layout call.
     */
    public void setCoordinates(int index, float x, float y, float w, float h) {
        mX = x;
        mY = y;
        mWidth = w;
        mHeight = h;
    }

    /**
     * Negative heights are ignored. mView needs layout params, so this must follow layout().
     */
    public void setHeight(float height) {
        if(height < 0) return;

        ViewGroup.LayoutParams params = mView.getLayoutParams();
        params.height = (int)height;
        mView.setLayoutParams(params);
    }

    /**
     * Passing null unbinds and returns before any redraw, so the views keep showing the previous
     * participant.
     */
    public void setParticipant(GalvoliaCall.GalvoliaParticipant participant)
    {
        reset();

        mParticipant = participant;
        if (participant == null) return;
        mAdmin = participant.getAdmin();

        // The participant's user data points at the holder showing it. Another holder still bound
        // to it is unbound, so a participant appears in one tile at a time; that inner call gets
        // null and returns early, so it does not recurse.
        GalvoliaParticipantViewHolder otherViewHolder = (GalvoliaParticipantViewHolder)participant.getUserData();
        if(otherViewHolder != null && otherViewHolder != this && otherViewHolder.getParticipant() == mParticipant) {
            otherViewHolder.setParticipant(null);
        }
        participant.setUserData(this);


        String label = participant.getName();
        // The user's own tile reads "You"; an empty name keeps the previous text.
        if(participant.isMe()) label = "You";

        if(!label.isEmpty())
            nameView.setText(label);

        Profile profile = participant.getProfile();

        Bitmap bitmap = null;
        if(null != profile) {
            bitmap = profile.getImage().getThumbnail();
        }

        // Falls back to the default thumbnail when the profile has no image.
        if(null == bitmap)
            bitmap = GalvoliaCall.getInstance().getDefaultThumbnail(mContext);

        if(bitmap != null) {
            hasImage = true;
            mPhotoImage.setImageDrawable(GalvoliaUtils.getRoundImageDrawable(bitmap));
        }

        setStreamView();
        refresh();
    }

    public void stopVideoView() {
        mVideoView.stop();
    }

}
