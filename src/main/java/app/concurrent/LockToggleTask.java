/*
 * Runnable that applies an enabled flag and a stay-awake flag to either a media3 WakeLockManager
 * or a WifiLockManager; the manager is held as a plain Object and the two are told apart only by
 * caseIndex.
 */
package app.concurrent;

import androidx.media3.common.util.WakeLockManager;
import androidx.media3.common.util.WifiLockManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LockToggleTask implements Runnable {
    public final int caseIndex;
    /**
     * Typed as Object so one class can hold either manager; the cast happens only when run
     * executes.
     */
    public final Object lockManager;
    public final AtomicBoolean flag;
    public final boolean enable;
    public final boolean stayAwake;

    public LockToggleTask(Object lockManager, AtomicBoolean flag, boolean enable, boolean stayAwake, int caseIndex) {
        this.caseIndex = caseIndex;
        this.lockManager = lockManager;
        this.flag = flag;
        this.enable = enable;
        this.stayAwake = stayAwake;
    }

    @Override
    public final void run() {
        // caseIndex must match the object's real type: 0 needs a WakeLockManager and any other
        // value needs a WifiLockManager, otherwise the cast throws ClassCastException when the
        // task runs.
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
