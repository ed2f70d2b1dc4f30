/*
 * Keeps per-index profile images: each index maps to a stored string (a URL or path) and to a
 * GalvoliaProfileImage state object held by the profile. Bitmaps are looked up in a weak
 * reference, then the shared bitmap cache, then native storage, and a miss with a stored path
 * starts a background download. saveBitmap and setUrl mark images changedLocally, and preloadAll
 * and startTransfer turn those into uploads. The progress callback settles the shared
 * activeTransfers and activeUploads counters, retries failures, writes uploaded URLs back and
 * informs profile listeners. The constructor calls resetCounters so the generation stamp, against
 * which getImage checks each image's state, is loaded before use.
 */
package com.galvolia.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ProfileImageCache implements Galvolia.FileTransferListener {
    /**
     * Both limits start at 3; maxUploads drops to 1 after any failed upload, and maxTransfers caps
     * concurrent transfers in loadMissing.
     */
    private int initialLimit = 3;
    private int maxTransfers = initialLimit;
    private int maxUploads = initialLimit;
    /**
     * Stays -1 until resetCounters copies the manager's generation; an image stamped with another
     * value counts as stale in getImage.
     */
    private long generation = -1;
    /**
     * Raised in startTransfer before the transfer starts and lowered by the final progress
     * callback or by a failed start.
     */
    private int activeTransfers = 0;
    private int activeUploads = 0;
    /**
     * Highest index seen through getImage or addKey; every scan runs from 0 to maxIndex inclusive.
     */
    protected int maxIndex = 0;
    /**
     * Set when a notification was held back while downloads ran; the next failure callback flushes
     * it.
     */
    private boolean listenersPending = false;
    private Profile profile = null;
    /**
     * Set when loadMissing stopped at maxTransfers, so each settled download or failure runs
     * loadMissing again to fill the freed slot.
     */
    private boolean limitReached = false;
    /**
     * Once set by any image, retries and the transferCompleted report stop for all images until
     * resetCounters or clearRetryState.
     */
    private boolean retryExhausted = false;
    private int completedCount = 0;

    public ProfileImageCache(Profile profile) {
        this.profile = profile;
        resetCounters();
    }

    /**
     * Works through each source in turn, refreshing the weak reference from whichever source hits,
     * and a native hit is also put in the shared cache. On a full miss with a stored path it
     * requests a download and returns null; the bitmap arrives later through the progress
     * callback.
     */
    public Bitmap loadBitmap(int index, boolean thumbnail) {
        if (index < 0)
            return null;

        Bitmap bitmap;
        String remotePath = getRawString(index);
        boolean remote = !TextUtils.isEmpty(remotePath);
        // ensure is false when no string is stored, so such an index only finds an existing state
        // object and never creates one.
        GalvoliaProfileImage image = getImage(index, remote);
        if (image == null) return null;
        // With no stored path, only images with changedLocally set are served.
        if (!remote && !image.changedLocally)
            return null;

        // Refreshed on every call so the callback and failure report use the current stored
        // string.
        image.remotePath = remotePath;
        Reference ref = thumbnail ? image.thumbnailRef : image.imageRef;
        if (null != ref) {
            bitmap = (Bitmap) ref.get();
            if (null != bitmap) return bitmap;
        }

        bitmap = loadCachedBitmap(index, thumbnail);
        if (null != bitmap) {
            if (thumbnail) image.thumbnailRef = new WeakReference<>(bitmap);
            else image.imageRef = new WeakReference<>(bitmap);

            return bitmap;
        }

        bitmap = Galvolia.getNativeApi().profile_image_get(remotePath, thumbnail ? 1 : 0);
        if (null != bitmap) {
            if (thumbnail) image.thumbnailRef = new WeakReference<>(bitmap);
            else image.imageRef = new WeakReference<>(bitmap);

            putBitmap(index, thumbnail, bitmap);
            return bitmap;
        }

        // With no stored string there is nothing to download.
        if (!remote) return null;
        // not available locally, fetch it in the background
        image.downloadRequested = true;
        startTransfer(image, false);
        return null;
    }

    /**
     * Returns the native file path if one exists; otherwise it starts loading the full image, even
     * for a thumbnail request, and returns the empty result.
     */
    private String loadPath(int index, boolean thumbnail) {
        if (index < 0)
            return null;

        String remotePath = getRawString(index);
        boolean remote = !TextUtils.isEmpty(remotePath);
        GalvoliaProfileImage image = getImage(index, remote);
        if (image == null) return null;
        if (!remote && !image.changedLocally)
            return null;

        image.downloadRequested = true;
        String path = Galvolia.getNativeApi().profile_image_path_existing(remotePath, thumbnail ? 1 : 0);
        if (TextUtils.isEmpty(path)) loadBitmap(index, false);

        return path;
    }

    /**
     * The last flag is 1 when the profile cannot publish, 0 otherwise.
     */
    private String buildUrl(int index) {
        return Galvolia.getNativeApi().profile_image_url(profile.getAddress(), profile.getGroupId(),
                profile.isSelfProfile() ? 1 : 0, index, profile.canPublish() ? 0 : 1);
    }

    @Override
    public boolean Galvolia_onFileTransferProgress(GalvoliaFileTransfer fileTransfer) {
        // The user object is always the GalvoliaProfileImage set in startTransfer; transferRunning false
        // means the transfer was already settled, so late or repeated callbacks are ignored.
        final GalvoliaProfileImage transferImage = (GalvoliaProfileImage) fileTransfer.getUserObject();
        if (!transferImage.transferRunning) return true;
        // Intermediate updates are ignored; only the final callback settles counters and state.
        if (fileTransfer.inProgress) return true;

        boolean upload;
        synchronized (this) {
            activeTransfers--;
            // Same test as in startTransfer, so each counter returns to its value before the
            // transfer started.
            upload = transferImage.uploading;
            if (upload || (transferImage.changedLocally && transferImage.index == 0))
                activeUploads--;
        }

        if (!fileTransfer.result) {
            // Only download failures are reported to the native layer.
            if (!upload) Galvolia.getNativeApi().profile_image_failed(transferImage.remotePath);
            // failures counts the failures in a row; it is the retry count and also the delay in
            // seconds, for example a second failure retries after 2000 ms.
            transferImage.failures++;
            transferImage.transferRunning = false;
            transferImage.lastTransferFailed = true;
            notifyListeners(true);
            if (limitReached) loadMissing();
            // From now on preloadAll starts one upload at a time.
            if (transferImage.uploading) maxUploads = 1;

            if (transferImage.changedLocally) {
                // retry with an increasing delay, give up after three attempts
                if (transferImage.failures <= 3 && !retryExhausted) {
                    final GalvoliaProfileImage retryImage = transferImage;
                    Galvolia.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startTransfer(retryImage, false);
                        }
                    }, transferImage.failures * 1000);
                } else {
                    retryExhausted = true;
                    profile.transferFailed(transferImage.index, activeUploads);
                }
            }

            return true;
        }

        // transferDone makes startTransfer return false for this image until its state is reset.
        transferImage.lastTransferFailed = false;
        transferImage.transferDone = true;
        transferImage.transferRunning = false;
        transferImage.failures = 0;
        completedCount++;

        if (fileTransfer.upload) {
            // The native entry and the stored string are moved from the local path to the server
            // URL, so later lookups and cache keys use the URL.
            Galvolia.getNativeApi().profile_image_change_url(transferImage.remotePath, fileTransfer.getUrl());
            profile.setStringInternal(keyFor(transferImage.index), fileTransfer.getUrl());
            transferImage.localPath = null;
        } else {
            // The thumbnail is built from the downloaded file, then cached and weakly held.
            Bitmap bitmap = Galvolia.getNativeApi().profile_image_create_thumbnail_url(transferImage.remotePath);
            putBitmap(transferImage.index, true, bitmap);
            transferImage.thumbnailRef = new WeakReference<>(bitmap);
            // Images waiting to be published do not inform listeners from a download.
            if (!transferImage.changedLocally || !profile.canPublish()) notifyListeners(false);
            if (limitReached) loadMissing();
        }

        // After a local change completes, further uploads are started; only when none is active is
        // the profile told everything finished.
        if (transferImage.changedLocally && !retryExhausted && !preloadAll())
            profile.transferCompleted();
        return true;
    }

    public void reset() {
        resetCounters();
    }

    public String keyFor(int index) {
        return Galvolia.getProfileManager().getImageKey(index);
    }

    /**
     * Images stamped before this call become stale in getImage; both counters and the retry stop
     * are cleared.
     */
    public void resetCounters() {
        generation = Galvolia.getProfileManager().getState().getGeneration();
        activeUploads = 0;
        activeTransfers = 0;
        retryExhausted = false;
    }

    /**
     * Unlike resetCounters, the generation and activeTransfers are kept.
     */
    public void clearRetryState() {
        activeUploads = 0;
        retryExhausted = false;
    }

    public Bitmap getThumbnail(int index) {
        return loadBitmap(index, true);
    }

    public String getThumbnailPath(int index) {
        return loadPath(index, true);
    }

    /**
     * Cache entries are keyed by the stored string, not by the index.
     */
    public Bitmap loadCachedBitmap(int index, boolean thumbnail) {
        if (index < 0) return null;
        return Galvolia.getProfileManager().getBitmapCache().getBitmap(getRawString(index), thumbnail);
    }

    /**
     * A stale image whose remotePath is empty or differs from the stored string is reset when
     * ensure is true and hidden (null) otherwise; one whose path is unchanged keeps its state and
     * is only re-stamped. For example, after the generation moves from 4 to 5, an image with path
     * a and stored string a survives, but stored string b resets it. A missing image is created
     * only when ensure is true.
     */
    public GalvoliaProfileImage getImage(int index, boolean ensure) {
        if (index < 0) return null;

        GalvoliaProfileImage image = (GalvoliaProfileImage) profile.getImageObject(index);
        if (null != image) {
            if (image.generation != generation) {
                if (TextUtils.isEmpty(image.remotePath)
                        || !TextUtils.equals(image.remotePath, getRawString(index))) {
                    if (!ensure) return null;
                    image.reset(generation);
                }
                image.generation = generation;
                if (index > maxIndex) maxIndex = index;
            }
            return image;
        }

        if (!ensure) return null;
        synchronized (this) {
            // Read again under the lock so two callers cannot install two objects for one index;
            // an object found here is still reset.
            image = (GalvoliaProfileImage) profile.getImageObject(index);
            if (null == image) {
                image = new GalvoliaProfileImage((GalvoliaProfile) profile, index);
            }
            image.reset(generation);
            if (index > maxIndex) maxIndex = index;
            profile.setImageObject(index, image);
        }
        return image;
    }

    public void preloadFirst() {
        findNextIndex(0);
    }

    /**
     * Walks indexes upward and stops once activeUploads reaches maxUploads; now=true limits
     * startTransfer to uploads and to index 0 changed locally. For example, with maxUploads 3 the
     * loop ends after the third counted upload. Returns whether any upload is counted active.
     */
    public boolean preloadAll() {
        for (int i = 0; i <= maxIndex && activeUploads < maxUploads; i++) {
            GalvoliaProfileImage image = getImage(i, false);
            if (null != image)
                startTransfer(image, true);
        }
        return activeUploads > 0;
    }

    /**
     * Clamps to maxIndex, walks down to the first index with a stored string, starts loading its
     * full bitmap and returns that index, or -1 when none is found.
     */
    private int findPrevIndex(int index) {
        if (index > maxIndex) index = maxIndex;
        while (index >= 0) {
            if (!TextUtils.isEmpty(getRawString(index))) {
                loadBitmap(index, false);
                break;
            }
            index--;
        }
        return index;
    }

    public void putBitmap(int index, boolean thumbnail, Bitmap bitmap) {
        if (index < 0) return;
        Galvolia.getProfileManager().getBitmapCache().putBitmap(getRawString(index), thumbnail, bitmap);
    }

    /**
     * Refused while the profile is saving. The generated URL is stored first, because putBitmap
     * and the native save are keyed by it. With a bitmap, the native save returns a thumbnail and
     * a local path, and the image is marked for upload. With null, both cache entries and the
     * stored string are cleared.
     */
    public boolean saveBitmap(int index, Bitmap bitmap) {
        if (index < 0 || profile.isSaveInProgress()) return false;

        GalvoliaProfileImage image = getImage(index, true);
        image.reset(generation);
        String url = buildUrl(index);
        profile.setStringInternal(keyFor(index), url);

        if (null != bitmap) {
            JNIAPI.JniFile jniFile = Galvolia.getNativeApi().profile_image_save(url, bitmap);
            image.thumbnailRef = new WeakReference<>(jniFile.bitmap);
            image.localPath = jniFile.path;
            putBitmap(image.index, true, jniFile.bitmap);
            image.changedLocally = true;
        } else {
            putBitmap(index, true, null);
            image.changedLocally = false;
        }

        // The full bitmap is read back from native storage under the new URL and cached.
        bitmap = (null != bitmap) ? Galvolia.getNativeApi().profile_image_get(url, 0) : null;
        putBitmap(index, false, bitmap);
        if (null == bitmap) profile.setStringInternal(keyFor(index), null);
        return true;
    }

    /**
     * Starts downloads for images not done, not uploading, not changed locally, not running and
     * not already in memory or the cache. It stops and sets limitReached once activeTransfers
     * reaches maxTransfers. Returns whether any transfer is active.
     */
    public boolean loadMissing() {
        limitReached = false;
        for (int i = 0; i <= maxIndex; i++) {
            if (activeTransfers >= maxTransfers) {
                limitReached = true;
                break;
            }

            String path = getRawString(i);
            GalvoliaProfileImage image = getImage(i, !TextUtils.isEmpty(path));
            if (null == image) continue;
            if (image.transferDone || image.uploading || image.changedLocally
                    || image.transferRunning) {
                continue;
            }

            Reference imageRef = image.imageRef;
            if (null != imageRef && null != imageRef.get()) continue;
            if (null != loadCachedBitmap(i, false)) continue;
            image.downloadRequested = true;
            startTransfer(image, false);
        }
        return activeTransfers > 0;
    }

    /**
     * Returns the first index from index up to maxIndex with a stored string, after starting its
     * load, or -1.
     */
    private int findNextIndex(int index) {
        if (index > maxIndex) return -1;
        while (index <= maxIndex) {
            if (!TextUtils.isEmpty(getRawString(index))) {
                loadBitmap(index, false);
                return index;
            }
            index++;
        }
        return -1;
    }

    public String getImagePath(int index) {
        return loadPath(index, false);
    }

    /**
     * Idle means no upload is counted and no unfinished image is waiting after a failed upload.
     */
    public boolean isIdle() {
        return activeUploads == 0 && !hasPendingWork();
    }

    public String getImageOrThumbnailPath(int index) {
        if (index < 0)
            return null;

        // A miss here also starts loading the full image before the thumbnail path is tried.
        String path = getImagePath(index);
        if (TextUtils.isEmpty(path)) path = getThumbnailPath(index);
        return TextUtils.isEmpty(path) ? null : path;
    }

    public String getRawString(int index) {
        return (index < 0) ? null
                : profile.getString(keyFor(index), null);
    }

    public boolean setUrl(int index, String url) {
        if (index < 0 || profile.isSaveInProgress()) return false;

        if (!TextUtils.isEmpty(url)
                && !url.toLowerCase().startsWith("http://")
                && !url.toLowerCase().startsWith("https://")) {
            return false;
        }
        if (!GalvoliaUtils.stringChanged(url, getRawString(index), false)) return true;

        GalvoliaProfileImage image = getImage(index, true);
        image.reset(generation);
        profile.setStringInternal(keyFor(index), url);
        // Only a non-empty URL marks the image as changed locally.
        image.changedLocally = !TextUtils.isEmpty(url);
        return true;
    }

    public GalvoliaProfileImage getPrevious(GalvoliaProfileImage image) {
        if (null == image) return null;
        // Searching starts just below the given image; findPrevIndex also starts loading the one
        // it finds.
        int index = findPrevIndex(image.index - 1);
        if (index < 0) return null;
        return getImage(index, false);
    }

    /**
     * True when an unfinished image failed its last transfer as an upload, or as the counted
     * index-0 local change.
     */
    private boolean hasPendingWork() {
        for (int i = 0; i <= maxIndex; i++) {
            GalvoliaProfileImage image = getImage(i, false);
            if (null == image || image.transferDone) continue;
            if (image.uploading && image.lastTransferFailed) return true;
            if (image.changedLocally && image.index == 0 && image.lastTransferFailed) return true;
        }
        return false;
    }

    /**
     * Probes indexes 0 to 9999 in the shared cache and logs the elapsed time with the missing and
     * cached counts.
     */
    private void logCacheStats() {
        long now = Galvolia.getTimestamp();
        int missing = 0;
        int cached = 0;
        for (int i = 0; i < 10000; i++) {
            Bitmap bitmap = loadCachedBitmap(i, false);
            if (null == bitmap) {
                missing++;
            } else {
                cached++;
            }
        }
        Galvolia.log("cache elapsed " + (Galvolia.getTimestamp() - now)
                + " count " + missing + " count2 " + cached);
    }

    public Bitmap nextBitmap(int index) {
        Bitmap bitmap = loadBitmap(index, false);
        // After a hit, the next index with a stored string is loaded ahead.
        if (null != bitmap) findNextIndex(index + 1);
        return bitmap;
    }

    public GalvoliaProfileImage getNext(GalvoliaProfileImage image) {
        // A null image starts the search at index 0.
        int index = findNextIndex((null != image) ? image.index + 1 : 0);
        if (index < 0) return null;

        return getImage(index, false);
    }

    /**
     * Keys of the form prefix plus digits raise maxIndex, for example m_im_7 gives 7; a
     * non-numeric suffix throws and is ignored.
     */
    public void addKey(String key) {
        final String prefix = "m_im_";
        if (key.startsWith(prefix) && key.length() >= prefix.length() + 1) {
            try {
                int index = Integer.parseInt(key.substring(prefix.length()));
                if (index > maxIndex) maxIndex = index;
            } catch (Exception e) {
            }
        }
    }

    private void notifyListeners(boolean check) {
        // check=true only flushes a held-back notification and never starts one.
        if (check) {
            if (listenersPending) {
                profile.informListeners();
                listenersPending = false;
            }
            return;
        }

        // defer notification while other downloads are still running
        for (int i = 0; i <= maxIndex; i++) {
            GalvoliaProfileImage image = getImage(i, false);
            // If any image still has transferRunning set, the notification is held back by setting
            // listenersPending.
            if (null != image && image.transferRunning && !image.uploading) {
                listenersPending = true;
                return;
            }
        }

        profile.informListeners();
        listenersPending = false;
    }

    /**
     * Synchronized, returns true when a transfer is already running or was started. A finished
     * image returns false, and a running one returns true without starting another.
     */
    private synchronized boolean startTransfer(GalvoliaProfileImage image, boolean now) {

        if (image.transferDone) return false;

        if (image.transferRunning) return true;

        Bitmap bitmap = loadCachedBitmap(image.index, false);
        String remotePath = getRawString(image.index);
        boolean noImage = TextUtils.isEmpty(remotePath);
        // Only strings beginning with http are downloaded; any other stored string or a cached
        // bitmap leads to the upload branch.
        boolean remote = !noImage && remotePath.startsWith("http");
        if (null == bitmap && noImage)
            return false;

        // A cached full bitmap for a remote image means there is nothing to fetch.
        if (null != bitmap && remote)
            return false;

        // Index 0 changed locally is counted as an upload even on the download path, and
        // the progress callback uses the same test to decrement activeUploads, so the two
        // conditions must stay identical.
        boolean thumbUpload = image.changedLocally && image.index == 0;
        if (remote) {
            // download
            if (now && !thumbUpload) return false;

            image.uploading = false;
            // Downloads start only after a caller marked them requested.
            if (!image.downloadRequested && !thumbUpload) return false;

            int exists = Galvolia.getNativeApi().profile_image_exists(remotePath);
            if (exists > 100) return false;
            // A native status of 3 or more stops the download, and values above 100 are covered by
            // this as well.
            if (exists >= 3) return false;
            image.localPath = Galvolia.getNativeApi().profile_image_path(remotePath, 0);
        } else {
            // upload of a locally saved image
            if (!profile.canPublish()) {
                // When publishing is not allowed, the image is marked as done so later calls
                // return early instead of retrying an upload that cannot start.
                image.transferDone = true;
                return false;
            }

            image.uploading = true;
            // An upload reuses the path set by saveBitmap and otherwise asks for the existing
            // native file.
            if (null == image.localPath)
                image.localPath = Galvolia.getNativeApi().profile_image_path_existing(remotePath, 0);
        }

        image.remotePath = remotePath;
        image.transferRunning = true;
        image.lastTransferFailed = false;

        GalvoliaFile galvoliaFile = new GalvoliaFile();
        // Mode 1 uploads from the local path with no URL, and mode 2 downloads the URL into the
        // local path.
        galvoliaFile.transferMode = image.uploading ? 1 : 2;
        galvoliaFile.url = image.uploading ? null : remotePath;
        galvoliaFile.path = image.localPath;
        galvoliaFile.obj = image;
        GalvoliaFileTransfer fileTransfer = new GalvoliaFileTransfer(galvoliaFile, (GalvoliaProfile) profile, image.index, 1, this);
        if (fileTransfer.isComplete()) {
            return false;
        }

        // Counted before starting so the callback's decrement matches, and undone below if the
        // start is refused.
        activeTransfers++;
        if (image.uploading || thumbUpload) activeUploads++;

        if (!Galvolia.startFileTransfer(fileTransfer)) {
            activeTransfers--;
            if (image.uploading || thumbUpload) activeUploads--;
            image.transferRunning = false;
            return false;
        }
        return true;
    }
}
