/*
 * Sends a dialog button click to one of two FlutterSecureStorage cancellation routines, each given
 * the same CancellationSignal, the dialog and the clicked button.
 */
package app.audio;

import android.content.DialogInterface;
import android.os.CancellationSignal;

import com.it_nomads.fluttersecurestorage.FlutterSecureStorage;

public final class CancelOnClickListener implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final CancellationSignal signal;

    public CancelOnClickListener(CancellationSignal signal, int caseIndex) {
        this.caseIndex = caseIndex;
        this.signal = signal;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // caseIndex 0 picks the dismiss-and-cancel routine, and every other value, negative ones
        // included, goes to plain cancelAuthentication.
        switch (this.caseIndex) {
            case 0:
                FlutterSecureStorage.dismissAndCancelAuthentication(this.signal, dialog, which);
                return;
            default:
                FlutterSecureStorage.cancelAuthentication(this.signal, dialog, which);
                return;
        }
    }
}
