package com.galvolia.api;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Profile image reference with lazy loading support for original and thumbnail bitmaps.
 */
public class GalvoliaProfileImage {
    protected GalvoliaProfile profile = null;

    protected int index = 0;
    public GalvoliaProfileImage(GalvoliaProfile userprofile, int idx) {
        profile = userprofile;
        index = idx;
    }

    protected String localPath = null;
    protected String remotePath = null;
    protected long fileSize = 0;

    protected int failures = 0;
    protected long generation = 0;

    protected boolean uploading = false;
    protected boolean transferDone = false;

    protected boolean transferRunning = false;
    protected boolean lastTransferFailed = false;

    protected boolean downloadRequested  = false;
    protected boolean changedLocally = false;

    /**
     * Weak references let the bitmaps be collected; a cleared reference looks the same as an image
     * that was never loaded.
     */
    protected WeakReference<Bitmap> imageRef = null;
    protected WeakReference<Bitmap> thumbnailRef = null;

    /**
     * Clears paths, references and flags and records the new generation; uploading is not
     * cleared here, unlike transferDone.
     */
    public void reset(long generation) {
        remotePath = null;
        localPath = null;

        imageRef = null;
        thumbnailRef = null;

        transferDone = false;

        transferRunning = false;
        lastTransferFailed = false;

        downloadRequested  = false;
        changedLocally = false;

        failures = 0;
        fileSize = 0;
        this.generation = generation;
    }

    /**
     * Execute the getImage operation.
     *
     * @return Bitmap image requested from the operation.
     */
    public Bitmap getImage() {
        if(null == profile) return null;
        // Delegates by index to the owning profile's image list; a detached image returns null.
        return profile.mProfileImages.loadBitmap(index, false);
    }

    /**
     * Execute the getImagePath operation.
     *
     * @return File path selected, cached, parsed, or returned for the operation.
     */
    public String getImagePath() {
        if(null == profile) return null;
        return profile.mProfileImages.getImagePath(index);
    }

    /**
     * Execute the getImageOrThumbnailPath operation.
     *
     * @return File path selected, cached, parsed, or returned for the operation.
     */
    public String getImageOrThumbnailPath() {
        if(null == profile) return null;
        return profile.mProfileImages.getImageOrThumbnailPath(index);
    }

    /**
     * Execute the getThumbnail operation.
     *
     * @return Bitmap image requested from the operation.
     */
    public Bitmap getThumbnail() {
        if(null == profile) return null;
        return profile.mProfileImages.getThumbnail(index);
    }

    /**
     * Execute the getImageOrThumbnail operation.
     *
     * @return Bitmap image requested from the operation.
     */
    public Bitmap getImageOrThumbnail() {
        // Falls back to the thumbnail only when the full image gives null.
        Bitmap b = getImage();
        if(null != b) return b;

        return getThumbnail();
    }

    /**
     * Execute the getNext operation.
     *
     * @return Profile image or item used by the operation.
     */
    public GalvoliaProfileImage getNext() {
        if(null == profile) return null;
        return profile.mProfileImages.getNext(this);
    }

    /**
     * Execute the getPrevious operation.
     *
     * @return Previous item selected by the navigation operation.
     */
    public GalvoliaProfileImage getPrevious() {
        if(null == profile) return null;
        return profile.mProfileImages.getPrevious(this);
    }

    /**
     * Execute the getUrl operation.
     *
     * @return Url requested from the operation.
     */
    public String getUrl() {
        if(null == profile) return null;
        String url = profile.mProfileImages.getRawString(index);
        // Only http and https URLs are returned; local paths give null. A null url from the
        // profile would throw here.
        if(url.startsWith("http")) {
            return url;
        }

        return null;
    }

    /**
     * Execute the getThumbnailPath operation.
     *
     * @return File path selected, cached, parsed, or returned for the operation.
     */
    public String getThumbnailPath() {
        if(null == profile) return null;
        return profile.mProfileImages.getThumbnailPath(index);
    }

    /**
     * Execute the getIndex operation.
     *
     * @return Zero-based index used to access the requested item.
     */
    public int getIndex() {
        // Returns -1 for a detached image even if an index was stored.
        if(null == profile) return -1;
        return index;
    }

    public GalvoliaProfile getProfile() { return profile; }


    /**
     * Execute the isEmpty operation.
     *
     * @return True when no profile is attached.
     */
    public boolean isEmpty() {
        if(null == this.profile) return true;
        return false;
    }
}
