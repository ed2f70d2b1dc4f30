/*
 * Shows a group call as a grid of participant tiles, taken from the group call GalvoliaCall
 * currently holds. onCreate finishes at once when there is none; otherwise it installs an empty
 * FrameLayout as the content and starts the call with this activity. layoutParticipants rebuilds
 * the grid, and onConfigurationChanged calls it again. When the activity finishes, the call is
 * hung up only if it is still the current one.
 */
package com.galvolia.calls.api;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galvolia.calls.api.ui.GalvoliaParticipantViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of a group call: one tile per participant in a grid, or one participant alone
 * when fullscreen.
 */
public class GalvoliaGroupCallActivity extends FragmentActivity {
    private FrameLayout mTiles = null;
    private GalvoliaCall.GalvoliaGroupCall mGroupCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupCall = GalvoliaCall.getInstance().getGroupCall();
        if (null == mGroupCall) {
            finish();
            return;
        }

        mTiles = new FrameLayout(this);
        setContentView(mTiles);
        mGroupCall.start(this);
    }

    void layoutParticipants() {
        List<GalvoliaCall.GalvoliaParticipant> shown = new ArrayList<>();
        for (GalvoliaCall.GalvoliaParticipant p : mGroupCall.getParticipants())
            if (p.isFullscreen()) shown.add(p);
        // Only fullscreen participants get tiles when any exist; with none fullscreen, every
        // participant gets one.
        if (shown.isEmpty()) shown.addAll(mGroupCall.getParticipants());

        int n = shown.size();
        // For 5 tiles, cols = ceil(sqrt 5) = 3 and rows = (5 + 2) / 3 = 2, so each tile is a third
        // of the width and half the height. Tile 4 lands at column 1, row 1.
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (0 == cols) ? 0 : (n + cols - 1) / cols;
        // With no participants, cols and rows are 0; the max with 1 keeps the division finite, and
        // the loop then adds nothing.
        float w = getResources().getDisplayMetrics().widthPixels / (float) Math.max(cols, 1);
        float h = getResources().getDisplayMetrics().heightPixels / (float) Math.max(rows, 1);

        // each tile is added anew, so its holder can lay it out again
        mTiles.removeAllViews();
        for (int i = 0; i < n; i++) {
            GalvoliaCall.GalvoliaParticipant p = shown.get(i);
            GalvoliaParticipantViewHolder holder = (GalvoliaParticipantViewHolder) p.getUserData();
            if (null == holder) {
                holder = new GalvoliaParticipantViewHolder(this, mGroupCall);
                holder.setParticipant(p);
            }
            holder.setCoordinates(i, (i % cols) * w, (i / cols) * h, w, h);
            holder.layout(mTiles);
            holder.setVideo(true);
            holder.setAudio(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mGroupCall) layoutParticipants();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && null != mGroupCall && mGroupCall == GalvoliaCall.getInstance().getGroupCall())
            mGroupCall.hangup();
    }
}
