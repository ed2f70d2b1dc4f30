/*
 * Reports connectivity to one static listener. On API 26 and later it only creates the singleton,
 * to keep the context and telephony service, and hands monitoring to DefaultNetworkMonitor. Below
 * that it registers for connectivity broadcasts. Each broadcast builds a new ConnectionInfo and
 * notifies only when the type or connected state differs from the last report. All shared state is
 * static, so the context, listener and last report are global.
 */
package com.galvolia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkStateReceiver extends BroadcastReceiver {
	
	private static NetworkStateReceiver instance = null;
	private static Context appContext = null;
    private static TelephonyManager telephonyManager;


	private static final String TAG = "NetworkStateReceiver";
	
    /**
     * notifyListener only ever reports WIFI, 3G, 4G or DISCONNECTED; CONN_2G is never produced.
     */
    public static final int CONN_WIFI=0;
    public static final int CONN_2G=1;
    public static final int CONN_3G=2;
    public static final int CONN_4G=3;
    public static final int CONN_DISCONNECTED= 255;

    private static NetworkChangeListener listener;
    private static ConnectionInfo lastConnectionInfo;
    /**
     * type stays -2 only when there is no active network.
     */
    public static class ConnectionInfo {
        int gateway=0;
        int ipAddress=0;
        String networkName="";
        int type = -2;
        boolean isWifi = false;
        boolean isFast = false;
        boolean isConnected = false;
        boolean isRoaming = false;
    }

    /**
     * A null context falls back to appContext, which only the constructor sets. Roaming is checked
     * for any connected network. Wi-Fi fills in the BSSID and the DHCP address and gateway, mobile
     * fills in the operator name and speed, and other types leave isWifi and isFast false.
     */
    public static ConnectionInfo getConnectionInfo(Context context) {
        ConnectionInfo ci = new ConnectionInfo();
        if(null == context) context = appContext;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            ci.type = networkInfo.getType();
            ci.isConnected = networkInfo.isConnected();
        } else {
            return ci;
        }

        if (ci.isConnected) {
            if(null == telephonyManager)
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            ci.isRoaming = telephonyManager.isNetworkRoaming();

            if (ci.type == ConnectivityManager.TYPE_WIFI) {
                ci.isWifi = true;
                WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
                WifiInfo wInfo =  wm.getConnectionInfo();
                ci.networkName = wInfo.getBSSID();
                DhcpInfo dhcp = wm.getDhcpInfo();
                if(null != dhcp) {
                    ci.gateway = dhcp.gateway;
                    ci.ipAddress = dhcp.ipAddress;
                }

            } else if (ci.type == ConnectivityManager.TYPE_MOBILE) {
                ci.networkName =  telephonyManager.getNetworkOperatorName();
                if(isHighSpeed(ci.type, networkInfo.getSubtype()))
                    ci.isFast = true;
            }
        }

        return ci;
    }

   /**
    * Forced, so the listener hears the current state even if nothing changed.
    */
   public static void recheck() {
        notifyListener(appContext, true);
   }

    /**
     * Replaces the listener on every call, while the receiver itself is created only once.
     */
    public static void setListener(Context context, NetworkChangeListener listener) {
        NetworkStateReceiver.listener = listener;
        if(Build.VERSION.SDK_INT >= 26) {
            // do not use broadcast receiver
            registerReceiver(context, false);
            DefaultNetworkMonitor.start(context, listener);
            return;
        }

        // uses broadcast receiver
        registerReceiver(context, true);
        notifyListener(context, true);
    }

	private void release() {
        ;
    }
	
	/**
	 * Builds the singleton once under the class lock. Registration happens only on that first
	 * call, so a later call with register true after a first call with false registers nothing.
	 */
	private static void registerReceiver(Context context, boolean register) {
        if(null != instance)
            return;

        synchronized (NetworkStateReceiver.class) {
            if (null != instance)
                return;

            instance = new NetworkStateReceiver(context);
        }

		if(register) {
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(instance, intentFilter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // checkLongSession runs on every matching broadcast, even when notifyListener suppresses
        // an unchanged state.
        if (intent == null || intent.getExtras() == null || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            return;

        notifyListener(context, false);
        Galvolia.checkLongSession();

	}

    /**
     * Overwrites the static context and telephony service used by every later static call.
     */
    public NetworkStateReceiver(Context context) {
        super();
        appContext=context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
    /**
     * Wi-Fi is always fast; on mobile, only the subtypes listed count as fast, and every other
     * subtype returns false.
     */
    private static boolean isHighSpeed(int type, int subtype) {
        if(type == ConnectivityManager.TYPE_WIFI)
            return true;

        if(type != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }

        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_UMTS: return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return true;
            case TelephonyManager.NETWORK_TYPE_HSDPA: return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA: return true;
            case TelephonyManager.NETWORK_TYPE_HSPA: return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return true;
            case TelephonyManager.NETWORK_TYPE_LTE: return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD: return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP: return true;
            default: return false;
        }
    }

    /**
     * Without forced, a change is only reported when the type or connected state moves. For
     * example, a switch between two Wi-Fi networks keeps both and is not reported. Any connected
     * network that is not Wi-Fi becomes CONN_4G if fast and CONN_3G otherwise, including mobile on
     * a slow subtype.
     */
    private static void notifyListener(Context context, boolean forced) {

        if(null == listener ) return ;

        ConnectionInfo ci = getConnectionInfo(context);

        if(!forced && null != lastConnectionInfo &&  (lastConnectionInfo.type == ci.type) && (lastConnectionInfo.isConnected == ci.isConnected))
            return;

        lastConnectionInfo = ci;

        if(!ci.isConnected) {
            listener.onNetworkChanged(CONN_DISCONNECTED, "", 0, 0);
            return;
        }

        int connectionType = CONN_WIFI;
        if(!ci.isWifi) {
            connectionType = CONN_3G;
            if (ci.isFast)
                connectionType = CONN_4G;
        }

        listener.onNetworkChanged(connectionType, ci.networkName, ci.ipAddress, ci.gateway);
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(int connectionType, String networkName, int localIp, int gateway);
    }
}
