/*
 * Describes one HTTP request as public option fields, plus result fields that are filled while it
 * runs. execute, executeAndWait, waitToComplete, cancel and queue hand this object to
 * HttpDispatcher. Queue wraps a JobQueue that limits how many requests run at once and calls back
 * Galvolia_onJobExecute to start a job and Galvolia_onJobAbort to cancel one. reset clears the
 * result and run state but keeps the options, so the same object can be sent again. Listener gets
 * progress as a state and a percent.
 */
package com.galvolia.api;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Semaphore;

public class GalvoliaHttp {
    public String url = null;
    public String proxy = null;
    public byte[] post = null;
    public Bundle postBundle = null;
    public String contentType = null;
    public boolean put = false;
    public String cookie = null;
    public String caCertificateFile = null;

    public String downloadFile = null;
    public String uploadFile = null;
    public String uploadFileField = null;
    public String uploadFileOffsetField = null;
    public String uploadFileName = null;
    public String uploadFileType = null;
    public String uploadFileCheckUrl = null;
    public String extraHeaders = null;
    public String userAgent = null;
    public String referrer = null;
    public String origin = null;
    public String encoding = null;
    public String cacheControl = null;
    public String accept = null;

    public int bufferSize = 0;
    public long connectionTimeout = 0;
    public long headerTimeout = 0;
    public long bodyTimeout = 0;
    public long downloadOffset = 0;
    public long downloadEnd = 0;
    public long uploadOffset = 0;
    public long uploadEnd = 0;
    public long ims = 0;
    public int maxRedirects = 0;
    public int maxRetries = 0;

    public boolean headerOnly = false;
    public boolean resume = true;
    public boolean sendCacheHeader = false;
    public boolean concatData = true;
    public boolean onMainThread = true;
    public boolean notifyOnCompleteOnly = false;
    public boolean persistent = true;

    public boolean readCache = true;
    public boolean readCacheForced = false;
    public boolean updateCache = true;
    public boolean updateCacheForced = false;

    public long ts = 0;

    public Listener listener = null;

    /**
     * result 0 is the condition getData and getDataString check before returning the body.
     */
    public int result = 0;
    public int respCode = 0;
    public int errorCode = 0;
    public String error = null;
    public int state = 0;
    public int progress = 0;
    public long contentLength = 0;
    public long offset = 0;
    public long contentAge = 0;
    public long respFlag = 0;
    public String respEncoding = null;
    public String respDisposition = null;
    public String respETag = null;
    public boolean respCached = false;

    public byte[] data = null;

    public Object other = null;

    public static final int STATE_UPLOAD = 0;
    public static final int STATE_DOWNLOAD = 1;
    public static final int STATE_DONE = 2;

    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_EXECUTE = 2;

    /**
     * Run state: reset clears nativeHandle, running, waitLock and cancelled, but leaves synced,
     * queued, handler and queue as they are.
     */
    protected long nativeHandle = 0;
    protected boolean synced = false;
    protected boolean queued = false;
    protected boolean cancelled = false;
    protected boolean running = false;
    protected Semaphore waitLock = null;
    protected Handler handler = null;
    protected Queue queue = null;

    public interface Listener {
        boolean Galvolia_onHttpProgress(GalvoliaHttp http, int state, int percent);
    }

    /**
     * Runs GalvoliaHttp jobs through a JobQueue; by default 4 at once with maxPending 0.
     */
    public static class Queue implements JobQueue.JobListener<GalvoliaHttp>{
        private JobQueue<GalvoliaHttp> jobQueue;

        public Queue() {
            // Default queue: 4 concurrent jobs and maxPending 0, passed to JobQueue unchanged.
            initQueue(4, 0);
        }

        public Queue(int concurrency, int maxPending) {
            initQueue(concurrency, maxPending);
        }

        private void initQueue(int concurrency, int maxPending) {
            jobQueue = new JobQueue<GalvoliaHttp>(concurrency, maxPending, this);
        }

        public boolean queue(GalvoliaHttp http) {
            // Priority 0 is PRIORITY_NORMAL.
            return this.queue(http, 0);
        }

        public void cancelJob(GalvoliaHttp http) {
            // Reports the job to JobQueue as finished through onJobFinished, whereas cancel goes
            // through JobQueue.cancel.
            jobQueue.onJobFinished(http);
        }

        public void cancel(GalvoliaHttp job) {
            jobQueue.cancel(job);
        }

        public void cancelAll(boolean pendingOnly) {
            jobQueue.clearPending(pendingOnly);
        }

        public boolean queue(GalvoliaHttp http, int priority) {
            // The owning queue is recorded on the request before it is enqueued.
            http.queue = this;
            return jobQueue.enqueue(http, priority);
        }

        @Override
        public boolean Galvolia_onJobAbort(GalvoliaHttp job) {
            // Aborting cancels the request through HttpDispatcher and reports true whatever the
            // outcome.
            job.cancel();
            return true;
        }

        @Override
        public boolean Galvolia_onJobExecute(GalvoliaHttp job) {
            // Returns true once execute has been called, whatever execute itself returns.
            job.execute();
            return true;
        }

    }

    public static String urlEncode(String url) {
        return HttpDispatcher.urlEncode(url);
    }

    public GalvoliaHttp() {
    }

    public boolean execute() {
        // false is the non-blocking start; executeAndWait passes true to the same call.
        return HttpDispatcher.startRequest(this, false);
    }

    public boolean waitToComplete() {
        return HttpDispatcher.waitForCompletion(this);
    }

    public boolean executeAndWait() {
        return HttpDispatcher.startRequest(this, true);
    }

    public void cancel() {
        HttpDispatcher.cancelRequest(this);
    }

    /**
     * contentAge, respFlag, respDisposition, respETag, respCached, ts and other are not cleared
     * here.
     */
    public void reset() {
        nativeHandle = 0;
        result = 0;
        respCode = 0;
        errorCode = 0;
        error = null;
        state = 0;
        progress = 0;
        contentLength = 0;
        offset = 0;
        respEncoding = null;
        data = null;
        running = false;
        waitLock = null;
        cancelled = false;
    }

    public byte[] getData() {
        // A nonzero result hides data even if some bytes were received.
        if(0 != result) return null;
        return data;
    }

    public String getDataString() {
        if(0 != result) return null;
        if(null == data) return null;
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // On a decoding failure the exception's text is returned in place of the body.
            return e.toString();
        }
    }

    public static String urlEncode(Bundle b) {
        return HttpDispatcher.bundleToQuery(b);
    }

    public boolean queue(Queue q, int priority) {
        // Goes through HttpDispatcher.enqueueRequest rather than calling Queue.queue directly.
        return HttpDispatcher.enqueueRequest(this, q, priority);
    }
}
