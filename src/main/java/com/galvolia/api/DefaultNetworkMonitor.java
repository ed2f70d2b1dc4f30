package com.galvolia.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Follows the default network through a ConnectivityManager callback (API 26 and later) and
 * reports it to the listener with the same values as the connectivity broadcast does.
 */
public class DefaultNetworkMonitor extends ConnectivityManager.NetworkCallback {
    private final Context context;
    private final NetworkStateReceiver.NetworkChangeListener listener;
    /**
     * Read and written only inside report(), under its lock.
     */
    private int lastType = -1;

    private DefaultNetworkMonitor(Context context, NetworkStateReceiver.NetworkChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The callback stays registered for the life of the process. Right after registering, the
     * system reports the current default network, if there is one.
     */
    public static void start(Context context, NetworkStateReceiver.NetworkChangeListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new DefaultNetworkMonitor(context, listener));
    }

    /**
     * Capabilities change often (signal strength, for one); only a change of connection type is
     * reported.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // The connection is read again from the system rather than from the capabilities passed
        // in, so the values match what the broadcast path reports.
        NetworkStateReceiver.ConnectionInfo ci = NetworkStateReceiver.getConnectionInfo(context);
        if(!ci.isConnected) {
            report(NetworkStateReceiver.CONN_DISCONNECTED, "");
            return;
        }

        int type = NetworkStateReceiver.CONN_WIFI;
        if(!ci.isWifi)
            type = ci.isFast ? NetworkStateReceiver.CONN_4G : NetworkStateReceiver.CONN_3G;

        report(type, ci.networkName);
    }

    @Override
    public void onLost(Network network) {
        // This sets lastType to disconnected, so the next default network is reported even when it
        // has the same type as the one lost.
        report(NetworkStateReceiver.CONN_DISCONNECTED, "");
    }

    /**
     * Synchronized so that comparing and updating lastType happen as one step.
     */
    private synchronized void report(int type, String name) {
        // Repeats of the same type are dropped, so a signal strength change on an unchanged
        // connection reports nothing.
        if(type == lastType) return;
        lastType = type;
        // signal bars and strength are not known here
        listener.onNetworkChanged(type, name, 0, 0);
    }
}
