/*
 * Watches screen and unlock broadcasts, with init registering one receiver on the given context
 * for screen-off, screen-on and user-present. Each delivery first calls Galvolia.checkLongSession.
 * On unlock it then calls refreshConnection, and on screen-on it calls refreshNetwork.
 */
package com.galvolia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class GenericReceiver extends BroadcastReceiver {
    public static void init(Context c) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on/off broadcasts reach only receivers registered at runtime like this, not ones
        // declared in the manifest.
        c.registerReceiver(new GenericReceiver(), filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every delivered broadcast, before the action is inspected.
        Galvolia.checkLongSession();
        String receivedAction = intent.getAction();
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            intent.getAction();
            Galvolia.refreshConnection();
        } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            intent.getAction();
            Galvolia.refreshNetwork();
        } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            intent.getAction();

        } else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            intent.getAction();
        }
    }
}
