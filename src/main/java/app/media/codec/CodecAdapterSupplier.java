package app.media.codec;

import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecAdapter;

import com.google.common.base.Supplier;

/**
 * Supplies codec adapter factories; mode 0 uses one factory method and every other mode uses the
 * other.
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
 * Each call invokes the factory method again with the same factoryArg.
 */
public final Object get() {
    switch (this.mode) {
    case 0:
        return AsynchronousMediaCodecAdapter.Factory.b(this.factoryArg);
    default:
        return AsynchronousMediaCodecAdapter.Factory.a(this.factoryArg);
    }
}
}
