package app.media.codec;

import android.os.HandlerThread;

import androidx.media3.common.C;

import com.google.common.base.Supplier;

/**
 * Supplies the threads of an asynchronous codec adapter for the track type in factoryArg; mode 0
 * the callback thread and every other mode the queueing thread.
 */
public final class CodecAdapterSupplier implements Supplier {
    // Selects which factory method is called.
    public final int mode;
public final int factoryArg;

public CodecAdapterSupplier(int factoryArg, int mode) {
    this.mode = mode;
    this.factoryArg = factoryArg;
}

/**
 * Each call makes a new thread for the same factoryArg.
 */
public final Object get() {
    switch (this.mode) {
    case 0:
        return new HandlerThread("ExoPlayer:MediaCodecAsyncAdapter:" + trackTypeName(this.factoryArg));
    default:
        return new HandlerThread("ExoPlayer:MediaCodecQueueingThread:" + trackTypeName(this.factoryArg));
    }
}

private static String trackTypeName(int trackType) {
    return trackType == C.TRACK_TYPE_AUDIO ? "Audio" : trackType == C.TRACK_TYPE_VIDEO ? "Video" : "Unknown(" + trackType + ")";
}
}
