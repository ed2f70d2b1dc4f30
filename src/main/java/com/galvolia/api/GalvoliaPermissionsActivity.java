/*
 * Queues permission requests and runs them one at a time in a transparent activity.
 * acquirePermissions keeps only platform permission names that are not yet granted; if none are
 * missing, or prompting is off, it reports to the listener at once. Otherwise it appends a job to
 * a static queue and starts the activity only when that job is the first in it. On its first
 * resume the activity requests the head job's permissions, and each result reports to that job's
 * listener, removes it and moves to the next, finishing once the queue is empty.
 */
package com.galvolia.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class GalvoliaPermissionsActivity extends AppCompatActivity {
    protected static final int GALVOLIA_PERMISSION_LOCATION = 16;

    /**
     * Ensures processJob starts only on the first resume, not each time the activity regains focus
     * after a dialog.
     */
    private boolean mStarted = false;

    public static class PermissionJob {
        int requestCode = 0;
        ArrayList<String> permissions = null;
        GalvoliaPermissionsListener listener = null;
    }

    /**
     * Shared by all callers; the head entry is the request in flight.
     */
    private static ArrayList<PermissionJob> mJobs = new ArrayList<PermissionJob>();

    public static boolean acquirePermission(Context context,
                                            GalvoliaPermissionsListener listener,
                                            String permission, boolean userPrompt, int requestCode) {

        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(permission);
        return acquirePermissions(context, listener, permissions, userPrompt, requestCode);
    }

    public static boolean acquirePermissions(Context context,
                                             GalvoliaPermissionsListener listener,
                                             ArrayList<String> permissions, boolean userPrompt, int requestCode) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            // Names without these prefixes are neither requested nor treated as missing, but they
            // still count in permissions.size(): with a custom name and a missing camera
            // permission and no prompt, the count is 2 - 1 = 1.
            if (!p.startsWith("android.permission.") && !p.startsWith("com.android.")) {
                continue;
            }

            if (GalvoliaPermissionsActivity.isPermissionGranted(context, p))
                continue;

            missing.add(p);
        }

        if (missing.isEmpty()) {
            if (null != listener)
                listener.Galvolia_onPermissions(requestCode, true, permissions.size(), null);
            return true;
        }

        // Without a prompt the result is true even though permissions are missing; only the
        // listener learns of the denial.
        if (!userPrompt) {
            if (null != listener) {
                listener.Galvolia_onPermissions(requestCode, false, permissions.size() - missing.size(), missing);
            }

            return true;
        }

        PermissionJob job = new PermissionJob();
        job.permissions = missing;
        job.requestCode = requestCode;
        job.listener = listener;

        mJobs.add(job);
        // A longer queue means the activity is already running and will reach this job after the
        // earlier ones.
        if (mJobs.size() > 1) {
            return false;
        }

        Intent myIntent = new Intent(context, GalvoliaPermissionsActivity.class);
        // Needed because context may not be an activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
        return false;
    }

    public static boolean isPermissionGranted(Context context, String p) {
        return (ContextCompat.checkSelfPermission(context, p)
                == PackageManager.PERMISSION_GRANTED);
    }

    private synchronized void processJob() {
        // An empty queue closes the activity.
        if (mJobs.size() == 0) {
            finish();
            return;
        }

        PermissionJob job = mJobs.get(0);
        ActivityCompat.requestPermissions(this, job.permissions.toArray(new String[job.permissions.size()]), job.requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // transparent background, only the permission dialogs are shown
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (0 == mJobs.size()) {
            processJob();
            return;
        }

        PermissionJob job = mJobs.get(0);

        // A result for another request code leaves the head job in place, so it is requested
        // again.
        if (job.requestCode != requestCode) {
            processJob();
            return;
        }

        // An empty result, as when the request is interrupted, is reported as not all granted with
        // count 0 and no denied list, and the job is dropped.
        if (grantResults.length < 1) {
            if (null != job.listener) {
                job.listener.Galvolia_onPermissions(job.requestCode, false, 0, null);
            }
            mJobs.remove(0);
            processJob();
            return;
        }

        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                Galvolia.log("permission not granted: " + permissions[i]);
            }
        }

        // The count is the number granted; the denied list is null when everything was granted.
        if (null != job.listener)
            job.listener.Galvolia_onPermissions(job.requestCode, denied.isEmpty(), grantResults.length - denied.size(),
                    (denied.isEmpty() ? null : denied));

        mJobs.remove(0);
        processJob();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStarted)
            return;

        mStarted = true;

        processJob();
    }

    @Override
    public void onBackPressed() {
        // back is ignored while permissions are requested
        return;
    }
}
