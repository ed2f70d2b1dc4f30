/*
 * Runnable that switches a media3 AudioBecomingNoisyManager on or off: caseIndex 0 enables it and
 * any other value disables it, so each instance always sets the same value each time it runs.
 */
package app.player;

import androidx.media3.common.audio.AudioBecomingNoisyManager;

public final class AudioNoisyTask implements Runnable {
    public final int caseIndex;
    public final AudioBecomingNoisyManager manager;

    public AudioNoisyTask(AudioBecomingNoisyManager manager, int caseIndex) {
        this.caseIndex = caseIndex;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                this.manager.setEnabled(true);
                return;
            default:
                this.manager.setEnabled(false);
                return;
        }
    }
}
