package com.galvolia.calls.api;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.galvolia.calls.api.ui.GalvoliaDefaultCallFragment;

/**
 * The screen of the call in progress; it hosts GalvoliaDefaultCallFragment.
 */
public class GalvoliaCallActivity extends FragmentActivity {
    /**
     * Runs the delayed finish on the main thread; onDestroy removes anything still pending on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GalvoliaCall.Call mCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the fragment takes its call from here, so a saved one is not restored
        super.onCreate(null);
        // With no current call there is nothing to show, so the screen closes at once and sets
        // nothing else up.
        mCall = GalvoliaCall.getInstance().getCall();
        if (null == mCall) {
            finish();
            return;
        }

        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        GalvoliaDefaultCallFragment fragment = new GalvoliaDefaultCallFragment();
        // the fragment needs its call before its view is made
        fragment.GalvoliaCall_OnSetCall(this, mCall);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * The finish is dropped if the activity is destroyed before the delay ends.
     */
    public void delayedFinish(long ms) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, ms);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        // mCall stays null when onCreate closed early, so there is no sound to stop.
        if (null != mCall) mCall.stopInCallSound();
        super.onDestroy();
    }
}
