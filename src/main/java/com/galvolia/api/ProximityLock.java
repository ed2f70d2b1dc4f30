/*
 * Keeps one static proximity screen-off wake lock shared by all instances, created lazily from the
 * first Context that succeeds. Acquiring is idempotent. Releasing prefers WakeLock.release(int),
 * looked up once by reflection and called with releaseArg, and falls back to plain release() when
 * that method is missing or its call fails.
 */
package com.galvolia.api;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProximityLock {
    public static final String TAG="galvolia:ProximityLock";
    private static final int releaseArg = 1;
    private static final int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private static final Method releaseMethod = findReleaseMethod();
    private static PowerManager.WakeLock wakeLock = null;


    public ProximityLock(Context context) {
        // The shared lock is kept, so one that is held can still be released.
        if(null == wakeLock)
            wakeLock = createWakeLock(context);
    }


    public static boolean  acquireProximityLock(Context context)
    {
        // Returns false only when no lock could be created; acquire() takes no timeout, so the
        // lock stays held until releaseProximityLock.
        if(null == wakeLock)
            wakeLock = createWakeLock(context);

        if(null == wakeLock) return false;

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        return true;
    }

    private static PowerManager.WakeLock createWakeLock(Context context) {
        PowerManager.WakeLock wakeLock=null;
        try {
             // Any Throwable, including a missing power service, leaves the result null.
             PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
             wakeLock = powerManager.newWakeLock(wakeLockFlag, TAG);
        }  catch (Throwable e) {
        }
        return wakeLock;
    }

    public static void releaseProximityLock() {
        if(wakeLock != null && wakeLock.isHeld()) {
            boolean done = false;
            if(null != releaseMethod) {
                try {
                    releaseMethod.invoke(wakeLock, new Object[]{Integer.valueOf(releaseArg)});
                    done = true;
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }

            if(!done) {
                wakeLock.release();
            }

            wakeLock.isHeld();
        }

    }

    private static Method findReleaseMethod() {
        Method method = null;

        try {
            // Null when WakeLock declares no release(int).
            method = PowerManager.WakeLock.class.getDeclaredMethod("release", new Class[]{Integer.TYPE});
        } catch (NoSuchMethodException e) {
        }

        return method;
    }
}
