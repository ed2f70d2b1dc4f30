package builders.media;

import android.view.ViewConfiguration;

import androidx.core.util.Supplier;

/**
 * Supplies the scaled maximum (kind 0) or minimum fling velocity.
 */
public final class FlingVelocitySupplier implements Supplier {
    public final int kind;
    public final ViewConfiguration configuration;

    public FlingVelocitySupplier(ViewConfiguration configuration, int kind) {
        this.kind = kind;
        this.configuration = configuration;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return Integer.valueOf(configuration.getScaledMaximumFlingVelocity());
            default:
                return Integer.valueOf(configuration.getScaledMinimumFlingVelocity());
        }
    }
}
