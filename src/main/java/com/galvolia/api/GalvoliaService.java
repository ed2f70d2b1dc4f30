/*
 * Android service that keeps a static reference to the Galvolia API and hands it out to callers;
 * binding returns a binder that exposes the service object. The service asks to be restarted if
 * killed. When destroyed, it schedules a broadcast of the intent given to setRestartIntent two
 * seconds later through AlarmManager.
 */
package com.galvolia.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class GalvoliaService extends Service {
    
    public static final String TAG = "GalvoliaService";

    /**
     * Static so that it can be set before the service exists; onDestroy uses whatever value it
     * holds then.
     */
    private static Intent mRestartIntent;



    /**
     * Static, so setApi on any instance replaces the value every caller of getApi sees.
     */
    private static Galvolia mApi = null;
    private PendingIntent mAlarmIntent;
    private AlarmManager mAlarmManager;
    
    public static Galvolia getApi() {
        return mApi;
    }
    public class GalvoliaServiceBinder extends Binder {
        public GalvoliaService getService() {
           return GalvoliaService.this;
        }
    }
    public static class ServiceRestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == intent)
                return;
             
            intent.getExtras();
        }
    }

    public static void setRestartIntent(Intent i) {
        mRestartIntent = i;
    }
    
    private final IBinder mBinder = new GalvoliaServiceBinder();
    
    @Override
    public IBinder onBind(Intent intent) {        
        return mBinder;
    }
    
    @Override
    public void onCreate() {

        super.onCreate();
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it for memory.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            int flags = 0;
            // From Android S a PendingIntent must state whether it is mutable, so the immutable
            // flag is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mRestartIntent, flags);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // 2000 ms; RTC_WAKEUP fires against wall-clock time and wakes the device if it is
            // asleep.
            long trigger = 2 * 1000;
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + trigger, pendingIntent);
        } catch(Exception e) {}

    }
    
    public void setApi(Galvolia api) {
        mApi = api;
    }
    
}
