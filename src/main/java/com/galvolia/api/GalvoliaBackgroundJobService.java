/*
 * Runs a repeating background cycle on Android's JobScheduler. schedule builds a one-off job that
 * waits at least the given minutes, needs any network and, from API 26, a battery that isn't low;
 * it then submits the job on a new thread through schedule_sync, which records the outcome in the
 * static flag that cancel checks. When the job starts, the result of Galvolia.runBackgroundJob
 * sets how long it runs: a posted cleanup ends it after 540 s or 100 ms, and each done() call
 * while online pushes that cleanup 10 s out. cleanup finishes the job and, unless the app is
 * visible in the foreground, schedules the next run 15 minutes away.
 */
package com.galvolia.api;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class GalvoliaBackgroundJobService extends JobService {

    /**
     * One fixed id serves both schedule and cancel, and JobScheduler replaces a pending job that
     * has the same id, so at most one of these jobs is queued at a time.
     */
    private static int mJobId = 111;
    private static JobParameters mParams = null;
    private static boolean mScheduled = false;
    private static Context mContext = null;
    private static boolean mJobInProgress = false;

    /**
     * mScheduled is set only on the submitting thread, so a cancel made right after schedule can
     * still see false and return without cancelling.
     */
    public static boolean cancel(Context context) {
        if(!mScheduled) return false;
        mScheduled = false;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(mJobId);
        return true;
    }

    /**
     * Returns true as soon as the submitting thread starts; whether the scheduler accepted the job
     * is known only later, through mScheduled.
     */
    public static boolean schedule(Context context, final int minutes) {
        int apiVersion = Build.VERSION.SDK_INT;
        if (context == null) return false;

        mContext = context;
        ComponentName serviceName = new ComponentName(context, GalvoliaBackgroundJobService.class);
        final JobInfo.Builder builder = new JobInfo.Builder(mJobId, serviceName);
        // Converts minutes to milliseconds, for example 15 × 60 × 1000 = 900000 ms.
        builder.setMinimumLatency(minutes*60*1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if(apiVersion>=26)
            builder.setRequiresBatteryNotLow(true);

        final JobInfo jobInfo = builder.build();

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                schedule_sync(context, jobInfo);
            }
        }).start();

        return true;

    }

    public static boolean schedule_sync(Context context, JobInfo jobInfo) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
            mScheduled = true;
        } else {
            mScheduled = false;
        }

        return mScheduled;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        mJobInProgress = true;

        int r = Galvolia.runBackgroundJob(this);
        if(r == 0) {
            mParams = params;
            mJobInProgress = true;
            Galvolia.getHandler().postDelayed(mRunnable, 540000);
        } else {
            mJobInProgress = false;
            // A negative result returns false, which tells the system no work is running, and no
            // cleanup is posted.
            if(r < 0) return false;
            mParams = params;
            mJobInProgress = true;
            Galvolia.getHandler().postDelayed(mRunnable, 100);
        }

        return true;
    }

    public synchronized void cleanup() {
        // With this guard a second call does nothing, so the timer and done() can both reach
        // cleanup without the job being finished twice.
        if(!mJobInProgress || null == mParams) return;

        mJobInProgress = false;
        Galvolia.getHandler().removeCallbacks(mRunnable);
        if(!Galvolia.isForegroundVisible()) {
            schedule(getApplicationContext(), 15);
        }
        jobFinished(mParams, false);
        mParams = null;
    }

    public synchronized void done() {
        Galvolia.getHandler().removeCallbacks(mRunnable);
        if(!Galvolia.isOnline()) {
            cleanup();
            return;
        }
        Galvolia.getHandler().postDelayed(mRunnable, 10000);
    }

    /**
     * The system stopped the job early: its posted cleanup is dropped and true asks the system to
     * run the job again, so the background cycle goes on.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Galvolia.releaseResources();
        // Once this flag is cleared, any later cleanup returns early, so jobFinished is not called
        // for a job the system has already stopped.
        mJobInProgress = false;
        Galvolia.getHandler().removeCallbacks(mRunnable);
        return true;
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            cleanup();
        }
    };
}
