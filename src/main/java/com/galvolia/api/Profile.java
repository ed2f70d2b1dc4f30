/*
 * Holds one contact or group profile on the client: a ProfileData key/value store, image slots in
 * a ProfileImageCache, bit flags, sync flags and per-field visibility levels. Profiles this client
 * may not publish also keep a separate local ProfileData layer. Reads go through lookup(), which
 * may take a name from the phone book and lets the profile manager customize the profile; getName
 * then falls back through override, stored, temporary and group names. save() packs the state into
 * a JNIAPI.JniProfile, splitting fields into up to PROFILE_MAX_DATAS JSON blocks by visibility,
 * and passes it to the native set_profile. Changes reach the profile manager and weakly held
 * listeners through informListeners, which posts to the Galvolia handler.
 */
package com.galvolia.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class Profile {

    /**
     * Created lazily by getUserLastSeen and then reused; every caller gets this same object.
     */
    private GalvoliaDateTime mLastSeen = null;

    public static final int CONFIG_CALLFLAGS = 0x100;
    public static final int CONFIG_CALLANSWERMODE = 0x101;
    public static final int CONFIG_CALLREQTO = 0x110;
    public static final int CONFIG_CALLANSTO = 0x111;
    public static final int CONFIG_CALLCONNECTTO = 0x112;

    /**
     * Bits of flag, which save sends as p.flags; isSet tests them and enableFlag sets or clears
     * them.
     */
    protected static final int FLAG_SELFPROFILE = 0x10;
    protected static final int FLAG_HIDDEN = 0x20;
    private static final int FLAG_READONLYUI = 0x4;
    private static final int FLAG_MUTE = 0x2;

    protected static final int FLAG_HASUPDATE = 0x100;
    protected static final int FLAG_HASPROFILE = 0x200;
    protected static final int FLAG_HASJOINED = 0x400;

    protected static final int FLAG_CUSTOMIMAGE = 0x400;
    protected static final int FLAG_DELETED = 0x80;
    protected static final int FLAG_NOTMEMBER = 0x2000;
    protected static final int FLAG_CANPUBLISH = 0x8000;

    /**
     * FLAG_MARKED is the first bit above the 24 bits that FLAG_DBMASK covers.
     */
    public static final int FLAG_MARKED = 0x1000000;
    private static final int FLAG_DBMASK = 0xFFFFFF;

    protected static final int FLAG_OVERRIDELOCAL = 0x4000;

    protected  static final  int FLAG_STARTUP = 0x4000000;
    protected  static final  int FLAG_INTERNAL = 0x80000000;

    private static final int GALVOLIA_USERSAVE_READAGAIN = 1;
    private static final int GALVOLIA_USERSAVE_NAME = 2;
    private static final int GALVOLIA_USERSAVE_STATUS = 4;
    private static final int GALVOLIA_USERSAVE_INFO = 8;
    private static final int GALVOLIA_USERSAVE_OTHER = 0x20;
    private static final int GALVOLIA_USERSAVE_PHOTO = 0x10;
    private static final int GALVOLIA_USERSAVE_TN = 0x40;
    private static final int GALVOLIA_USERSAVE_ALL = 0xFFFFFFFF;

    /**
     * Bits of syncFlags, which save sends as p.syncFlags; enableSyncFlag changes them and marks
     * the profile dirty.
     */
    protected static final int SYNCFLAG_CBLOCKED =      0x8;
    protected static final int SYNCFLAG_PBLOCKED =      0x40;
    protected static final int SYNCFLAG_GBLOCKED =      0x20;
    protected static final int SYNCFLAG_VBLOCKED =      0x10;
    protected static final int SYNCFLAG_MBLOCKED =      0x4;
    protected static final int SYNCFLAG_SUBSCRIBE =     0x2;
    protected static final int SYNCFLAG_CONTACT =       0x1;
    protected static final int SYNCFLAG_FAVORITE =       0x200;
    protected static final int SYNCFLAG_DELETECONTACT =       0x2000000;
    protected static final int SYNCFLAG_BLOCKTEMP =       0x1000000;

    /**
     * Both bits together are 0x3000000; save clears them right after set_profile, so each is sent
     * in one save only.
     */
    protected static final int SYNCFLAG_TEMPFLAGS =      SYNCFLAG_DELETECONTACT|SYNCFLAG_BLOCKTEMP;
    protected static final int SYNCFLAG_ARCHIVED = 0x800;
    protected static final int SYNCFLAG_DELETED =       0x4000;
    protected static final int SYNCFLAG_DISAPPEARING = 0x200;

    protected String alternateName = null;
    protected String temporaryName = null;

    /**
     * Number of data blocks in a saved profile, and also the number of visibility levels that
     * setProfileFieldVisibility accepts (0 to 7).
     */
    protected static final int PROFILE_MAX_DATAS = 8;

    /**
     * Key for the native contact calls (delete_contact, read_contact, is_online, get_lastseen);
     * for the self profile getAddress returns Galvolia.getAddress() instead.
     */
    public transient String address = null;
    /**
     * Field store behind every getter and setter; copyFrom can replace it with the source
     * profile's own object, and reset and the remove methods replace it with a new one.
     */
    protected ProfileData mProfileData = new ProfileData();
    protected GalvoliaProfileLocation mProfileLocation = null;
    public String draft = null;
    public long groupid = 0; //0 for user profile, >0 for group profile
    protected boolean realtime = false;
    /**
     * Starts as 0x3 (contact and subscribe) for a new profile.
     */
    protected long syncFlags = SYNCFLAG_CONTACT | SYNCFLAG_SUBSCRIBE;
    /**
     * Only non-publishable profiles accept levels (setProfileAccessLevels); save turns them into
     * p.accessLevel together with the contact sync flag.
     */
    protected int[] accessLevels = null;

    protected long uid = 0, flag = 0;

    public long uiFlags = 0;

    /**
     * isLookedup reads it as a marker that a lookup has happened; copyFrom resets it to 0.
     */
    protected transient long lookupTimestamp = 0;
    /**
     * getName queries the profile manager for a name only while this is below the manager's
     * lookup-reset timestamp, so a missing name is looked up once per reset.
     */
    protected long nameLookupTimestamp = 0;
    protected long imageLookupTimestamp = 0;

    /**
     * While true, informListeners only sets updateListenerPending; informListenersIfPending
     * replays the notice later.
     */
    protected boolean lookupInProgress = false;
    protected boolean updateListenerPending = false;
    /**
     * Set by setOverrideName; from then on lookup skips the phone book and overrideFromContactName
     * has no effect.
     */
    private boolean hasAlternateName = false; // Having name is differnt from having alternate name
    /**
     * Makes the phone-book lookup in lookup() run at most once per object.
     */
    private boolean phoneBookLookedup = false;
    /**
     * Starts true, so no phone-book lookup happens until setPrivate(false).
     */
    protected boolean privateProfile = true;
    public transient Object other = null;

    public boolean newProfile = false;

    protected Bitmap temporaryImage = null;
    protected Bitmap temporaryTn = null;

    protected String groupAdmin = null;
    protected long groupAdminFlags = 0;
    protected long groupFlags = 0;

    protected boolean groupMembersUpdated = false;
    protected List<GalvoliaGroupProfile.Member> members = new ArrayList<GalvoliaGroupProfile.Member>();
    protected List<GalvoliaGroupProfile.Member> membersNew = new ArrayList<GalvoliaGroupProfile.Member>();

    /**
     * Maps field key to visibility level 1 to 7; save moves each listed field into the data block
     * of that level. Null until the first non-zero level is set.
     */
    protected Map<String, Long> visibilityMap = null;
    protected ProfileImageCache mProfileImages = new ProfileImageCache(this);
    protected boolean selfProfile = false;

    protected long mRequestId = 0;
    protected long mDbId = 0;

    /**
     * Only width is read, as the target side length in loadImage.
     */
    private ImageProperties imageProp = new ImageProperties(800, 800, 0, 0);

    /**
     * Backed by a WeakHashMap, so a listener that nothing else references can be garbage collected
     * and drop out of the set.
     */
    protected Set<GalvoliaProfile.Listener> mListeners = null;

    /**
     * Set by changes to images, sync flags, mute, hidden, delete and visibility; save clears it.
     */
    private boolean dirty = false;
    /**
     * Guards against overlapping saves. It stays true while save waits for image uploads, which
     * lets transferCompleted resume the save with force.
     */
    private boolean saveInProgress = false;
    /**
     * Makes transferFailed report only the first failure; each new save clears it.
     */
    private boolean transferFailed = false;
    /**
     * Sent as p.visibility; setVisibility marks the profile dirty only when the value changes.
     */
    protected int visibility = 3;
    private int syncType = 0;

    /**
     * Key under which this profile's image objects sit in the profile manager's image object
     * store; getHashCode returns it.
     */
    private long hash_code = 0;

    /**
     * Stored name key; its "m_" prefix makes setString refuse it, so only setName and internal
     * code write it.
     */
    protected final static String nameJsonKey = "m_name";

    /**
     * Set by setInUse; elapsedSinceLastUsed divides the time since then by 1000.
     */
    private long setInUseTs = 0;
    private long mOnlineExpiryTs = 0;
    private long mMessageTs = 0;
    private boolean mOnline = false;
    private boolean mJoined = false;
    private boolean mLeft = false;
    private TimerTask mTimerTask = null;

    /**
     * Applies to every profile through the native API. The final argument tells the two setters
     * apart: 0 here and 1 in setThumbnailProperties.
     */
    public static void setImageProperties(int width, int height, int format, long expiry) {
        Galvolia.getNativeApi().profile_image_config(width, height, format, expiry, 0);
    }

    public static void setThumbnailProperties(int width, int height, int format, long expiry) {
        Galvolia.getNativeApi().profile_image_config(width, height, format, expiry, 1);
    }


    /**
     * Plain holder for size, format and expiry; the int expiry given to the constructor widens to
     * the long field.
     */
    public static class ImageProperties  {
        int width;
        int height;
        int format;
        long expiry;

        public ImageProperties(int w, int h, int f, int e) {
            width = w;
            height = h;
            format = f;
            expiry = e;
        }
    }


    public Profile() {
        // Each instance takes a new key from the image object store, so image objects of different
        // profiles do not collide.
        hash_code = Galvolia.getProfileManager().getImageObjectStore().newHashCode();
    }

    public void onUpdate() {
        // Clears cached image state so the next image read reflects the updated data.
        mProfileImages.reset();
    }

    public long getHashCode() {
        return hash_code;
    }

    /**
     * Creates at most one TimerTask; while one exists, later calls return at once. Its run posts
     * onTimer to the Galvolia handler instead of running it on the timer thread.
     */
    private synchronized void scheduleTimer(final int interval) {
        if(null != mTimerTask) return;
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Galvolia.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onTimer();
                    }
                });
            }
        };
    }
    private synchronized void onTimer() {
    }

    public void setInUse() {
        setInUseTs = Galvolia.getTimestamp();
    }

    public long elapsedSinceLastUsed() {
        // Integer division, so a difference of 4500 gives 4.
        return (Galvolia.getTimestamp() - setInUseTs)/1000;
    }

    public void resync() {}

    /**
     * Null listeners are ignored, and the set is created on the first add.
     */
    public synchronized void addListener(GalvoliaProfile.Listener l) {
        if(null == l) return;

        if(null == mListeners)
            mListeners = Collections.newSetFromMap(new WeakHashMap<GalvoliaProfile.Listener, Boolean>());

        mListeners.add(l);
    }

    public synchronized void removeListener(GalvoliaProfile.Listener l) {
        if(null == l) return;

        if(null == mListeners) return;
        mListeners.remove(l);

    }

    /**
     * Always posts, even from the UI thread, so listeners run later on the handler's thread and
     * not inside the caller.
     */
    public void informListeners(final boolean endToEnd, final int state) {
        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                informListeners_inui(endToEnd, state);
            }
        });
    }

    /**
     * Counts non-null entries; an exception during iteration ends the count with the value reached
     * so far.
     */
    private int listenerCount() {
        if(null == mListeners) return 0;
        Iterator<GalvoliaProfile.Listener> i = mListeners.iterator();
        int count = 0;
        try{
            while (i.hasNext()) {
                GalvoliaProfile.Listener l = i.next();
                if(null == l) continue;
                count++;
            }
        }
        catch(Exception ex){}

        return count;
    }

    public void disableProfileSync() {
        // Only publishable profiles call into the native API here; a user profile (groupid 0) is
        // passed to it as id 1.
        if(!canPublish()) return; //for sync contacts
        long lgroupid = groupid;
        if(lgroupid <= 0) lgroupid = 1;
        Galvolia.getNativeApi().disable_contact_sync(lgroupid);
    }

    private void overrideNameInternal(String name) {
        // No notice is sent when the name is unchanged; otherwise the manager learns of the change
        // before the field is set, and listeners after.
        if(!GalvoliaUtils.stringChanged(alternateName, name, false)) return;
        Galvolia.getProfileManager().onProfilesChanged();

        alternateName = name;
        informListeners();

    }

    /**
     * The profile manager is told first, then each listener. An exception from a listener ends the
     * loop, so later listeners are not called.
     */
    private void informListeners_inui(boolean endToEnd, int state) {
        ProfileManager pm = Galvolia.getProfileManager();
        GalvoliaProfile profile = (GalvoliaProfile) this;
        if(null != pm) {
            if (endToEnd) {
                pm.onEndToEndEncryption(profile, state);
            } else
                pm.onProfileUpdated(profile);
        }

        if(null == mListeners) {return;}

        Iterator<GalvoliaProfile.Listener> i = mListeners.iterator();
        try{
        while (i.hasNext()) {
            GalvoliaProfile.Listener l = i.next();
            if(null == l) continue;
            if(endToEnd) l.GalvoliaProfile_onEndToEndEncryption(profile, state);
            else
                l.GalvoliaProfile_onUpdate(profile);
        }
        }catch (Exception ex)
        {}
    }

    public boolean isLookedup() {
        return (lookupTimestamp > 0);
    }

    /**
     * Runs on every getter. The phone-book step needs no override name, a non-private profile,
     * enabled phone contacts and no earlier phone-book lookup; customizeProfile then runs on each
     * call for GalvoliaProfile instances.
     */
    private void lookup() {

        if(!hasAlternateName) {
            if(!phoneBookLookedup && !privateProfile && Galvolia.getPhoneContactsManager().isEnabled()) {
                phoneBookLookedup = true;
                GalvoliaPhoneContact contact = Galvolia.getPhoneContactsManager().lookupContact(address);
                if(null != contact) overrideFromContactName(contact.name);
            }
        }

        if(!(this instanceof GalvoliaProfile)) return;

        Galvolia.getProfileManager().customizeProfile((GalvoliaProfile)this);
    }

    public boolean isSet(int flag) {
        // True when any of the given bits is set; for example, isSet(0x2080) is true if either
        // 0x2000 or 0x80 is set.
        return ((this.flag & (long)flag) > 0);
    }

    public boolean isSelfProfile() {
        return ((flag & FLAG_SELFPROFILE) == FLAG_SELFPROFILE);
    }

    public boolean isSyncFlagSet(int syncflag) {
        return ((syncFlags & (long)syncflag) > 0);
    }

    public boolean isDeleted() {
        return isSet(FLAG_DELETED);
    }

    public boolean isMuted() { return isSet(FLAG_MUTE); }
    public boolean isHidden() { return isSet(FLAG_HIDDEN); }
    public boolean isMarked() { return isSet(FLAG_MARKED); }

    public boolean isActive() {
        // Because isSet matches any bit in the mask, the profile is inactive if it is either not a
        // member or deleted.
        return !isSet(FLAG_NOTMEMBER|FLAG_DELETED);
    }

    public void subscribe(boolean subscribe) {
        // Subscription and contact flags apply only to profiles this client cannot publish; for
        // publishable ones these calls do nothing.
        if(canPublish()) return;

        enableSyncFlag(SYNCFLAG_SUBSCRIBE, subscribe);
    }

    public void setContact(boolean contact) {
        if(canPublish()) return;

        enableSyncFlag(SYNCFLAG_CONTACT, contact);
    }

    public void setPrivate(boolean privateProfile) {
        this.privateProfile = privateProfile;
    }

    public void favorite(boolean favorite) {
        enableSyncFlag(SYNCFLAG_FAVORITE, favorite);
    }

    /**
     * Both stream and URI variants always return false and leave the image unchanged.
     */
    public boolean setImageFromUri(Uri uri, boolean setoriginal, boolean remoteUseOriginal) {
        return false;
    }

    public boolean setImageFromSteam(InputStream is, boolean setoriginal, boolean remoteUseOriginal) {

        return false;
    }

    public boolean setImageFromFile(String fn) {
        return setImageFromFile(fn, 0);
    }

    public boolean setImageFromFile(String fn, int index) {
        return setImageFromFile(fn, index, 0);
    }

    /**
     * Returns false if the file is missing or cannot be decoded; otherwise the decoded bitmap goes
     * through setImage, whose own result is not returned.
     */
    public boolean setImageFromFile(String fn, int index, int visibility) {
        if (!Galvolia.fileExists(fn)) return false;
        Bitmap b = loadImage(fn);
        if (null != b) {
            setImage(b, index, visibility);
            return true;
        }

        return false;
    }

    public boolean setImageUrl(String url) {
        return setImageUrl(url, 0);
    }

    public String getImageUrlKey(int index) {
        return Galvolia.getProfileManager().getImageKey(index);
    }

    public boolean setImageUrl(String url, int index) { return setImageUrl(url, index, 0);}
    public boolean setImageUrl(String url, int index, int visibility) {
        // Visibility is recorded only when the image cache accepts the URL.
        boolean ret = mProfileImages.setUrl(index, url);
        if(!ret) return ret;
        setProfileFieldVisibility(Galvolia.getProfileManager().getImageKey(index), visibility);
        return true;
    }

    public void emptyImageCache() {}

    public void replaceImage(int index, Bitmap bitmap) {
    }

    /**
     * Removes every stored field with the "m_im_" prefix and resets the image counters.
     */
    public void deleteImages() {
        createWriteObject();
        this.mProfileData.removeKeysWithPrefix("m_im_");
        mProfileImages.resetCounters();
    }


    public boolean canPublish() {
        // Self profiles can always publish. Group profiles need bit 0x1 in groupAdminFlags, and
        // user profiles of others never can.
        if(selfProfile || (flag & FLAG_SELFPROFILE) > 0) return true;

        // group profiles can only be published by permitted admins
        return (groupid > 0 && (groupAdminFlags & 1) > 0);
    }

    public boolean canUpdate() {
        // Only a publishable profile with a save in progress blocks updates.
        if(canPublish() && saveInProgress) return false;
        return true;
    }

    public boolean isSaveInProgress() {
        return saveInProgress;
    }
    public void sendTyping() {
        // Each call builds a new GalvoliaPresence; the cast requires this object to be a
        // GalvoliaProfile, else a ClassCastException is thrown.
        GalvoliaPresence presence = new GalvoliaPresence((GalvoliaProfile) this);
        presence.sendTyping();
    }

    public void sendJoined() {
        GalvoliaPresence presence = new GalvoliaPresence((GalvoliaProfile) this);
        presence.sendJoined();
    }

    public void sendLeft() {
        GalvoliaPresence presence = new GalvoliaPresence((GalvoliaProfile) this);
        presence.sendLeft();
    }


    public boolean isVideoCallInProgress() {
        // The native result is read as bits: 0x2 is tested for video and 0x1 for voice, and any
        // non-zero value counts as some call.
        return ((Galvolia.getNativeApi().is_call_inprogress(uid, groupid) & 2) > 0);
    }

    public boolean isVoiceCallInProgress() {
        return ((Galvolia.getNativeApi().is_call_inprogress(uid, groupid) & 1) > 0);
    }

    public boolean isCallInProgress() {
        return (Galvolia.getNativeApi().is_call_inprogress(uid, groupid) > 0);
    }

    public void informListenersIfPending() {
        if(updateListenerPending)
            informListeners();
    }

    /**
     * While a lookup is running the notice is only marked pending; otherwise the pending mark is
     * cleared and a normal update is posted.
     */
    public void informListeners() {
        if(lookupInProgress) {
            updateListenerPending = true;
            return;
        }

        updateListenerPending = false;
        informListeners(false, 0);
    }

    public String getName() {
        // Order of preference: override name, stored name, looked-up temporary name, then "Group "
        // plus the id (for example "Group 42" for groupid 42), else "".
        lookup();

        if(!TextUtils.isEmpty(alternateName))
            return alternateName;

        String name = getString(nameJsonKey, "");
        if(!TextUtils.isEmpty(name))
            return name;

        // The lookup timestamp is stamped before the call, so a failed lookup is not retried until
        // the manager's reset timestamp moves past it.
        if(TextUtils.isEmpty(temporaryName) && nameLookupTimestamp < Galvolia.getProfileManager().getLookupResetTimestamp()) {
            nameLookupTimestamp = Galvolia.getTimestamp();
             temporaryName = Galvolia.getProfileManager().lookupName((GalvoliaProfile)this);
             if(!TextUtils.isEmpty(temporaryName)) {
                 informListeners();
             }
        }

        if(!TextUtils.isEmpty(temporaryName))  {
            return temporaryName;
        }

        if(groupid > 0)
            return "Group " + groupid;

        return "";
    }

    public String getFirstName() {
        // An empty or null name is returned as is, without calling Galvolia.getFirstName.
        String name = getName();
        if(TextUtils.isEmpty(name))
            return name;

        name = Galvolia.getFirstName(name);

        return name;
    }

    public String getNameOrAddress() {
        String name = getName();
        if(!TextUtils.isEmpty(name)) return name;
        // May return null when there is no name and no address.
        return address;
    }

    public String getFirstNameOrAddress() {
        String name = getFirstName();
        if(!TextUtils.isEmpty(name)) return name;
        return address;
    }


    public GalvoliaProfileImage getImage() {
        lookup();

        // Passing null asks the cache for its first available image; if none is found, the
        // manager's shared default image is returned.
        GalvoliaProfileImage bitmap = mProfileImages.getNext(null);
        if(null != bitmap) return bitmap;

        return Galvolia.getProfileManager().defaultImage;
    }

    public GalvoliaProfileImage getImage(int index) {
        // Any negative index means "first available", the same as getImage().
        if(index < 0) return getImage();

        lookup();

        // Asks the cache to move to this slot before reading it without forcing a load (false).
        mProfileImages.nextBitmap(index);
        GalvoliaProfileImage bitmap = mProfileImages.getImage(index, false);
        if(null != bitmap) return bitmap;

        return Galvolia.getProfileManager().defaultImage;
    }

    public void prefetchImage() {
        mProfileImages.preloadFirst();
    }

    public boolean prefetchImages() {
        return mProfileImages.loadMissing();
    }

    public boolean setImage(Bitmap bitmap) {
        return setImage(bitmap, 0);
    }

    public boolean setImage(Bitmap bitmap, int index) { return setImage(bitmap, index, 0); }
    public boolean setImage(Bitmap bitmap, int index, int visibility) {
        // Done before the bitmap is saved, so the native sync call happens even if saving fails.
        disableProfileSync();
        if(!mProfileImages.saveBitmap(index, bitmap)) return false;

        // A saved bitmap replaces any temporary looked-up image; visibility is recorded under the
        // image key of this slot.
        temporaryImage = null;
        dirty = true;
        setProfileFieldVisibility(Galvolia.getProfileManager().getImageKey(index), visibility);
        return true;
    }


    public void setImageObject(int index, Object image) {
        // Keyed by hash_code plus slot, so the objects live in the shared store rather than in
        // this profile.
        Galvolia.getProfileManager().getImageObjectStore().put(hash_code, index , image);
    }

    public Object getImageObject(int index) {
        return Galvolia.getProfileManager().getImageObjectStore().get(hash_code, index);
    }

    public boolean getBoolean(String key, boolean def) {
        lookup();
        return mProfileData.getBoolean(key, def);
    }
    public void setBoolean(String key, boolean val) {
        setBoolean(key, val,0);
    }
    public void setBoolean(String key, boolean val, int visibility) {
        // Ensures the store and, for non-publishable profiles, its local layer exist; the value is
        // written only if it changed.
        createWriteObject();
        mProfileData.putBoolIfChanged(key, val);
        setProfileFieldVisibility(key, visibility);
    }

    public double getDouble(String key, double def) {
        lookup();
        return mProfileData.getDouble(key, def);
    }
    public void setDouble(String key, double val) { setDouble(key, val , 0); }
    public void setDouble(String key, double val, int visibility) {
        createWriteObject();
        mProfileData.putDoubleIfChanged(key, val);
        setProfileFieldVisibility(key, visibility);
    }

    public String getString(String key, String def) {
        lookup();
        return mProfileData.getString(key, def);
    }
    public void setString(String key, String val) { setString(key, val,0); }

    public void setString(String key, String val, int visibility) {
        // Keys that are empty or start with "m_" are silently refused; that prefix is shared by
        // nameJsonKey and the "m_im_" keys that deleteImages clears.
        if(TextUtils.isEmpty(key) || key.startsWith("m_"))
                return;
        setStringInternal(key, val);
        setProfileFieldVisibility(key, visibility);
    }

    /**
     * Non-empty values are trimmed before storing. A null or empty value removes the key.
     */
    public void setStringInternal(String key, String val) {
        createWriteObject();
        if(!TextUtils.isEmpty(val)) {
            val = val.trim();
        }
        mProfileData.putStringIfChanged(key, val);
    }

    /**
     * A negative visibility, or one past the last data block (PROFILE_MAX_DATAS or more), leaves
     * the map untouched, and 0 removes the entry so the field falls back to block 0. The map is
     * created lazily on the first non-zero level, and only publishable profiles record levels.
     */
    public synchronized void setProfileFieldVisibility(String key, int visibility) {
        // For example, visibility 3 on a publishable profile stores key to 3, and save moves the
        // field into block 3.
        if(visibility < 0 || visibility >= PROFILE_MAX_DATAS) return;

        if(!canPublish()) return;

        if(null == visibilityMap && visibility > 0)
            visibilityMap = new HashMap<>();

        if (null == visibilityMap) return;
        if (0 == visibility) {
            visibilityMap.remove(key);
            return;
        }

        visibilityMap.put(key, (long) visibility);

    }


    public int getInt(String key, int def) {
        lookup();
        return mProfileData.getInt(key, def);
    }

    public void setInt(String key, int val) { setInt(key, val,0); }
    public void setInt(String key, int val, int visibility) {
        createWriteObject();
        mProfileData.putIntIfChanged(key, val);
        setProfileFieldVisibility(key, visibility);
    }

    public long getLong(String key, long def) {
        lookup();
        return mProfileData.getLong(key, def);
    }

    public void setLong(String key, long val) { setLong(key, val, 0); }
    public void setLong(String key, long val, int visibility) {
        createWriteObject();
        mProfileData.putLongIfChanged(key, val);
        setProfileFieldVisibility(key, visibility);
    }

    public Object getValue(String key) {
        lookup();
        return mProfileData.getValue(key);
    }

    public int hasValue(String key) {
        lookup();
        return mProfileData.getValueType(key);
    }

    public Map<String, Object> getValues() {
        lookup();
        return mProfileData.getValues();
    }

    public void removeValue(String key) {
        // The key also loses its visibility level, so a later value under the same key starts in
        // block 0.
        if(mProfileData != null) {
            mProfileData.removeValue(key);
            if (visibilityMap != null) visibilityMap.remove(key);
        }
    }

    public GalvoliaMessage newMessage() {
        // initDefaults runs before the message is returned.
        GalvoliaMessage msg = new GalvoliaMessage((GalvoliaProfile) this);
        msg.initDefaults();
        return msg;
    }

    public GalvoliaPresence newPresence() {
        return new GalvoliaPresence((GalvoliaProfile) this);
    }

    public GalvoliaReadSession createReadSession(Galvolia.MessageListener listener) {
        // Marks the profile as used and starts loading missing images before the session is
        // created.
        setInUse();
        prefetchImages();
        return new GalvoliaReadSession((GalvoliaProfile) this, listener);
    }

    public boolean isProfileSynced() {
        return isSet(FLAG_HASPROFILE);
    }

    public boolean isGroup() {
        return (groupid > 0);
    }

    public void toggleFlag(int flag) {
        // Works on a single bit or on a mask: every given bit is set if none was set, and cleared
        // if any was set.
        enableFlag(flag, !isSet(flag));
    }

    public void toggleHidden() {
        setHidden(!isHidden());
    }

    public void toggleMuted() {
        setMuted(!isMuted());
    }

    public void toggleMark() {
        toggleFlag(FLAG_MARKED);
    }

    public void enableFlag(int flag, boolean enable) {
        // Changes only the in-memory bits and does not mark the profile dirty; callers that need a
        // save set dirty themselves.
        if(enable) this.flag = this.flag | (long)flag;
        else this.flag = this.flag & (~(long)flag);
    }

    public void enableSyncFlag(int syncFlag, boolean enable) {
        dirty = true;
        if(enable) this.syncFlags = this.syncFlags | (long)syncFlag;
        else this.syncFlags = this.syncFlags & (~(long)syncFlag);
    }

    public void setMuted(boolean m) {
        dirty = true;
        enableFlag(FLAG_MUTE, m);
    }

    public void setMarked(boolean mark) {
        enableFlag(FLAG_MARKED, mark);
    }

    public void setHidden(boolean hide) {
        dirty = true;
        // The manager is told before the flag changes.
        Galvolia.getProfileManager().onProfilesChanged();
        enableFlag(FLAG_HIDDEN, hide);
    }

    public void archive(boolean archive) {
        enableSyncFlag(SYNCFLAG_ARCHIVED, archive);
    }

    public void setSyncType(int type) {
        syncType = type;
    }

    public void setVisibility(int visibility) {
        if(visibility != this.visibility)
            dirty = true;
        this.visibility = visibility;
    }

    public void setName(String name) {
        // Goes through setStringInternal, which bypasses the "m_" key guard in setString.
        setStringInternal(nameJsonKey, name);
        Galvolia.getProfileManager().onProfilesChanged();
    }

    public void setOverrideName(String name) {
        hasAlternateName = true;
        overrideNameInternal(name);
    }

    public void setTemporaryName(String name) {
        // Unchanged names are ignored, so no notice is sent for them.
        if(!GalvoliaUtils.stringChanged(temporaryName, name, false)) return;
        temporaryName = name;
        Galvolia.getProfileManager().onProfilesChanged();
        informListeners();
    }

    public boolean isUpdateRealtime() {
        return realtime;
    }

    public long getUid() {
        return uid;
    }

    public long getGroupId() {
        return groupid;
    }



    public String getAddress() {
        // The self profile uses the global address; every other profile uses the address field,
        // which may be null.
        if(!selfProfile)
            return address;

        return Galvolia.getAddress();
    }



    public boolean isUserTyping(long profileid) {
        // The typing, online and chatting checks are asked only for user profiles; group profiles
        // always get false.
        if(groupid > 0) return false;
        return (Galvolia.getNativeApi().is_typing(address, profileid) > 0);
    }

    public boolean isUserOnline() {
        if(groupid > 0) return false;
        return (Galvolia.getNativeApi().is_online(address) > 0);
    }

    public boolean isUserChatting(long profileid) {
        if(groupid > 0) return false;
        return (Galvolia.getNativeApi().is_joined(address, profileid) > 0);
    }

    /**
     * The cached GalvoliaDateTime is created once using double-checked locking and is reused.
     * Callers get the same object, updated in place. A timestamp of 0 means the user has not been
     * seen and returns null.
     */
    public GalvoliaDateTime getUserLastSeen() {
        if(groupid > 0 || selfProfile) return null;

        long ts = Galvolia.getNativeApi().get_lastseen(address);
        if(0 == ts) return null;

        if(null == mLastSeen) {
            synchronized (this) {
                if (null == mLastSeen)
                    mLastSeen = new GalvoliaDateTime();
            }
        }
        mLastSeen.setTimestamp(ts);
        return mLastSeen;
    }

    public boolean isValidDestination() {
        // Sending to the self profile is refused, a group always counts as valid, and a user
        // profile needs a non-empty address.
        if(isSelfProfile()) return false;
        if(isGroup()) return true;
        return TextUtils.isEmpty(address) ? false : true;
    }

    public boolean isSyncedProfileRecent() {
        return isSet(FLAG_HASUPDATE);
    }

    public void broadcastChanges() {
        informListeners();
    }

    public void informPublishListeners(final boolean status) {
        // Runs at once on the UI thread; from any other thread it is posted to the handler.
        if(Galvolia.isUiThread()) {
            informPublishListeners_ui(status);
            return;
        }
        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                informPublishListeners_ui(status);
            }
        });
    }

    /**
     * Same loop as update notices: nulls are skipped, and an exception ends the loop for the
     * remaining listeners.
     */
    public void informPublishListeners_ui(boolean status) {
        if(null == mListeners) return;
        Iterator<GalvoliaProfile.Listener> i = mListeners.iterator();
        try{
            while (i.hasNext()) {
                GalvoliaProfile.Listener l = i.next();
                if(null == l) continue;
                l.GalvoliaProfile_onPublish((GalvoliaProfile)this, status);
            }
        }
        catch(Exception ex){}
    }

    public void reset() {
        synchronized (this) {
            createWriteObject();
            // A publishable profile loses all data and gets an empty visibility map if it had one;
            // other profiles keep the synced data and lose only the local layer.
            if(canPublish()) {
                mProfileData = new ProfileData();
                if(null != visibilityMap)
                    visibilityMap = new HashMap<>();
            } else {
                mProfileData.setLocalData(new ProfileData());
            }

            mProfileImages.resetCounters();
        }
    }

    public void resetAccessLevels() {
        synchronized (this) {
            // Replaced only if it exists, so profiles with no levels stay with a null map.
            if(null != visibilityMap)
                visibilityMap = new HashMap<>();
        }
    }

    public void removeLocalProfile() {
        // Clears the local layer here and in native storage, then re-reads the profile in the
        // background.
        mProfileData.setLocalData(new ProfileData());
        Galvolia.getNativeApi().delete_contact(address, groupid, 1);
        reload();
    }

    public void removeSyncedProfile() {
        Galvolia.getNativeApi().delete_contact(address, groupid, 2);

        // Keeps the local layer while all synced data is dropped.
        ProfileData localProfile = mProfileData.getLocalData();
        mProfileData = new ProfileData();
        mProfileData.setLocalData(localProfile);
        reload();
    }

    public void remove() {
        // Clears image slot 0 before the native delete and the blank copy in deleteUserProfile;
        // the data store is then replaced again.
        setImage(null);
        Galvolia.getNativeApi().delete_contact(address, groupid, 3);
        deleteUserProfile(); 
        mProfileData = new ProfileData();
        reload();
    }

    public void reload() {
        // The native read runs on a worker thread, so the profile is still in its old state when
        // reload returns.
        Galvolia.runInThread(new Runnable() {
            @Override
            public void run() {
                Galvolia.getNativeApi().read_contact(address, groupid, 1, 0);
            }
        });
    }

    public void overrideFromContactName(String name) {
        // An override set by setOverrideName always wins over a contact name.
        if(hasAlternateName) return;
        overrideNameInternal(name);
    }

    public void setDeleted() {
        dirty = true;
        enableFlag(FLAG_DELETED, true);
    }

    /**
     * Used for deletions that should not trigger a save; group admin rights are dropped so
     * canPublish becomes false for groups.
     */
    public void setDeletedNotDirty() {
        enableFlag(FLAG_DELETED,true);
        groupAdminFlags = 0;
        informListeners();
    }

    public void setNotMemberNotDirty() {
        // Listeners are told only when the not-member bit is newly set.
        boolean set = isSet(FLAG_NOTMEMBER);
        enableFlag(FLAG_NOTMEMBER, true);
        groupAdminFlags = 0;
        if(!set)
            informListeners();
    }

    /**
     * Resets the profile by copying a blank GalvoliaProfile over it and saving. The self profile is
     * never wiped this way.
     */
    public void deleteUserProfile() {
        if(selfProfile) return;
        mProfileImages.resetCounters();

        // copyFrom takes uid and groupid only when positive, so a blank profile whose ids are 0
        // leaves this profile's ids in place.
        Profile dummy = new GalvoliaProfile();
        copyFrom(dummy);

        save();
    }


    public void copyFrom(Profile o) {

        // Zero or negative ids in the source never overwrite this profile's ids.
        long val = o.uid;
        if(val > 0)
            uid = val;

        val = o.groupid;

        if(val > 0)
            groupid = val;

        flag = o.flag;
        syncFlags = o.syncFlags;
        groupAdminFlags = o.groupAdminFlags;

        realtime = o.realtime;
        // This profile's own local layer wins; the source's is used only when this one has none.
        ProfileData localData = null;
        if(null != mProfileData)  localData = mProfileData.getLocalData();
        if(null == localData && null != o.mProfileData)
            localData = o.mProfileData.getLocalData();

        // Assigns the source's store object itself, so both profiles then share one ProfileData.
        if(null != o.mProfileData)
            mProfileData = o.mProfileData;
        else if(null != mProfileData)  mProfileData = new ProfileData();


        // The local layer is reattached only when this profile cannot publish, judged after the
        // flags above were copied.
        if(!canPublish())
            mProfileData.setLocalData(localData);

        newProfile = false;

        // Lookups are stamped 0, so the next getName and image lookup query the manager again.
        lookupTimestamp = 0;
        nameLookupTimestamp = 0;
        imageLookupTimestamp = 0;

        onUpdate();

        mProfileImages.maxIndex = o.mProfileImages.maxIndex;
    }

    public void transferCompleted() {
        // Resumes a save that stopped to wait for image uploads; force skips the in-progress check
        // and keeps the retry state.
        if(saveInProgress)
            save(true);
    }

    public void transferFailed(int module, int error) {

        // Only the first failure is reported per save; publish listeners get false and a new save
        // becomes possible.
        if(transferFailed) return;

        transferFailed = true;

        informPublishListeners(false);
        saveInProgress = false;
    }

    public boolean publish() {
        if(!canPublish()) return false;
        return save();
    }

    public boolean save() {
        return save(false);
    }

    private synchronized  void createWriteObject() {
        // Every setter calls this before writing, so the store and the local layer for
        // non-publishable profiles exist.
        if(null == mProfileData) mProfileData = new ProfileData();
        if(!canPublish() && null == mProfileData.getLocalData()) {
            mProfileData.setLocalData(new ProfileData());
        }
    }

    public boolean save(boolean force) {
        synchronized (this) {
            // Without force, a second save while one is running returns false and does nothing.
            if(saveInProgress && !force) return false;
            saveInProgress = true;
            transferFailed = false;
        }

        if(canPublish()) {
            // A fresh save clears the image retry state first. While uploads are pending, save
            // returns false with saveInProgress still true, and transferCompleted retries it.
            if(!force)
                mProfileImages.clearRetryState();

            mProfileImages.preloadAll();
            if (!mProfileImages.isIdle())
                return false;
        }

        disableProfileSync();
        JNIAPI.JniProfile p = new JNIAPI.JniProfile();

        if(canPublish()) {
            // Only publishable profiles send the name, first image URL, status, info and "other"
            // fields as separate members; others send only data blocks.
            p.name = JNIAPI.JniBytes.createInstance(getString(nameJsonKey, null));
            p.imageUrl = JNIAPI.JniBytes.createInstance(mProfileImages.getRawString(0));
            p.status = JNIAPI.JniBytes.createInstance(getString("status", null));
            p.info = JNIAPI.JniBytes.createInstance(getString("info", null));
            p.custom = JNIAPI.JniBytes.createInstance(getString("other", null));
        } else {
            createWriteObject();
        }

        p.data = new JNIAPI.JniBytes[PROFILE_MAX_DATAS];
        ProfileData profileData = mProfileData;
        if(null != visibilityMap && canPublish() && !visibilityMap.isEmpty()) {
            // move each field with a visibility level into the data block of that level
            profileData = mProfileData.clone();
            ProfileData[] data = new ProfileData[PROFILE_MAX_DATAS];

            Iterator<Map.Entry<String, Long>> it = visibilityMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, Long> pair = it.next();
                String key = pair.getKey();

                // The visibility value is used directly as an array index; setProfileFieldVisibility
                // records only 0..PROFILE_MAX_DATAS-1 (0..7).
                int index = (int)pair.getValue().longValue();
                if(null == data[index]) data[index] = new ProfileData();
                try{
                    // Each field is moved out of the clone into its block; fields with no level
                    // remain in the clone, which becomes block 0 below.
                    Object object = profileData.get(key);
                    data[index].put(key, object);
                    profileData.remove(key);
                } catch (Exception e) {};
            }

            for(int i = 0; i < PROFILE_MAX_DATAS; i++) {
                ProfileData m = data[i];
                if(null == m) continue;
                p.data[i] = JNIAPI.JniBytes.createInstance(m.toJson());
            }
        }

        // Block 0 is always written, even when the visibility map is empty or null.
        p.data[0] = JNIAPI.JniBytes.createInstance(profileData.toJson());


        p.address = JNIAPI.JniBytes.createInstance(address);
        p.uid = uid;
        p.groupid = groupid;

        p.flags = flag;
        p.syncFlags = syncFlags;
        p.visibility = visibility;
        p.accessLevel = GalvoliaContactSynchronizer.toAccessBitmask(isSyncFlagSet(SYNCFLAG_CONTACT), accessLevels);
        p.syncType = syncType;

        p.groupFlags = groupFlags;
        p.groupAdminFlags = groupAdminFlags;

        // State is cleared before the native call, so a new save can start as soon as set_profile
        // is made.
        dirty = false;
        mProfileData.setChanged(false);
        saveInProgress = false;

        Galvolia.getNativeApi().set_profile(p);

        // Temporary sync flags were already copied into p, so they reach native code once and are
        // cleared here.
        syncFlags &= ~(SYNCFLAG_TEMPFLAGS);
        informListeners();

        if(canPublish())
            informPublishListeners(true);

        return true;
    }

    public void setProfileAccessLevels(int[] levels) {
        if(canPublish()) return;
        accessLevels = levels;
    }

    private Bitmap loadImage(String path) {
        try{
        BitmapScaler.ImageInfo ii = new BitmapScaler.ImageInfo();
        // Decodes scaled to a side of imageProp.width (800) in CROP mode; any exception gives
        // null.
        return BitmapScaler.decodeScaledToSide(path, imageProp.width, BitmapScaler.ScaleMode.CROP, ii);
        } catch (Exception e) {
            return null;
        }

    }

    private void setTemporaryImage(Bitmap image) {
        temporaryImage = image;
        // A thumbnail is made natively for a non-null image; clearing the image also clears the
        // thumbnail, and only a non-null image sends a notice.
        if(null != temporaryImage)
            temporaryTn = Galvolia.getNativeApi().profile_image_create_thumbnail(temporaryImage);
        else
            temporaryTn = null;

        if(null != temporaryImage)
            informListeners();
    }

    private void getTemporaryImages() {

        // Uses <= where getName uses <, so with both timestamps 0 the first call still looks up; a
        // found image becomes the temporary image.
        if (imageLookupTimestamp <= Galvolia.getProfileManager().getLookupResetTimestamp()) {
            imageLookupTimestamp = Galvolia.getTimestamp();
            Bitmap b = Galvolia.getProfileManager().lookupImage((GalvoliaProfile)this);
            if (null != b) {
                setTemporaryImage(b);
                return;
            }
        }
    }

}
