// Stand-in for the connectivity_plus plugin's ConnectivityBroadcastReceiver (not served by any registry): only the
// members the glue calls. Its event stream to Dart is a Consumer of the current connection types.
package dev.fluttercommunity.plus.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    public final Context context;
    public final Consumer<List<String>> events;

    public ConnectivityBroadcastReceiver(Context context, Consumer<List<String>> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sendConnectionTypes(this);
    }

    /** Sends the current connection types ("wifi", "mobile", "ethernet", "vpn" or just "none"). */
    public static void sendConnectionTypes(ConnectivityBroadcastReceiver receiver) {
        ConnectivityManager manager = receiver.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        List<String> types = new ArrayList<>();
        // A network with only other transports, such as Bluetooth, gives "none" here;
        // connectivity_plus reports "bluetooth" or "other".
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
        }
        if (types.isEmpty()) types.add("none");
        receiver.events.accept(types);
    }
}
