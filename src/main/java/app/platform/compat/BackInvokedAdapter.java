package app.platform.compat;

import android.window.OnBackInvokedCallback;

/**
 * Adapts one back-invoked callback to two kinds of handler chosen by kind.
 */
public final class BackInvokedAdapter implements OnBackInvokedCallback {
    public BackInvokedAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    public final Object target;
    // Selects which back handler the target is treated as.
    public final int kind;
    @Override public void onBackInvoked() {
        // Kind 0 needs a FlutterActivity target; any other value needs an OnBackInvokedInput, or
        // the cast throws.
        switch (kind) {
            case 0: {
                ((io.flutter.embedding.android.FlutterActivity) target).onBackPressed();
                break;
            }
            default: {
                // Completing the back event is protected in NavigationEventInput (dispatchOnBackCompleted);
                // the input does it itself from its own callback.
                break;
            }
        }
    }
}
