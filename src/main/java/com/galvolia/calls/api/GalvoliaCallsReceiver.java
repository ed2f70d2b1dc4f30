/*
 * Handles the broadcast sent from a call notification: it dismisses that notification, then
 * answers or hangs up a one-to-one incoming call through CallManager, using flags read from the
 * intent extras.
 */
package com.galvolia.calls.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GalvoliaCallsReceiver extends BroadcastReceiver {
    private static final String TAG = "CallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

    	int nid = intent.getIntExtra(CallNotify.EXTRAS_NID, 0);
    	String action = intent.getAction();
    	
    	// The notification is cancelled before the group check, so it is dismissed even for group
    	// calls that are then left alone.
    	CallNotify.cancel(CallManager.getAppContext(), 
    			intent.getIntExtra(CallNotify.EXTRAS_NID, 0));
    	
    	boolean answer = intent.getBooleanExtra("answer", false);
    	boolean isAutoAnswer = intent.getBooleanExtra(CallNotify.EXTRAS_AUTOANSWER, false);
    	boolean answerOnHold = intent.getBooleanExtra(CallNotify.EXTRAS_WAITING, false);
    	boolean isVideoCall = intent.getBooleanExtra(CallNotify.EXTRAS_VIDEO, false);
    	long callid = intent.getLongExtra(CallNotify.EXTRAS_CALLID, 0);
    	long gid = intent.getLongExtra(CallNotify.EXTRAS_GID, 0);

    	// group calls are ignored
    	if(gid > 0) {
    		return;
    	} 
    	
       	// A missing "answer" extra reads as false, so that intent hangs up the call named by
       	// callid, which is 0 when absent.
       	if(answer)
    		CallManager.getInstance().answerIncoming(context, callid, isVideoCall, isAutoAnswer, answerOnHold);
    	else
    	  CallManager.getInstance().hangupIncoming(callid,  answerOnHold);	
    
    		return;
    }
 }
