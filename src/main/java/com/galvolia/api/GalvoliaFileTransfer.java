/*
 * Tracks one file transfer run by the native layer, keyed by the pair (mid, source). The profile
 * constructor packs a uid or group id together with an image index and uses source 1 or 2. The
 * file constructor uses a counter id with the file's source, or 99. The message constructor uses
 * the message id with source 0 and skips native init. Native progress arrives through
 * updateProgress, which sets progress and result, stores an uploaded url, and notifies Galvolia
 * and the listener.
 */
package com.galvolia.api;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class GalvoliaFileTransfer {

    protected final static int STATE_NONE = 0;
    protected final static int STATE_QUEUED = 1;
    protected final static int STATE_RUNNING = 2;
    protected final static int STATE_COMPLETE = 3;
    protected final static int STATE_FAILED = 4;
    /**
     * Starts at 0x1001 and only grows through allocateId.
     */
    private static long nextId = 0x1001;
    public int priority = 0;
    public int progress = 0;
    private boolean pending = false;
    public long mid = 0;
    public long ts = 0;
    public int origin = 0;

    public int source = 0;
    public int imageIndex = 0;
    public boolean secure = true;
    public boolean externalLink = false;
    protected GalvoliaFile file = null;

    protected int status = STATE_NONE;
    public boolean upload;
    public boolean result = false;
    public boolean inProgress = true;
    public boolean notifyProgress = true;
    GalvoliaMessage message = null;

    /**
     * Synchronized on the class, which holds the shared counter, so two transfers allocating at
     * once get different ids.
     */
    private static synchronized long allocateId() {
        long id = nextId;
        nextId++;
        return id;
    }

    /**
     * Weak references, so a transfer does not keep its listener or context object alive.
     */
    private WeakReference<Galvolia.FileTransferListener> listenerRef = null;
    private WeakReference<Object> contextRef = null;


    private Galvolia.FileTransferListener getListener() {
        if (listenerRef == null) return null;
        return listenerRef.get();
    }

    public boolean isComplete() {
        if (status == STATE_COMPLETE) return true;

        return false;
    }
    public void cancel(boolean clear) {
        Galvolia.getNativeApi().file_transfer_stop(mid, source);
    }

    public boolean isActive() {
        if (STATE_QUEUED == status || STATE_RUNNING == status)
            return true;

        return false;
    }

    public Object getFileTransferContext() {
        if (contextRef == null) return null;

        return contextRef.get();
    }

    public String getPath() {
        return file.path;
    }

    public String getUrl() {
        return file.url;
    }

    public Object getUserObject() {
        return file.obj;
    }

    public void setFileTransferContext(Object c) {
        contextRef = new WeakReference<Object>(c);
    }

    public void setProgress(int progress) {
        inProgress = true;
        Galvolia.getNativeApi().file_transfer_progress(this.mid, this.source, progress, null);
    }

    public void setResult(boolean result) {
        setResult(result, null);
    }

    /**
     * true is sent as 100 percent and false as -1, the same values updateProgress treats as
     * success and failure.
     */
    public void setResult(boolean result, String json) {
        inProgress = true;
        int percent = -1;

        if (result) percent = 100;

        Galvolia.getNativeApi().file_transfer_progress(this.mid, this.source, percent, json);
    }


    public void start(String url, Bundle bundle) {
        // Only a queued or running transfer is started; the bundle, when given, is turned into a
        // query string.
        if (!isActive()) return;
        String query = null;
        if(null != bundle) query = HttpDispatcher.bundleToQuery(bundle);
        Galvolia.getNativeApi().file_transfer_start(mid, source, url, query);
    }

    public void updateProgress(int status, String json) {
        // status is a percent: 0 to 99 keeps the transfer in progress, 100 sets result true and a
        // negative value sets it false, while other values leave result unchanged. For example,
        // 100 gives inProgress false and result true.
        inProgress = (status >= 0 && status < 100);

        progress = status;
        if (status < 0 || status == 100) {
            result = (status == 100) ? true : false;
        }

        // For an upload, non-empty json is taken as the uploaded file's url and ends the transfer
        // as successful.
        if (upload && !TextUtils.isEmpty(json)) {
            inProgress = false;
            result = true;
            file.url = json;
        }

        if (result && !upload) {
            Galvolia.onFileDownloaded(getPath());
        }

        // Message transfers (source 0) stop here, so their listener is never called.
        if(0 == source)
            return;

        Galvolia.FileTransferListener listener = getListener();

        if (null != listener)
            listener.Galvolia_onFileTransferProgress(this);
    }

    private void setListener(Galvolia.FileTransferListener listener) {
        if(null == listener) listenerRef = null;

        listenerRef = new WeakReference<Galvolia.FileTransferListener>(listener);
    }

    public GalvoliaFileTransfer(GalvoliaFile fileinfo, GalvoliaProfile profile, int sourceIndex, int priority, Galvolia.FileTransferListener listener) {
        file = fileinfo;
        // The id is later shifted left 16 bits to hold the image index in its low bits: uid 5 with
        // index 2 gives (5 << 16) | 2 = 327682.
        mid = profile.getUid();
        imageIndex = sourceIndex;
        source = 1;
        this.priority = priority;

        if (profile.isGroup()) {
            mid = profile.getGroupId();
            source = 2;
        }

        // the image index is packed into the low 16 bits of the id
        mid = (mid << 16) | sourceIndex;
        status = Galvolia.getNativeApi().file_transfer_init(mid, source, 16384L, file.path, file.url);
        // The transfer counts as an upload only when native init reports the queued state.
        upload = (status == STATE_QUEUED);
        setListener(listener);
    }

    public GalvoliaFileTransfer(GalvoliaFile fileinfo, int priority, Galvolia.FileTransferListener listener) {
        mid = allocateId();
        file = fileinfo;

        source = file.source;
        // A source of 0 is replaced by 99, keeping these transfers apart from message transfers,
        // which use source 0.
        if(0 == source) source = 99;

        this.priority = priority;
        status = Galvolia.getNativeApi().file_transfer_init(mid, source, fileinfo.localflags, fileinfo.path, fileinfo.url);
        upload = (status == STATE_QUEUED);
        setListener(listener);
    }

    public GalvoliaFileTransfer(GalvoliaMessage msg, int priority, Galvolia.FileTransferListener listener) {
        mid = msg.mid;
        ts = msg.ts;
        origin = msg.origin;
        source = 0;
        secure = msg.signedFiles;
        file = msg.fileInfo;

        this.priority = priority;
        message = msg;
        // No native init here: the state is read from the message's file info.
        status = msg.fileInfo.transferMode;
        upload = (status == STATE_QUEUED);
        setListener(listener);
    }

}
