/*
 * Holds one message-and-activity listener in a static field and implements the crash-log and
 * network-change callbacks with empty bodies; onCrashLogs always returns false.
 */
package com.galvolia.api;

public class GalvoliaCore implements NetworkStateReceiver.NetworkChangeListener, CrashLogger.CrashLogListener {
    /**
     * Static, so one listener is shared by all GalvoliaCore instances. getListener returns it
     * regardless of which instance is asked.
     */
    private static GalvoliaCoreListener mListener = null;

    public GalvoliaCore() {

    }

    /**
     * Replaces any earlier listener for every instance; passing null clears it.
     */
    public static void setListener(GalvoliaCoreListener listener) {
        mListener = listener;
    }

    public GalvoliaCoreListener getListener() {
        return mListener;
    }

    public interface GalvoliaCoreListener {
        public boolean GalvoliaCore_onMessage(GalvoliaMessageProperties messageParams, byte[] data);
        public void GalvoliaCore_onActivity(GalvoliaMessageProperties messageParams, int activityType);
    }

    @Override
    public boolean onCrashLogs(String filename, String message) {
        return false;
    }

    @Override
    public void onCrashLogsCompleted() {

    }

    @Override
    public void onNetworkChanged(int networkType, final String subType, int mtu, int extra) {

    }
}
