// Stand-in for the flutter_secure_storage plugin's FlutterSecureStorage (not served by any registry): only the members
// the glue calls, the two answers to the biometric prompt's negative button.
package com.it_nomads.fluttersecurestorage;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class FlutterSecureStorage {
    /** Cancels the authentication. */
    public static void cancelAuthentication(CancellationSignal signal, DialogInterface dialog, int which) {
        signal.cancel();
    }

    /** Closes the prompt and cancels the authentication. */
    public static void dismissAndCancelAuthentication(CancellationSignal signal, DialogInterface dialog, int which) {
        dialog.dismiss();
        signal.cancel();
    }
}
