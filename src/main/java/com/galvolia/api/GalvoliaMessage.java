/*
 * Holds one chat message on the Java side and moves it to and from the JNI message bundle.
 * applyBundle fills text, flags, location, thumbnail and file data from native data, and
 * toJniBundle packs text, content and the public boolean options into the fileflags and localflags
 * bitfields. The send family sets the modify, presence and custom modes before handing the message
 * to Galvolia. File state lives in fileInfo, whose transferMode drives every upload, download and
 * progress check, and the message itself listens for the thumbnail downloads it starts. Custom
 * key/value data sits in one JSONObject, and the static DEFAULTS supplies the options that
 * initDefaults copies.
 */
package com.galvolia.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public class GalvoliaMessage extends GalvoliaMessageProperties implements Galvolia.FileTransferListener {

    /**
     * Bits from here to FLAG_SEND_HQ_THUMBNAIL are read from or written to localflags, except
     * FLAG_VERTICAL_THUMBNAIL, which toJniBundle ORs into fileflags.
     */
    protected static final long FLAG_VERTICAL_THUMBNAIL = 128;
    protected static final long FLAG_SAVE_IMAGE_URL = 256;
    protected static final long FLAG_SAVE_VIDEO_URL = 512;
    protected static final long FLAG_SAVE_AUDIO_URL = 1024;
    protected static final long FLAG_SAVE_ALL_FILE_URL = 2048;

    protected static final long FLAG_4096 = 4096;
    protected static final long FLAG_8192 = 8192;

    protected static final long FLAG_THUMBNAIL_FROM_URL = 16384;
    protected static final long FLAG_NO_SEND_FILE_NAME = 32768;
    protected static final long FLAG_HAS_THUMBNAIL_DATA = 65536;
    protected static final long FLAG_HAS_LOCATION = 131072;
    protected static final long FLAG_262144 = 262144;
    protected static final long FLAG_PROGRESS_ONLY = 524288;
    protected static final long FLAG_EMOJIFY = 1048576;
    protected static final long FLAG_NO_SEND_THUMBNAIL = 2097152;
    protected static final long FLAG_SEND_HQ_THUMBNAIL = 4194304;

    /**
     * The low-bit group also goes into localflags, except FLAG_NO_EXTRACT_THUMBNAIL, which
     * toJniBundle ORs into fileflags; FLAG_URL_PREVIEW_SHARE shares the value 128 with
     * FLAG_VERTICAL_THUMBNAIL but lands in the other bitfield.
     */
    protected static final long FLAG_COPY_FILES = 1;
    protected static final long FLAG_NO_IMAGE_PROCESSING = 2;
    protected static final long FLAG_URL_PREVIEW = 4;
    protected static final long FLAG_EXTRACT_URL = 8;
    protected static final long FLAG_URL_PREVIEW_SERVER = 16;
    protected static final long FLAG_NO_EXTRACT_THUMBNAIL = 32;
    protected static final long FLAG_URL_PREVIEW_CACHE = 64;
    protected static final long FLAG_URL_PREVIEW_SHARE = 128;

    protected static final int MAX_THUMBNAIL_SIDE = (1280);
    /**
     * 300 * 1024 is 307,200 bytes.
     */
    protected static final int MAX_THUMBNAIL_BYTES = (300 * 1024);

    public static final int TYPE_AUTO = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_OTHER = 0x0A;
    public static final int TYPE_TEXT = 0x08;
    public static final int TYPE_PROFILEIMAGE = 0x05;
    public static final int TYPE_PROFILETHUMBNAIL = 0x06;
    public static final int TYPE_LOCATION = 0xC8;

    public static final int SOURCE_MESSAGE = 0;
    public static final int SOURCE_PROFILE = 1;
    public static final int SOURCE_GROUPPROFILE = 2;
    public static final int SOURCE_THUMBNAIL = 3;
    public static final int SOURCE_UNKNOWN = 0x63;
    public static final int SOURCE_CUSTOM = 0x64;

    /**
     * These are tested against fileFlags in applyBundle and written to the bundle's fileflags in
     * toJniBundle.
     */
    protected static final long FILE_FLAG_OPEN_EXTERNALLY = 1; // open with external app
    protected static final long FILE_FLAG_2 = 2;
    protected static final long FILE_FLAG_SIGNED = 4;
    protected static final long FILE_FLAG_8 = 8;
    protected static final long FILE_FLAG_MATURE = 16;
    protected static final long FILE_FLAG_HORIZONTAL_THUMBNAIL  = 64;

    /**
     * Shared by every instance; initDefaults copies option fields from whatever message
     * setDefaults last stored here.
     */
    private static GalvoliaMessage DEFAULTS = null;

    public byte[] data = null;

    public String title = null;
    public String subtitle = null;
    public String footer = null;
    public String message = null;
    private boolean locationSet = false;
    /**
     * The -720.0 start value lies outside any valid latitude or longitude; hasLocation relies on
     * locationSet, not on these values.
     */
    public double latitude = -720.0;
    public double longitude = -720.0;

    private Bitmap imageContent = null;
    protected Bitmap thumbnail = null;
    /**
     * Encoded thumbnail bytes from native code, decoded lazily by getThumbnail; thumbnailPending
     * marks that a thumbnail exists even when no bytes are held here.
     */
    protected byte[] thumbnailData = null;
    protected boolean thumbnailPending = false;
    private String contentPath = null;
    /**
     * Written to the bundle's filetype together with contentPath when sending; fileInfo, not this,
     * describes a received file.
     */
    private int contentType = TYPE_AUTO;
    /**
     * Null until applyBundle sees a rich message; its transferMode value 1, 2 or 3 is what
     * isUploadRequired, isDownloadRequired and isFileTransferInProgress read.
     */
    protected GalvoliaFile fileInfo = null;
    /**
     * Set while startFileTransfer has a transfer running for this message, and cleared by
     * stopFileTransfer or when no transfer is in progress.
     */
    protected GalvoliaFileTransfer fileTransfer = null;
    /**
     * Time of the last startFileTransfer attempt, compared with Galvolia.getTimestamp to allow one
     * attempt per 3000 units.
     */
    private long lastTransferStart = 0;

    private GalvoliaMediaProperties mediaProperties = null;

    /**
     * Raw bitfields as last received in applyBundle; toJniBundle builds fresh bitfields from the
     * boolean options instead of reusing these.
     */
    protected long localFlags = 0;
    protected long fileFlags = 0;

    public boolean copyFiles = false;
    public boolean urlPreview = true;
    public boolean urlPreviewServer = false;
    public boolean urlPreviewCache = true;
    public boolean urlPreviewShare = false;
    public boolean extractUrlFromMessage = true;
    public boolean sendFileName = true;
    public boolean imageProcessing = true;
    public boolean sendThumbnail = true;
    public boolean extractThumbnail = true;
    public boolean sendHqThumbnail = false;
    public boolean horizontalThumbnail = false;
    public boolean verticalThumbnail = false;
    public boolean matureContent = false;
    public boolean emojify = false;

    public int contentRating = 0;

    public boolean saveImageUrl = true;
    public boolean saveVideoUrl = true;
    public boolean saveAudioUrl = true;
    public boolean saveAllFileUrl = true;

    public int thumbnailMaxSide = 0;
    public double thumbnailAspectRatio = 0;

    /**
     * 2 * 1000 * 1000 is 2,000,000.
     */
    public long maxPreviewSize = (2 * 1000 * 1000);

    public int trackingProtectionLevel = 1;
    public long passthroughSize = 0;
    public long urlTransferSize = 0;
    public long urlPreviewExpiry = 0;
    public boolean signedFiles = false;
    public boolean openExternally = false;

    protected long[] forwardedIds = null;
    public boolean markForwarded = true;


    /**
     * Once true, canSend returns false, so a second send or sendPresence returns -1.
     */
    protected boolean sent = false;

    protected boolean contentIsUrlOnly = false;

    private void attach(int what, Object parameter) {
    }



    public GalvoliaMessage(GalvoliaProfile p) {
        super(p);

    }

    public GalvoliaMessage(GalvoliaDateTime datetime) {
        super(datetime);

    }

    public GalvoliaMessage(String peer) {
        super(peer);
    }

    public GalvoliaMessage(long gid) {
        super(gid);
    }

    public GalvoliaMessage() {}


    public GalvoliaMessage(JNIAPI.JniMessageBundle b) {
        super(b.params);
        applyBundle(b);
    }

    public GalvoliaMessage(String fid, long gid, long msgid, int status) {
        super(fid, gid, msgid, status);
    }

    public boolean mayExit() {
        return false;
    }


    /**
     * Synchronized, so the fields it replaces are not swapped while startFileTransfer or
     * stopFileTransfer runs on another thread.
     */
    public synchronized void applyBundle(JNIAPI.JniMessageBundle b) {

        updateParams(b.params);
        // For a plain message, any running transfer is stopped first, which clears its handle, and
        // reset then has none to keep; data becomes the only content and is decoded as UTF-8.
        if(!isRichMessage()) {
            stopFileTransfer();
            reset();
            this.data = b.data;
            // A null payload or a failed decode leaves message null rather than throwing.
            try { if(null != this.data) this.message = new String(this.data, "UTF-8"); else this.message = null; } catch (Exception e){this.message = null;}
            return;
        }

        this.data = null;
        title = b.title;
        subtitle = b.subtitle;

        message = b.message;
        footer = b.footer;


        // Both bitfields are taken as received; the location, thumbnail and file boolean fields
        // below are derived from them.
        localFlags = b.localflags;
        fileFlags = b.fileflags;

        locationSet = (FLAG_HAS_LOCATION & localFlags) > 0;
        if(locationSet) {
            latitude = b.lat;
            longitude = b.lon;
        }

        // The thumbnail is replaced only when new bytes arrive or the pending bit is set;
        // otherwise a cached Bitmap and thumbnailData stay as they were.
        thumbnailPending = (FLAG_HAS_THUMBNAIL_DATA & localFlags) > 0;
        if(null != b.tndata || thumbnailPending) {
            thumbnailData = b.tndata;
            thumbnail = null;
        }

        // A new GalvoliaFile is built on every rich update, so callers holding the old one from
        // getFile keep a stale copy.
        fileInfo = new GalvoliaFile();
        fileInfo.url = b.fileurl;
        fileInfo.path = b.filepath;
        fileInfo.name = b.filename;
        fileInfo.mimeType = b.mimetype;
        fileInfo.size = b.filesize;
        fileInfo.flags = b.fileflags;
        fileInfo.localflags = b.localflags;
        fileInfo.type = b.filetype;
        fileInfo.subtype = b.filesubtype;
        fileInfo.source = b.source;
        fileInfo.progress = b.progress;
        fileInfo.transferMode = b.transfer_mode;

        contentRating = b.rating;

        // An empty custom string, or one that fails to parse, leaves the previous customJson in
        // place.
        if(!TextUtils.isEmpty(b.custom)) {
            try {
                customJson = new JSONObject(b.custom);

            } catch (Exception e) {

            }
        }

        // Only these three options are restored from a received message; the other boolean options
        // keep their current values.
        openExternally = (FILE_FLAG_OPEN_EXTERNALLY & fileFlags) > 0;
        signedFiles = (FILE_FLAG_SIGNED & fileFlags) > 0;
        matureContent = (FILE_FLAG_MATURE & fileFlags) > 0;

        // A running transfer keeps its handle so stopFileTransfer can still reach it.
        if(!isFileTransferInProgress())
            fileTransfer = null;

    }

    /**
     * Lazily creates the store used by the typed setters; the getters instead return the default
     * while it is null.
     */
    private synchronized void ensureCustomJson() {
        if(null == customJson)
            customJson = new JSONObject();
    }

    /**
     * Held weakly, so getObject returns null once the object has been garbage-collected, and the
     * message does not keep it alive.
     */
    public void setObject(Object obj) { objectRef = new WeakReference<>(obj); }
    private WeakReference<Object> objectRef   = null;
    public Object getObject() {
        if(null == objectRef) return null;
        return objectRef.get();
    }

    public Context getUiContext() { return uiContext; }
    public void setUiContext(Context context) {uiContext = context;}
    private Context uiContext = null;

    /**
     * Stores the instance itself, not a copy, so later changes to m affect every following
     * initDefaults call.
     */
    public static void setDefaults(GalvoliaMessage m) {
        DEFAULTS = m;
    }

    /**
     * Each setter creates the JSON store if needed and replaces any value under the same name;
     * failures from put are swallowed.
     */
    public void setBoolean(String name, boolean value) {
        ensureCustomJson();
        try { customJson.put(name, value); } catch (Exception e) {}
    }

    /**
     * Each getter returns def when the store is null, the name is absent, or the value cannot be
     * converted; org.json converts where it can, so a stored string "5" reads back as 5 from
     * getInt.
     */
    public boolean getBoolean(String name, boolean def) {
        if(null == customJson) return def;
        try { return customJson.getBoolean(name); } catch (Exception e) {}
        return def;
    }

    /**
     * JSONObject.put rejects NaN and infinite doubles, so such a value is silently not stored.
     */
    public void setDouble(String name, double value) {
        ensureCustomJson();
        try { customJson.put(name, value); } catch (Exception e) {}
    }

    public double getDouble(String name, double def) {
        if(null == customJson) return def;
        try { return customJson.getDouble(name); } catch (Exception e) {}
        return def;
    }

    public void setInt(String name, int value) {
        ensureCustomJson();
        try { customJson.put(name, value); } catch (Exception e) {}
    }

    public int getInt(String name, int def) {
        if(null == customJson) return def;
        try { return customJson.getInt(name); } catch (Exception e) {}
        return def;
    }

    public void setLong(String name, long value) {
        ensureCustomJson();
        try { customJson.put(name, value); } catch (Exception e) {}
    }

    public long getLong(String name, long def) {
        if(null == customJson) return def;
        try { return customJson.getLong(name); } catch (Exception e) {}
        return def;
    }

    public void setString(String name, String value) {
        ensureCustomJson();
        // The store is still created, but a null or empty value is not written and leaves any
        // earlier value under that name untouched.
        if(TextUtils.isEmpty(value)) return;
        try { customJson.put(name, value); } catch (Exception e) {}
    }

    public String getString(String name, String def) {
        if(null == customJson) return def;
        try { return customJson.getString(name); } catch (Exception e) {}
        return def;
    }

    /**
     * Returns the stored object as is, which may be a JSONObject, JSONArray or boxed number, or
     * null when absent.
     */
    public Object getCustomValue(String name) {
        if(null == customJson) return null;
        try { return customJson.get(name); } catch (Exception e) {}
        return null;
    }

    private JSONObject customJson = null;

    /**
     * Clears content, location, thumbnail and custom data, but not the boolean send options,
     * forwardedIds, mediaProperties or the sent flag.
     */
    public void reset() {
        this.data = null;
        this.message = null;
        this.title = null;
        this.subtitle = null;
        this.footer = null;
        this.localFlags = 0;
        this.fileFlags = 0;

        locationSet = false;
        latitude = -720.0;
        longitude = -720.0;

        thumbnailPending = false;
        thumbnailData = null;

        customJson = null;
        imageContent = null;
        thumbnail = null;
        contentPath = null;
        contentType = TYPE_AUTO;
        // As in applyBundle, the handle of a running transfer survives reset so it can still be
        // stopped; fileInfo, which tells whether one runs, is cleared after this check.
        if(!isFileTransferInProgress())
            fileTransfer = null;
        fileInfo = null;
    }

    /**
     * Only date and ts carry over; text, content and options start fresh in the new message.
     */
    public GalvoliaMessage cloneDate() {
        GalvoliaMessage dst = new GalvoliaMessage(this.date);
        dst.ts = this.ts;
        return dst;
    }

    /**
     * Only data set through the setters travels: contentPath, contentType and the thumbnail
     * Bitmap, not fileInfo or the received fileFlags.
     */
    public JNIAPI.JniMessageBundle toJniBundle() {

        JNIAPI.JniMessageBundle b = new JNIAPI.JniMessageBundle();
        b.params = toJniParams(mid);

        b.data = this.data;
        b.title = this.title;
        b.subtitle = this.subtitle;
        b.message = this.message;
        b.footer = this.footer;

        b.lat = latitude;
        b.lon = longitude;

        b.tn = this.thumbnail;
        b.image = this.imageContent;

        // The crop rectangle is copied into cx, cy, cw and ch on the caller's own mediaProperties
        // object, with cw and ch taking the right and bottom fields as stored.
        if(null != mediaProperties) {
            GalvoliaMediaProperties.CropRect rect = mediaProperties.cropping;
            mediaProperties.cx = rect.left;
            mediaProperties.cy = rect.top;
            mediaProperties.cw = rect.right;
            mediaProperties.ch = rect.bottom;
            b.mediaProperties = mediaProperties;
        }

        b.filepath = contentPath;
        b.filetype = contentType;

        if(null != customJson)
            b.custom = customJson.toString();

        // fileflags and localflags are ORed onto whatever the new bundle holds; with default
        // options, localflags gains 4 + 8 + 64 + 256 + 512 + 1024 + 2048 = 3916.
        if(openExternally) b.fileflags |= FILE_FLAG_OPEN_EXTERNALLY;
        if(signedFiles) b.fileflags |= FILE_FLAG_SIGNED;
        if(!extractThumbnail) b.fileflags |= FLAG_NO_EXTRACT_THUMBNAIL;
        if(horizontalThumbnail) b.fileflags |= FILE_FLAG_HORIZONTAL_THUMBNAIL;

        if(verticalThumbnail) b.fileflags |= FLAG_VERTICAL_THUMBNAIL;

        if(matureContent) b.fileflags |= FILE_FLAG_MATURE;

        if(copyFiles) b.localflags |= FLAG_COPY_FILES;
        if(urlPreview) b.localflags |= FLAG_URL_PREVIEW;
        if(urlPreviewServer) b.localflags |= FLAG_URL_PREVIEW_SERVER;
        if(urlPreviewCache) b.localflags |= FLAG_URL_PREVIEW_CACHE;
        if(urlPreviewShare) b.localflags |= FLAG_URL_PREVIEW_SHARE;
        if(extractUrlFromMessage) b.localflags |= FLAG_EXTRACT_URL;
        // The options that default to true are sent as inverted "no" bits, so a set bit always
        // means a departure from the default.
        if(!sendFileName) b.localflags |= FLAG_NO_SEND_FILE_NAME;
        if(!imageProcessing) b.localflags |= FLAG_NO_IMAGE_PROCESSING;
        if(!sendThumbnail)  b.localflags |= FLAG_NO_SEND_THUMBNAIL;
        if(sendHqThumbnail)  b.localflags |= FLAG_SEND_HQ_THUMBNAIL;

        if(saveImageUrl) b.localflags |= FLAG_SAVE_IMAGE_URL;
        if(saveVideoUrl) b.localflags |= FLAG_SAVE_VIDEO_URL;
        if(saveAudioUrl) b.localflags |= FLAG_SAVE_AUDIO_URL;
        if(saveAllFileUrl) b.localflags |= FLAG_SAVE_ALL_FILE_URL;

        if(emojify) b.localflags |= FLAG_EMOJIFY;


        b.url_preview_expiry = urlPreviewExpiry;
        b.tnside = thumbnailMaxSide;
        b.maxaspect = thumbnailAspectRatio;

        b.passthrough_size = passthroughSize;
        b.url_transfer_size = urlTransferSize;

        return b;
    }

    /**
     * Send resets the modify, presence and custom modes so a plain send is not taken as an update.
     */
    public int send() {
        enableModify(false);
        enablePresence(false); //reset
        enableCustom(false);

        if(!canSend()) return -1;

        // With forward ids set, the ids are forwarded instead of sending this message's own
        // content; sent is set before the call, so a failing call still blocks another send.
        if(null != forwardedIds && forwardedIds.length > 0) {
            sent = true;
            return Galvolia.forwardMessages(this, mid, forwardedIds, markForwarded);
        }

        sent = true;
        return Galvolia.sendMessage(this);
    }

    /**
     * sendUpdate does not check canSend or set sent, so an already sent message can be edited
     * again.
     */
    public int sendUpdate() {
        enableModify(true);
        enablePresence(false); //reset
        enableCustom(false);

        return Galvolia.sendMessage(this);
    }

    /**
     * Only custom and presence are set here; modify mode stays as the last send call left it.
     */
    public int save() {
        enableCustom(true);
        enablePresence(false); //reset
        return Galvolia.sendMessage(this);
    }

    public int sendPresence() {
        if(!canSend()) return -1;

        sent = true;

        enablePresence(true);
        enableModify(false);
        enableCustom(false);

        return Galvolia.sendMessage(this);
    }

    /**
     * The text passed is the message field alone; sent stays unchanged, so this does not block a
     * later send.
     */
    public int sendToWebhook() {
        enablePresence(false); //reset
        enableModify(false);
        enableCustom(false);

        return Galvolia.sendWebhook(this, mid, message);
    }

    public boolean hasImage() { return hasFile() && isImage(); }

    public boolean hasVideo() { return hasFile() && isVideo(); }

    public boolean hasDocument() { return hasFile() && isDocument(); }

    public boolean hasAudio() { return hasFile() && isAudio(); }

    public boolean hasLocation() {
        if(isDeleted()) return false;

        return locationSet;
    }

    /**
     * Both a local path and a url must be non-empty; a file with only one of them reads as not
     * present, and so does every file of a deleted message.
     */
    public boolean hasFile() {
        if(isDeleted()) return false;

        return (null == fileInfo)?false:(!TextUtils.isEmpty(fileInfo.path) && !TextUtils.isEmpty(fileInfo.url));
    }

    /**
     * True as soon as a thumbnail can be produced, even if getThumbnail later fails to decode it.
     */
    public boolean hasThumbnail() {
        if(isDeleted()) return false;

        return (null != thumbnail ||  null != thumbnailData || thumbnailPending);
    }

    /**
     * The decoded Bitmap is cached in thumbnail, so native decoding runs at most once per
     * successful result.
     */
    public Bitmap getThumbnail() {
        if(isDeleted()) return null;

        if(null != thumbnail) return thumbnail;

        // With neither a pending flag nor bytes there is nothing to decode, so null is returned
        // without calling native code.
        if(!thumbnailPending && null == thumbnailData) return null;
        thumbnail = Galvolia.getApi().get_thumbnail(mid, thumbnailData, null);

        if(null != thumbnail) return thumbnail;

        // reset so that we don't hit JNI
        thumbnailPending = false;
        thumbnailData = null;
        return thumbnail;
    }

    public boolean isImage() {
        return (null != fileInfo && fileInfo.type == TYPE_IMAGE);
    }

    public boolean isUploadRequired() {
        if(!isRichMessage()) return false;

        return (1 == fileInfo.transferMode);
    }

    /**
     * Ready means no upload or download is needed, none is running, none failed, and both path and
     * url are set.
     */
    public boolean isFileReady() {
        if(!isRichMessage()) return false;

        if (isFileTransferRequired())
            return false;

        if (isFileTransferInProgress())
            return false;

        if (isFileTransferFailed())
            return false;

        return hasFile();

    }

    /**
     * Pending needs at least a path or a url; for example a path with an empty url and no transfer
     * needed gives hasFile false, so this returns true.
     */
    public boolean isFilePending() {
        if(!isRichMessage()) return false;

        if(null == fileInfo || (TextUtils.isEmpty(fileInfo.path) && TextUtils.isEmpty(fileInfo.url)))
            return false;

        if (isFileTransferRequired())
            return true;

        if (isFileTransferInProgress())
            return true;

        if (isFileTransferFailed())
            return true;

        return !hasFile();
    }

    public boolean isFileTransferRequired() {
        if(isDeleted()) return false;

        return (isUploadRequired() || isDownloadRequired());
    }

    /**
     * Mode 3 counts as in progress; modes 1 and 2 mean an upload or download is still required.
     */
    public boolean isFileTransferInProgress() {
        if(!isRichMessage()) return false;
        return (3 == fileInfo.transferMode);
    }

    public boolean isVideo() {
        return (null != fileInfo && fileInfo.type == TYPE_VIDEO);
    }

    public boolean isAudio() {
        return (null != fileInfo && fileInfo.type == TYPE_AUDIO);
    }

    /**
     * TYPE_AUTO also counts as a document, so a file whose type was never set falls here.
     */
    public boolean isDocument() {
        return (null != fileInfo && (fileInfo.type == TYPE_OTHER || fileInfo.type == TYPE_AUTO));
    }

    /**
     * Returns -1 when there is no fileInfo, separate from a real size of 0.
     */
    public long getFileSize() {
        return (null == fileInfo)?-1:fileInfo.size;
    }

    public String getFileName() {
        return (null == fileInfo)?null:fileInfo.name;
    }

    public String getFilePath() {
        return (null == fileInfo || TextUtils.isEmpty(fileInfo.path))?null:fileInfo.path;
    }

    public int getFileType() {
        return (null == fileInfo)?TYPE_AUTO:fileInfo.type;
    }

    public String getMimeType() {
        return (null == fileInfo)?null:fileInfo.mimeType;
    }

    public boolean isDownloadRequired() {
        if(!isRichMessage()) return false;
        return (2 == fileInfo.transferMode);
    }

    public boolean isMatureContent() {
        return matureContent;
    }

    /**
     * Returns -1 unless a transfer is running, so -1 means no progress to show rather than 0
     * percent.
     */
    public int getProgress() {
        return (isFileTransferInProgress())?fileInfo.progress:-1;
    }

    /**
     * A non-zero result from update_thumbnail counts as failure.
     */
    public boolean replaceThumbnail(Bitmap tn) {
        if(!isRichMessage() || null == tn || Galvolia.getApi().update_thumbnail(mid, tn, null) != 0)
            return false;
        return true;
    }

    public boolean replaceThumbnail(String url) {
        if(!isRichMessage() || TextUtils.isEmpty(url)) return false;

        // The scheme check ignores case; anything else, such as a file path, is passed directly to
        // update_thumbnail.
        if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
            return Galvolia.getApi().update_thumbnail(mid, null, url) == 0; //its an local path

        // With no extension found the temp file ends in png, so the download always has a file
        // name to write to.
        String ext = Galvolia.getApi().file_extension(url);
        if(TextUtils.isEmpty(ext))
            ext = "png";

        GalvoliaFile file = new GalvoliaFile();
        file.transferMode = 2;
        file.url = url;
        // The download lands in a fresh temp file, which Galvolia_onFileTransferProgress deletes
        // after handing it to update_thumbnail.
        file.path = Galvolia.getApi().create_temp_file("m", ext);
        file.source = SOURCE_THUMBNAIL;
        file.localflags = GalvoliaMessage.FLAG_THUMBNAIL_FROM_URL;

        // This message is the listener, so completion arrives in Galvolia_onFileTransferProgress.
        // The method returns true once the download is started, whatever its outcome.
        GalvoliaFileTransfer transfer = new GalvoliaFileTransfer(file, 1, this);
        Galvolia.startFileTransfer(transfer);
        return true;
    }

    public boolean replaceThumbnailWithLocation(int zoom, String mapType) {
        if(!hasLocation()) return false;

        String url = Galvolia.getApi().get_mapimage_url(latitude, longitude, zoom, mapType);
        if(TextUtils.isEmpty(url)) return false;

        // The result of replaceThumbnail is ignored, so true only means a map URL was built.
        replaceThumbnail(url);
        return true;
    }

    /**
     * The new message only carries this message's id for forwarding; send then forwards instead of
     * sending content.
     */
    public GalvoliaMessage forward(GalvoliaProfile profile) {
        GalvoliaMessage msg = profile.newMessage();
        msg.setForwarded(this.mid);
        return msg;
    }

    /**
     * A mid of 0 is treated as a message without an id, which nothing can reply to.
     */
    public GalvoliaMessage reply() {
        if(0L == this.mid) return null;

        Profile p = getProfile();
        if(null == p) return null;

        GalvoliaMessage msg = p.newMessage();
        msg.setInReplyTo(this.mid);
        return msg;
    }

    /**
     * Same as reply, but the new message is created from the peer profile instead of getProfile.
     */
    public GalvoliaMessage replyToPeer() {
        if(0L == this.mid) return null;

        Profile p = getPeerProfile();
        if(null == p) return null;

        GalvoliaMessage msg = p.newMessage();
        msg.setInReplyTo(this.mid);
        return msg;
    }

    public GalvoliaMessage getRepliedToMessage() {
        if(!isReply()) return null;

        return Galvolia.getMessage(refid);
    }

    public GalvoliaFile getFile() {
        // For URL-only content, a fresh GalvoliaFile is built from contentPath. An http or https
        // value fills url; any other value is a path whose size is read from disk, and a missing
        // file reads as length 0.
        if(contentIsUrlOnly) {
            if(null == contentPath) return null;
            GalvoliaFile file = new GalvoliaFile();
            file.type = contentType;
            if(contentPath.toLowerCase().startsWith("http://") ||  contentPath.toLowerCase().startsWith("https://")) file.url = contentPath;
            else {
                file.path = contentPath;
                try { file.size = new File(file.path).length(); } catch (Exception e){}
            }
            return file;
        }

        // Apart from URL-only content, the live fileInfo object is returned, and only once the
        // file is ready.
        if(!isFileReady()) return null;

        return fileInfo;
    }

    /* Set content */
    public void setContent(URL url) {
        setContent(url.toString());
    }

    public void setContent(URI url) {
        setContent(url.toString());
    }

    public void setContentType(int type) {
        contentType = type;
    }

    /**
     * Setting a path clears any Bitmap content and setContent(Bitmap) clears the path, so only one
     * kind of content is held at a time.
     */
    public void setContent(String url) {
        imageContent = null;
        contentPath = url;
    }

    public void setContent(Bitmap image) {
        imageContent = image;
        contentPath = null;
    }

    public void setImageContent(Bitmap bitmap) {
        setContent(bitmap);
    }

    public void setThumbnail(Bitmap tn) {
        thumbnail = tn;
    }

    /**
     * Replaces any earlier forward list with a list of just this id.
     */
    public void setForwarded(long mid) {
        forwardedIds = new long[1];
        forwardedIds[0] = mid;
    }

    /**
     * Keeps the caller's array, so later changes to it affect what send forwards; an empty array
     * makes send use the normal path.
     */
    public void setForwarded(long[] mids) {
        forwardedIds = mids;
    }

    public void setMediaProperties(GalvoliaMediaProperties p) { mediaProperties = p; }


    public boolean delete() {
        return Galvolia.deleteMessage(mid) == 0;
    }

    /**
     * The same delete call with its extra flag set to true, unlike delete.
     */
    public boolean recall() {
        return Galvolia.deleteMessage(mid, true) == 0;
    }

    // a message can be retracted only while its age (in seconds) is within the retraction interval
    public boolean mayBeRetracted() {
        // ts is in milliseconds and integer division drops the rest; for example 90,500 ms since
        // ts counts as 90 seconds.
        return getStatus() <= 3 && !isDeleted()
                && (Galvolia.getTimestamp() - ts) / 1000L <= Galvolia.getMessageRetractionInterval();
    }

    public boolean wipe() {
        return Galvolia.wipeMessage(mid, false) == 0;
    }

    public boolean wipeAndRecall() {
        return Galvolia.wipeAndRecallMessage(mid) == 0;
    }

    /**
     * A message can be sent only while in the outbox and before any send or sendPresence has
     * marked it sent.
     */
    public boolean canSend() {
        return isInOutbox() && !sent;
    }

    /**
     * Only outgoing messages that failed are resent; all others return false without calling
     * Galvolia.
     */
    public boolean resend() {
        if(!isIncoming() && isFailed())
            return Galvolia.resend(mid);
        return false;
    }

    /**
     * A transfer starts only if one is required, none is in progress, this object holds no handle,
     * and the last attempt was at least 3000 units ago.
     */
    public synchronized boolean startFileTransfer(int direction) {
        if (!isRichMessage()) return false;

        if(isFileTransferRequired() && !isFileTransferInProgress()) {
            if(null == fileTransfer) {
                long current = Galvolia.getTimestamp();
                // For example a last attempt at 10,000 and a call at 12,500 gives 2,500, under
                // 3000, so the call returns false.
                if(current - lastTransferStart < 3000)
                    return false;

                // The time is recorded before the start is attempted, so a failed start also
                // blocks retries for the next 3000.
                lastTransferStart = Galvolia.getTimestamp();
                fileTransfer = new GalvoliaFileTransfer(this, direction, this);
                // If the transfer cannot be started the handle is dropped so a later call can try
                // again.
                if(!Galvolia.startFileTransfer(fileTransfer)) {
                    fileTransfer = null;
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The handle is cleared even when stopping fails, so the returned result is the only sign of
     * failure.
     */
    public synchronized boolean stopFileTransfer() {
        if(null == fileTransfer)
            return false;

        boolean res = Galvolia.stopFileTransfer(fileTransfer);
        fileTransfer = null;
        return res;
    }

    /**
     * Choosing by transferMode 3 means a message with a running transfer stops it and any other
     * message tries to start one.
     */
    public boolean toggleFileTransfer(int direction) {
        boolean result = false;
        if(isFileTransferInProgress()) {
            result = stopFileTransfer();
        } else {
            result = startFileTransfer(direction);
        }

        return result;
    }


    @Override
    public boolean Galvolia_onFileTransferProgress(GalvoliaFileTransfer ft) {
        // Only finished thumbnail downloads are handled; progress updates and other sources return
        // true unchanged.
        if(ft.inProgress || ft.source != SOURCE_THUMBNAIL) return true;

        // On failure both arguments are null; on success the temp file is deleted only after
        // update_thumbnail has been called with its path.
        if(!ft.result) {
            Galvolia.getApi().update_thumbnail(this.mid, null, null);
            return true;
        }

        Galvolia.getApi().update_thumbnail(this.mid, null, ft.getPath());
        Galvolia.deleteFile(ft.getPath());

        return true;


    }

    public void unread() {Galvolia.getApi().unread(null, 0, mid);}

    /**
     * DEFAULTS is read once into src, so a setDefaults call during the copy cannot switch the
     * source halfway.
     */
    public void initDefaults() {
        GalvoliaMessage src = DEFAULTS;
        if(null == src) return;

        // Options, text and coordinates are copied, but not locationSet, customJson, content or
        // forward ids.
        this.expiry = src.expiry;
        this.type = src.type;

        this.title = src.title;
        this.subtitle = src.subtitle;
        this.footer = src.footer;
        this.message = src.message;

        this.copyFiles = src.copyFiles;

        this.urlPreview = src.urlPreview;
        this.urlPreviewServer = src.urlPreviewServer;
        this.urlPreviewCache = src.urlPreviewCache;
        this.urlPreviewShare = src.urlPreviewShare;
        this.urlPreviewExpiry = src.urlPreviewExpiry;


        this.extractUrlFromMessage = src.extractUrlFromMessage;
        this.sendFileName = src.sendFileName;
        this.imageProcessing = src.imageProcessing;
        this.sendThumbnail = src.sendThumbnail;
        this.extractThumbnail = src.extractThumbnail;
        this.sendHqThumbnail = src.sendHqThumbnail;
        this.horizontalThumbnail = src.horizontalThumbnail;
        this.verticalThumbnail = src.verticalThumbnail;
        this.matureContent = src.matureContent;
        this.emojify = src.emojify;

        this.contentRating = src.contentRating;

        this.saveImageUrl = src.saveImageUrl;
        this.saveVideoUrl = src.saveVideoUrl;
        this.saveAudioUrl = src.saveAudioUrl;
        this.saveAllFileUrl = src.saveAllFileUrl;

        this.thumbnailMaxSide = src.thumbnailMaxSide;
        this.thumbnailAspectRatio = src.thumbnailAspectRatio;

        this.maxPreviewSize = src.maxPreviewSize;

        this.trackingProtectionLevel = src.trackingProtectionLevel;

        this.passthroughSize = src.passthroughSize;
        this.urlTransferSize = src.urlTransferSize;
        this.signedFiles = src.signedFiles;
        this.openExternally = src.openExternally;



        // latitude and longitude are copied without locationSet, so hasLocation still reports the
        // value this message had before.
        latitude = src.latitude;
        longitude = src.longitude;

    }
}
