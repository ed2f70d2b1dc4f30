/*
 * Static helpers that check Android runtime permissions and ask for the missing ones. Each returns
 * true only when everything is already granted; false means a request may be pending, and its
 * outcome arrives in the activity's permission result callback under the given request code.
 */
package com.galvolia.api;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class GalvoliaPermissionUtils {
    /**
     * When the permission is missing, context must be an AppCompatActivity because of the cast; if
     * a rationale should be shown no request is made, yet the result is still false.
     */
    public static boolean acquireUserPermission(Context context, String permission, int reqCode) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            AppCompatActivity act = (AppCompatActivity) context;
            if(!ActivityCompat.shouldShowRequestPermissionRationale(act, permission))
                ActivityCompat.requestPermissions(act, new String[]{permission}, reqCode);

            return false;
        }

        return true;

    }

    /**
     * All missing permissions go out in one request; the cast to AppCompatActivity happens only if
     * something is missing.
     */
    public static boolean acquireUserPermissions(Context context, List<String> permissions, int reqCode) {
        ArrayList<String> requestPermission = new ArrayList<>();
        for(String permission: permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                requestPermission.add(permission);
        }
        if(requestPermission.isEmpty())
            return true;

        ActivityCompat.requestPermissions(((AppCompatActivity) context), requestPermission.toArray(new String[requestPermission.size()]), reqCode);
        return false;
    }

    public static boolean checkPermissionGranted(Context context, String permission) {
        // Uses the framework Context check rather than the compat helper used above.
        return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }
}
