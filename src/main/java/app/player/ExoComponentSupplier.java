package app.player;

import android.content.Context;

import androidx.media3.common.audio.AudioFocusManager;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.base.Supplier;

/**
 * Shared Supplier whose caseIndex picks which factory runs on each get(). Cases 0 to 3 are
 * explicit; every other index, including negatives, lands on the default branch, so a bad index
 * fails silently rather than throwing.
 */
public final class ExoComponentSupplier implements Supplier {
    public final int caseIndex;
    public final Context context;

    public ExoComponentSupplier(Context context, int caseIndex) {
        this.caseIndex = caseIndex;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (this.caseIndex) {
            case 0:
                return AudioFocusManager.b(this.context);
            case 1:
                return ExoPlayer.Builder.a(this.context);
            case 2:
                return ExoPlayer.Builder.b(this.context);
            case 3:
                return ExoPlayer.Builder.f(this.context);
            default:
                return ExoPlayer.Builder.d(this.context);
        }
    }
}
