/*
 * Hands GalvoliaHttp requests to the native HTTP layer and routes its callbacks back to them.
 * startRequest gives each request a handle from Galvolia.getRandom, registers it in activeRequests
 * and calls JNIAPI.http_request. The native side reports back through onHttpResponse and
 * onHttpData, which find the request by that handle, fill in its response fields and progress, and
 * tell the listener either directly or through a main-looper Handler. finishRequest is the common
 * end point: it releases the request's semaphore so callers blocked in waitForCompletion wake up,
 * unregisters the handle and takes the job off its queue.
 */
package com.galvolia.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class HttpDispatcher {

    private static final int STATE_IDLE         = 0;
    private static final int STATE_CONNECTED    = 1;
    private static final int STATE_HEADERS      = 2;
    private static final int STATE_DATA         = 3;
    private static final int STATE_DONE         = 4;

    private static final int FLAG_HEADER_ONLY           = 1;
    private static final int FLAG_RESUME                = 4;
    private static final int FLAG_SEND_CACHE_FLAG       = 8;
    private static final int FLAG_NO_CACHE_AGENT        = 0x10;
    private static final int FLAG_SEND_CACHE_HEADER     = 0x40;
    private static final int FLAG_PUT                   = 0x80;
    private static final int FLAG_NO_READ_CACHE         = 0x100;
    private static final int FLAG_FORCE_READ_CACHE      = 0x200;
    private static final int FLAG_NO_UPDATE_CACHE       = 0x400;
    private static final int FLAG_FORCE_UPDATE_CACHE    = 0x800;
    private static final int FLAG_ERROR_MASK            = 0x10;
    private static final int FLAG_NO_SYNC_REQUIRED      = 0x10000;


    /**
     * A concurrent map, so lookups from the callbacks and updates from the start and finish paths
     * need no extra locking.
     */
    private static Map<Long,GalvoliaHttp> activeRequests = new ConcurrentHashMap<>();
    private static int DEFAULT_CACHE_AGE = 24*60*60;

    private static int defaultMode = 0;

    public static void setDefaultMode(int mode) {
        defaultMode = mode;
    }

    public static class CacheEntryInfo {
        String name;
        String path;
        String value;
        long start;
        long end;
        long size;
    };

    public static boolean startRequest(GalvoliaHttp h, boolean needTrigger) {
        JNIAPI api = Galvolia.getNativeApi();
        // A caller may already wait on a queued request's lock, so reset must not lose it.
        Semaphore waitLock = h.waitLock;
        h.reset();

        // Listeners that want main-thread delivery get a Handler on the main looper, created only
        // if none exists; a false answer from the listener there marks the request cancelled.
        if(h.onMainThread && null == h.handler){
            h.handler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message inputMessage) {
                    GalvoliaHttp h;
                    try {
                        h = (GalvoliaHttp) inputMessage.obj;
                    }
                    catch (Exception e) {
                        return;
                    }

                    if(!h.listener.Galvolia_onHttpProgress(h, h.state, h.progress))
                        h.cancelled = true;

                    super.handleMessage(inputMessage);
                }
            };
        }

        h.nativeHandle = Galvolia.getRandom();
        // running makes this call block until the request ends, and concatData below then keeps
        // the whole body instead of only the latest chunk.
        h.running = needTrigger;
        // The waiter's lock exists before the native call, which may finish the request at once,
        // whether the caller waits now, already waits or waits later; only a lock still holding a
        // past run's release is replaced.
        h.waitLock = (null != waitLock && 0 == waitLock.availablePermits()) ? waitLock : new Semaphore(0);
        if(needTrigger || h.notifyOnCompleteOnly)
            h.concatData = true;

        activeRequests.put(h.nativeHandle, h);


        // Each request option maps to one native flag bit; a disabled cache read or update wins
        // over its forced variant, because the else branch applies only when the feature is on.
        long flags = 0;
        if(h.headerOnly) flags |= FLAG_HEADER_ONLY;
        if(h.resume) flags |= FLAG_RESUME;
        if(h.sendCacheHeader) flags |= FLAG_SEND_CACHE_HEADER;
        if(!h.persistent) flags |= FLAG_NO_CACHE_AGENT;


        if(h.synced) flags |= FLAG_NO_SYNC_REQUIRED;
        if(h.put) flags |= FLAG_PUT;

        if(!h.readCache) flags |= FLAG_NO_READ_CACHE;
        else if(h.readCacheForced) flags |= FLAG_FORCE_READ_CACHE;

        if(!h.updateCache) flags |= FLAG_NO_UPDATE_CACHE;
        else if(h.updateCacheForced) flags |= FLAG_FORCE_UPDATE_CACHE;

        // A Bundle body is form-encoded only when no raw body was given, so raw bytes take
        // precedence.
        if(null == h.post && null != h.postBundle)
            h.post = bundleToQuery(h.postBundle).getBytes();

        // The native call takes these strings by position, so their order must stay in step with
        // http_request.
        String params[] = new String[]{
                h.url,
                h.proxy,
                h.contentType,
                h.cookie,
                h.caCertificateFile,
                h.downloadFile,
                h.uploadFile,
                h.uploadFileField,
                h.uploadFileOffsetField,
                h.uploadFileName,
                h.uploadFileType,
                h.uploadFileCheckUrl,
                h.extraHeaders,
                h.userAgent,
                h.referrer,
                h.origin,
                h.encoding,
                h.cacheControl,
                h.accept
        };

        h.ts = Galvolia.getTimestamp();

        // A nonzero return means the request did not start; finishRequest still runs so that
        // waiters are released and the handle is unregistered.
        if(0 != api.http_request(h.nativeHandle, params, h.post,
                h.bufferSize, flags,  h.connectionTimeout, h.headerTimeout,
                h.bodyTimeout, h.downloadOffset, h.downloadEnd,
                h.uploadOffset, h.uploadEnd,
                h.ims, h.maxRedirects, h.maxRetries)) {
            finishRequest(h);
            return false;
        }

        // A triggered request blocks here and returns whether the result was 0; otherwise true
        // only means the request was started.
        if(h.running)
            return waitForCompletion(h);

        return true;
    }


    /**
     * With notifyOnCompleteOnly set, this is the only notification the listener gets. The release
     * comes after the callers have stored the final fields, so a woken waiter reads the final
     * result.
     */
    private static void finishRequest(GalvoliaHttp h) { // Also remove from activeRequests
        if(h.notifyOnCompleteOnly)
            notifyProgress(h);

        if(null != h.waitLock)
            h.waitLock.release();

        activeRequests.remove(h.nativeHandle);

        if(null != h.queue)
            h.queue.cancelJob(h);
    }


    /**
     * Returns -1 only when a listener called on this thread declines to go on; with a Handler,
     * delivery is asynchronous, so 0 is returned at once and the listener's answer sets cancelled
     * later.
     */
    public static int notifyProgress(GalvoliaHttp h) {
        if(null == h.listener) return 0;
        if(null == h.handler) {
            boolean proceed = h.listener.Galvolia_onHttpProgress(h, h.state, h.progress);
            if(!proceed)
                h.cancelled = true;
            if(!proceed) return -1;
            return 0;
        }

        Message message = h.handler.obtainMessage(0, h );

        try {
            h.handler.sendMessage(message);
        }
        catch (Exception e) {
            e.toString();
        }

        return 0;
    }


    /**
     * A lock created here holds no permit and waits for the next release from finishRequest;
     * success means result is exactly 0.
     */
    public static boolean waitForCompletion(GalvoliaHttp h) {
        Semaphore lock = h.waitLock;
        if(null == lock)
            lock = h.waitLock = new Semaphore(0);
        try {
            lock.acquireUninterruptibly();
        }
        catch (Exception e) {}

        return (0 == h.result)?true:false;
    }

    public static boolean enqueueAndWait(GalvoliaHttp h, GalvoliaHttp.Queue q, int mode) {
        if(!enqueueRequest(h, q, mode))
            return false;

        return waitForCompletion(h);
    }

    /**
     * With no queue the request starts at once without blocking; otherwise the queue decides when
     * it starts.
     */
    public static boolean enqueueRequest(GalvoliaHttp h, GalvoliaHttp.Queue q, int mode) {
        if(null == q) {
            return startRequest(h, false);
        }

        return q.queue(h, mode);
    }

    /**
     * Only marks the request and takes it off its queue; onHttpResponse, and onHttpData with a
     * non-negative percent, then return -1, and a second call does nothing.
     */
    public static void cancelRequest(GalvoliaHttp h) {
        if(!h.cancelled) {
            h.cancelled = true;
            if(null != h.queue)
                h.queue.cancel(h);
            return;
        }
    }

    // Maps the native callback code to the listener state
    private static void updateStateFromCode(GalvoliaHttp h, int result) {
        // Codes 0 and 1 mean upload, 2 and 3 download, 4 done; any other code leaves the state
        // unchanged.
        switch (result) {
            case 0:
            case 1:
                h.state = GalvoliaHttp.STATE_UPLOAD;
                break;
            case 2:
            case 3:
                h.state = GalvoliaHttp.STATE_DOWNLOAD;
                break;
            case 4:
                h.state = GalvoliaHttp.STATE_DONE;
                break;
        }
    }

    public static int onHttpResponse(long id, int result, int respCode,
                                     long flags, long offset,
                                     long contentLength, String error,
                                     String respEncoding, String respDisposition,
                                     String respETag, int contentAge) {

        GalvoliaHttp h = activeRequests.get(id);
        if(null == h) {
            return -1;
        }

        if(h.cancelled) {
            return -1;
        }

        h.result = result;
        h.respCode = respCode;
        h.offset = offset;
        h.contentLength = contentLength;
        h.error = error;
        h.respEncoding = respEncoding;
        h.respDisposition = respDisposition;
        h.respETag = respETag;
        h.contentAge = contentAge;
        h.respFlag = flags;
        // Bit 0x10 of the native flags marks the response as served from cache.
        if((h.respFlag&0x10)>0)
            h.respCached = true;

        // A nonzero result ends the request here; with notifyOnCompleteOnly the listener is told
        // once, inside finishRequest, instead of twice.
        if(result != 0) {
            h.progress = -1;
            if(!h.notifyOnCompleteOnly)
                notifyProgress(h);
            finishRequest(h);
        }

        return 0;
    }

    public static int onHttpData(long id, int result, int percent, byte[] data) {
        GalvoliaHttp h = activeRequests.get(id);

        if(null == h) {
            return -1;
        }

        // A cancelled request still accepts negative-percent callbacks, so its error ending is
        // recorded and waiters are released.
        if(h.cancelled && percent >= 0) {
            return -1;
        }

        updateStateFromCode(h, result);
        int ret = 0;

        // Code 4 or a negative percent ends the request with result -1; the percent is kept as
        // errorCode and any data is read as UTF-8 error text.
        if(4 == result || percent < 0) {
            h.result = -1;
            h.errorCode = percent;
            h.progress = -1;

            if(null != data) {
                try {
                    h.error = new String(data, "UTF-8");
                } catch (Exception e) {
                }
            }

            if(!h.notifyOnCompleteOnly)
                notifyProgress(h);

            finishRequest(h);
            return 0;
        }

        h.progress = percent;

        // Chunks are kept only while downloading; with concatData they are appended, so 3000 held
        // bytes plus a 1000-byte chunk give a 4000-byte array, and otherwise each chunk replaces
        // the last.
        if(null != data && GalvoliaHttp.STATE_DOWNLOAD == h.state) {
            if(null != h.data && h.concatData) {
                byte[] bigger = new byte [h.data.length + data.length];
                System.arraycopy(h.data,0,bigger,0,h.data.length);
                System.arraycopy(data,0,bigger,h.data.length,data.length);
                h.data = bigger;
            }
            else {
                h.data = data;
            }
        }

        if(!h.notifyOnCompleteOnly)
            ret = notifyProgress(h);

        // A download reaching 100 percent ends the request, and the listener's answer from
        // notifyProgress is passed back to the native side.
        if((100 == percent && GalvoliaHttp.STATE_DOWNLOAD == h.state) || h.result != 0 || percent < 0)
            finishRequest(h);

        return ret;
    }


    /**
     * Returns null instead of throwing when encoding fails.
     */
    public static String urlEncode(String string) {
        String out = null;
        try {
            out = URLEncoder.encode(string, "UTF-8");
        } catch (Exception e1) {
            return null;
        }

        return out;
    }


    /**
     * Builds a form body: each String[] value becomes repeated key[]=v pairs, any other value
     * becomes key=toString(), joined with &. For a="1" and t=["x","y"] this gives a=1&t[]=x&t[]=y,
     * in whatever key order the Bundle yields. A null Bundle gives an empty string.
     */
    public static String bundleToQuery(Bundle b) {
        if(null == b) return "";

        String url = "";
        Set<String> keys = b.keySet();

        for (String key : keys) {

            // A key whose value fails to read or encode, such as a null value, is skipped.
            try {
                Object value = b.get(key);
                String separator = (url.length() != 0) ? "&" : "";
                if (value instanceof String[]) {
                    String values[] = (String[]) value;
                    for (int i = 0; i < values.length; i++) {
                        url += ((i > 0) ? "&" : separator) + key+"[]="+URLEncoder.encode(
                                values[i].toString(), "UTF-8");
                    }

                } else {
                    url += separator + key+"="+ URLEncoder.encode(
                            value.toString(), "UTF-8");
                }
            } catch (Exception e) {}
        }

        return url;
    }
}
