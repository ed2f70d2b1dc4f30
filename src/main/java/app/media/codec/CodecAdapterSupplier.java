package app.media.codec;

import android.os.HandlerThread;

import androidx.media3.common.C;

import com.google.common.base.Supplier;

/**
 * Supplies the threads of an asynchronous codec adapter for the track type in trackType; mode 0
 * the callback thread and every other mode the queueing thread.
 */
public final class CodecAdapterSupplier implements Supplier {
    // Selects which factory method is called.
    public final int mode;
public final int trackType;

public CodecAdapterSupplier(int trackType, int mode) {
    this.mode = mode;
    this.trackType = trackType;
}

/**
 * Each call makes a new thread for the same trackType.
 */
public final Object get() {
    switch (this.mode) {
    case 0:
        return new HandlerThread("ExoPlayer:MediaCodecAsyncAdapter:" + trackTypeName(this.trackType));
    default:
        return new HandlerThread("ExoPlayer:MediaCodecQueueingThread:" + trackTypeName(this.trackType));
    }
}

private static String trackTypeName(int trackType) {
    return trackType == C.TRACK_TYPE_AUDIO ? "Audio" : trackType == C.TRACK_TYPE_VIDEO ? "Video" : "Unknown(" + trackType + ")";
}
}
