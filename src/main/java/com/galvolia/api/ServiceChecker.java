/*
 * Tells whether a service whose class name exactly matches serviceName is in
 * ActivityManager.getRunningServices, asked with no limit on the list size.
 */
package com.galvolia.api;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ServiceChecker {

    public static boolean isServiceRunning(String serviceName, Context context){
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> iterator = services.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = iterator
                    .next();

            // Compares fully qualified class names; the loop keeps running after a match.
            if(runningServiceInfo.service.getClassName().equals(serviceName)){
                serviceRunning = true;

            }
        }
        return serviceRunning;
    }
}
