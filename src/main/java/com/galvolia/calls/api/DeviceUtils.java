/*
 * Static helpers for the call code: the Bluetooth adapter and whether it is on, platform version
 * checks, and a sleep.
 */
package com.galvolia.calls.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service.
        return (null == bm) ? null : bm.getAdapter();
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static void doSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * @return true if Bluetooth is on; false when it is off, missing or not permitted
     */
    public static boolean BluetoothStatus(Context context) {
        // getAdapter or isEnabled can throw, for example without Bluetooth permission. Any
        // exception reads as off.
        try {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            return null != adapter && adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }
}
