/*
 * A process watchdog that relaunches an activity when a named process has died. scheduleAlarm
 * stores the process name and launch intent in static fields and registers one non-exported
 * receiver at runtime. It then sets a wake-up alarm that broadcasts a package-scoped action. When
 * the alarm fires, onReceive looks up running processes by name and starts the stored intent only
 * if no match is found. All state is static and shared, so later calls with null arguments keep
 * the values set earlier.
 */
package com.galvolia.api;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String TAG = "GalvoliaAlarmReceiver";
    private static final String alarmAction = "com.galvolia.api.alarm";
    private static Intent launchIntent = null;
    private static String targetProcessName = null;
    private static AlarmReceiver receiverInstance = null;
    private static AlarmManager alarmManager = null;

    /**
     * Compares each running app process name for an exact match and returns false when none match.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (int i = 0; i < processes.size(); i++) {
            if (processes.get(i).processName.equals(processName))
                return true;
        }
        return false;
    }

    // Relaunches the stored intent when the alarm fires and the target process is no longer running.
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast without extras or with a different action; the scheduled alarm
        // always carries the "process" extra, so it passes.
        if (null == intent || intent.getExtras() == null || !intent.getAction().equals(alarmAction))
            return;

        // Nothing can be checked or relaunched until scheduleAlarm has stored both values.
        if (null == targetProcessName || null == launchIntent)
            return;

        if (isProcessRunning(context, targetProcessName))
            return;

        if (null != launchIntent)
            context.startActivity(launchIntent);
    }

    public static void scheduleAlarm(Context context, String targetProcessName, Intent launchIntent, int delayInSeconds, int intervalInSeconds) {
        // A null argument keeps the earlier value, so a call can update just one of the two.
        if (null != targetProcessName)
            AlarmReceiver.targetProcessName = targetProcessName;

        if (null != launchIntent)
            AlarmReceiver.launchIntent = launchIntent;

        // The static instance ensures the receiver is registered only once and reused by later
        // calls.
        if (null == receiverInstance) {
            receiverInstance = new AlarmReceiver();
            ContextCompat.registerReceiver(context, receiverInstance, new IntentFilter(alarmAction), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        Intent alarm = new Intent(alarmAction).setPackage(context.getPackageName()).putExtra("process", AlarmReceiver.targetProcessName);
        // Request code 0 with an equal intent yields a matching PendingIntent, so each new call
        // replaces the previously set alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // For example, delay 5 and interval 60 fire 5000 ms from now and then every 60000 ms. An
        // interval of zero or less fires once.
        if (intervalInSeconds > 0)
            alarmService.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSeconds * 1000,
                    intervalInSeconds * 1000, pendingIntent);
        else
            alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSeconds * 1000, pendingIntent);
    }
}
