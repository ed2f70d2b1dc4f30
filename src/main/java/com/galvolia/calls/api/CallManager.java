package com.galvolia.calls.api;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the call screen and carries out the call actions of the notification.
 */
public class CallManager {
    /**
     * Created on first use; synchronized so that two threads cannot each create one.
     */
    private static CallManager sInstance = null;
    /**
     * Stays null until GalvoliaCall.init sets it to the application context.
     */
    private static Context sAppContext = null;

    public static synchronized CallManager getInstance() {
        if (null == sInstance) sInstance = new CallManager();
        return sInstance;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    static void setAppContext(Context context) {
        sAppContext = context;
    }

    /**
     * Opens the screen of a call; an incoming call also gets its notification, which can open
     * the screen when the app may not start it itself.
     */
    void launch(Context context, GalvoliaCall.Call call, boolean incoming) {
        if (incoming) CallNotify.show(context, call);
        Intent intent = new Intent(context, GalvoliaCallActivity.class);
        // NEW_TASK is needed because the context may be the application context, which can start
        // an activity only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The screen finds its call by this id; GalvoliaCall.getCall(callid) matches only the
        // current call.
        intent.putExtra(CallNotify.EXTRAS_CALLID, call.getCallId());
        context.startActivity(intent);
    }

    /**
     * Opens the screen of an incoming call, which answers it at once when autoAnswer is set.
     */
    public void answerIncoming(Context context, long callid, boolean video, boolean autoAnswer, boolean onHold) {
        GalvoliaCall.Call call = GalvoliaCall.getInstance().getCall(callid);
        if (null == call) return;
        GalvoliaCall.CallProperties cp = call.getCallProperties();
        cp.autoAnswer = autoAnswer;
        cp.video.enabled = video;
        // Passed as not incoming, so no second notification is posted for a call that already has
        // one.
        launch(context, call, false);
    }

    /**
     * Does nothing when callid is not the current call.
     */
    public void hangupIncoming(long callid, boolean onHold) {
        GalvoliaCall.Call call = GalvoliaCall.getInstance().getCall(callid);
        if (null != call) call.hangup();
    }
}
