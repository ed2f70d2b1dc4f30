/*
 * Lifecycle adapter that calls the Galvolia instance's onMoveToForeground when the owner starts
 * and onMoveToBackground when it stops. The catch-all pass is ignored, and when a
 * MethodCallsLogger is given each method runs only if the logger approves it.
 */
package com.galvolia.api;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Galvolia_LifecycleAdapter implements GeneratedAdapter {

    final Galvolia galvolia;

    public Galvolia_LifecycleAdapter(Galvolia galvolia) {
        this.galvolia = galvolia;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Returns on the catch-all pass, so each start or stop is handled only on its own
        // dispatch.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // approveCall lets the logger refuse a repeat call of the same method for one event.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                galvolia.onMoveToForeground();
            }
            return;

        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                galvolia.onMoveToBackground();
            }
        }
    }
}
