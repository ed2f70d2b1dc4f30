/*
 * Runnable that sets the enabled and stay-awake flags on a media3 WakeLockManager or
 * WifiLockManager, using caseIndex to decide which type lockManager is cast to.
 */
package app.concurrent;

import androidx.media3.common.util.WakeLockManager;
import androidx.media3.common.util.WifiLockManager;

public final class WakeLockToggleTask implements Runnable {
    public final int caseIndex;
    public final Object lockManager;
    public final boolean enable;
    public final boolean stayAwake;

    public WakeLockToggleTask(Object lockManager, boolean enable, boolean stayAwake, int caseIndex) {
        this.caseIndex = caseIndex;
        this.lockManager = lockManager;
        this.enable = enable;
        this.stayAwake = stayAwake;
    }

    @Override
    public final void run() {
        // A caseIndex of 0 requires lockManager to be a WakeLockManager and every other value
        // requires a WifiLockManager; a mismatch throws ClassCastException inside run, on whatever
        // thread executes the task.
        switch (this.caseIndex) {
            case 0:
                ((WakeLockManager) this.lockManager).setEnabled(this.enable);
                ((WakeLockManager) this.lockManager).setStayAwake(this.stayAwake);
                return;
            default:
                ((WifiLockManager) this.lockManager).setEnabled(this.enable);
                ((WifiLockManager) this.lockManager).setStayAwake(this.stayAwake);
                return;
        }
    }
}
