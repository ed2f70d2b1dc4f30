/*
 * Runs jobs up to an active limit and parks the rest in a pending list, where zero means no limit
 * for either. A job starts when the listener's execute callback is invoked; the owner must call
 * onJobFinished when the job ends, which frees its slot and starts the oldest pending job. The
 * lists are guarded by the queue's monitor, but listener callbacks are made outside it, so a
 * listener may call back into the queue. The listener's return values are ignored.
 */
package com.galvolia.api;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class JobQueue<E> {
    public interface JobListener <E>  {
        public boolean Galvolia_onJobExecute(E job);

        public boolean Galvolia_onJobAbort(E job);
    }

    private int maxActive = 0;
    private int maxPending = 0;

    /**
     * Each queue's own listener, held weakly.
     */
    private WeakReference<JobListener> listenerRef;

    LinkedList<E> activeJobs;
    LinkedList<E> pendingJobs;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_HEAD   = 1;
    public static final int MODE_FORCE  = 2;

    private void configure(int maxActiveJobs, int maxPendingJobs, JobListener listener) {
        maxActive = maxActiveJobs;
        maxPending = maxPendingJobs;

        // A pending limit smaller than the active limit is raised to match, so 8 active with 4
        // pending becomes 8 and 8.
        if(maxActive > 0 && maxPending > 0 &&
                maxActiveJobs > maxPendingJobs ) {
            maxPending = maxActiveJobs;
        }

        listenerRef = new WeakReference<JobListener>(listener);

    }

    public JobQueue(int maxActiveJobs, int maxPendingJobs, JobListener listener) {
        activeJobs = new LinkedList<E>();
        pendingJobs = new LinkedList<E>();

        configure(maxActiveJobs, maxPendingJobs, listener);
    }

    public JobQueue(JobListener listener) {
        activeJobs = new LinkedList<E>();
        pendingJobs = new LinkedList<E>();

        // Eight active jobs and an unlimited pending list.
        configure(8, 0, listener);
    }

    private boolean tryRunJob(E job, int mode) {
        synchronized (this) {
            // MODE_FORCE runs the job even when all active slots are taken.
            if(0 != maxActive && activeJobs.size() >= maxActive && mode != MODE_FORCE) return false;

            activeJobs.add(job);
        }

        notifyJob(job, false);
        return true;
    }

    public void onJobFinished(E job) {
        E nextJob = null;
        synchronized (this) {
            activeJobs.remove(job);
            nextJob = pendingJobs.poll();
        }

        if(null == nextJob)
            return;

        // Another job may have taken the freed slot meanwhile; the polled job then waits at the
        // front of the pending list again.
        if(!tryRunJob(nextJob, MODE_NORMAL)) {
            synchronized (this) {
                pendingJobs.add(0, nextJob);
            }
        }
    }

    public boolean enqueue(E job, int mode) {
        if(tryRunJob(job, mode))
            return true;

        synchronized (this) {
            // A full pending list refuses the job with false; MODE_HEAD puts it ahead of the jobs
            // already waiting.
            if(0 < maxPending && pendingJobs.size() >= maxPending)
                return false;

            if(mode == MODE_HEAD)
                pendingJobs.add(0, job);
            else
                pendingJobs.add(job);
        }

        return true;
    }


    private void notifyJob(E job, boolean abort) {
        JobListener listener = listenerRef.get();
        if(null == listener) return;

        try {
            if(!abort) {
                listener.Galvolia_onJobExecute(job);
                return;
            }
            listener.Galvolia_onJobAbort(job);
        } catch (Exception e) {}
    }

    public boolean submit(E job) {
        return enqueue(job, MODE_NORMAL);
    }

    public boolean cancel(E job) {
        boolean wasActive;

        synchronized (this) {
            wasActive = activeJobs.remove(job);
        }

        // An active job gets an abort callback, a pending one is dropped silently, and false means
        // the job was in neither list.
        if(wasActive) {
            notifyJob(job, true);
            return true;
        }

        synchronized (this) {
            return pendingJobs.remove(job);
        }
    }

    public void clearPending(boolean abortActive) {
        LinkedList<E> jobs;
        synchronized (this) {
            pendingJobs.clear();
            jobs = new LinkedList<E>(activeJobs);
        }

        // Pending jobs are dropped without callbacks; active jobs get an abort callback from a
        // snapshot but stay in the active list until onJobFinished or cancel removes them.
        if(!abortActive) return;

        for (E job : jobs)
            notifyJob(job, true);
    }
}
