/*
 * Builds and removes the incoming-call notification. show posts a high-priority, ongoing
 * notification under an id derived from the call id. Tapping it and its full-screen intent both
 * open GalvoliaCallActivity. Its Decline and Answer actions are broadcasts to
 * GalvoliaCallsReceiver carrying the call's extras, and cancel removes it again with the same id.
 */
package com.galvolia.calls.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The notification of an incoming call; its answer and decline actions go to
 * GalvoliaCallsReceiver.
 */
public class CallNotify {
    /**
     * Extra keys: the action intents below set nid, autoanswer, video and callid, and
     * CallManager.launch sets callid on the call screen intent.
     */
    public static final String EXTRAS_NID = "nid";
    public static final String EXTRAS_AUTOANSWER = "autoanswer";
    public static final String EXTRAS_WAITING = "waiting";
    public static final String EXTRAS_VIDEO = "video";
    public static final String EXTRAS_CALLID = "callid";
    public static final String EXTRAS_GID = "gid";
    /**
     * Channel id, created with high importance on API 26 and later.
     */
    private static final String CHANNEL = "galvolia_calls";

    /**
     * The notification id is the low 32 bits of the call id, as the int cast keeps. GalvoliaCall
     * cancels through this method too, so posting and cancelling always agree.
     */
    static int nid(long callid) {
        return (int) callid;
    }

    public static void show(Context context, GalvoliaCall.Call call) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from API 26, so older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH));

        int nid = nid(call.getCallId());
        Intent screen = new Intent(context, GalvoliaCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same PendingIntent serves as content and full-screen intent. nid as its request code
        // keeps each call's intent apart.
        PendingIntent screenIntent = PendingIntent.getActivity(context, nid, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String name = call.getCallProperties().user.getNameOrAddress();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(name)
                .setContentText(call.isVideoCall() ? "Incoming video call" : "Incoming call")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(screenIntent)
                .setFullScreenIntent(screenIntent, true)
                .addAction(0, "Decline", action(context, call, nid, false))
                .addAction(0, "Answer", action(context, call, nid, true));
        // Posting under nid means a second show for the same call replaces the notification
        // instead of adding one.
        nm.notify(nid, builder.build());
    }

    /**
     * The request code is 2 * nid for decline and 2 * nid + 1 for answer. PendingIntents that
     * differ only in extras would be merged. For example, nid 7 gives 14 and 15.
     */
    private static PendingIntent action(Context context, GalvoliaCall.Call call, int nid, boolean answer) {
        Intent intent = new Intent(context, GalvoliaCallsReceiver.class)
                .putExtra("answer", answer)
                .putExtra(EXTRAS_NID, nid)
                .putExtra(EXTRAS_AUTOANSWER, answer)
                .putExtra(EXTRAS_VIDEO, call.isVideoCall())
                .putExtra(EXTRAS_CALLID, call.getCallId());
        return PendingIntent.getBroadcast(context, 2 * nid + (answer ? 1 : 0), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancel(Context context, int nid) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(nid);
    }
}
