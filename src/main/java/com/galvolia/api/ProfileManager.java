/*
 * Holds profiles in a concurrent map keyed by a "g-" group id or a "u-" address, plus a self
 * profile kept outside the map. resolveProfile returns the self profile for its own address, can
 * create and save a missing profile, and then runs customizeProfile so a customization listener
 * can supply names and images. saveProfile and deleteProfile bump lastModified, which makes
 * getSortedProfiles rebuild its cached, filtered, name-sorted list. A ten-entry recent list and
 * listener notifications sit alongside, and createProfileFromJni turns a native record into an
 * unsaved profile.
 */
package com.galvolia.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.TextFormatHelpers;

public class ProfileManager {
    public static final String TAG = "ProfilesManager";
    
    /**
     * Written under the object lock but read without it by getAllProfiles and the first lookup in
     * resolveProfile.
     */
    private ConcurrentHashMap<String, GalvoliaProfile> profilesByAddress = new ConcurrentHashMap<>();
    /**
     * Valid only while sortedAt is later than lastModified; every caller receives this same list
     * instance.
     */
    private ArrayList<GalvoliaProfile> sortedCache = null;
    private ArrayList<GalvoliaProfile> recentProfiles = new ArrayList<>();
    private GalvoliaSelfProfile selfProfile = null;
    private Galvolia.ProfileCustomizationListener customizationListener = null;
    private JNIAPI jniApi = null;
    /**
     * Profiles whose lookupTimestamp is older than this are customized again.
     */
    private long initTimestamp = 0;
    private BitmapCache bitmapCache = new BitmapCache();
    private ArrayList<String> imageKeys = new ArrayList<>(8);
    private ObjectParcelStore imageObjectStore = new ObjectParcelStore();
    protected GalvoliaProfileImage defaultImage = new GalvoliaProfileImage(null, 0);
    protected final int fullMask = 0xffffff;

    private long lastModified = 0;
    private State state = new State();
    private long sortedAt = 0;
    private boolean filterHidden = false;
    private Set<Galvolia.ProfileListener> profileListeners;
    private Set<Galvolia.EndToEndEncryptionListener> encryptionListeners;

    /**
     * The listener sets are kept by reference, so later changes to them reach the notify loops.
     */
    public ProfileManager(JNIAPI jniApi, Set<Galvolia.ProfileListener> profileListeners, Set<Galvolia.EndToEndEncryptionListener> encryptionListeners) {
        this.jniApi = jniApi;
        this.profileListeners = profileListeners;
        this.encryptionListeners = encryptionListeners;
        updateInitTimestamp();
    }

    public BitmapCache getBitmapCache() { return bitmapCache; }


    /**
     * Replaces any earlier self profile and registers it in the image store only, so map lookups
     * never find it; resolveProfile returns it by address instead.
     */
    public void createSelfProfile() {
        selfProfile = new GalvoliaSelfProfile();
        selfProfile.selfProfile = true;

        selfProfile.address = Galvolia.getAddress();
        selfProfile.uid = Galvolia.getUid();
        selfProfile.flag |= Profile.FLAG_SELFPROFILE;

        getImageObjectStore().put(selfProfile.getHashCode(), fullMask, selfProfile);
    }

    public synchronized GalvoliaProfile getProfile(String key) {
        return profilesByAddress.get(key);
    }

    public long getLookupResetTimestamp() {
        return initTimestamp;
    }

    /**
     * Returns null when no listener is set, the profile is private, or the listener throws.
     */
    public String lookupName(GalvoliaProfile profile) {
        if(null == customizationListener || profile.privateProfile) return null;

        try {
            return customizationListener.Galvolia_onGetProfileName(profile);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes whatever is stored under the argument's key, which may be another instance, and
     * calls setDeletedNotDirty on that stored one.
     */
    public synchronized void deleteProfile(GalvoliaProfile profile) {
        String key = getProfileKey(profile);
        Profile p = getProfile(key);
        if(null == p) return;
        profilesByAddress.remove(key);
        lastModified = Galvolia.getTimestamp();
        p.setDeletedNotDirty();
        invalidateSortedCache();
    }

    public synchronized ArrayList<GalvoliaProfile> getSortedProfiles() {
        // Rebuilds unless the cache exists and is strictly newer than the last change, so a change
        // in the same timestamp tick still forces a rebuild.
        if(sortedAt > lastModified && null != sortedCache) return sortedCache;
        sortedAt = Galvolia.getTimestamp();

        ArrayList<GalvoliaProfile> contactArray = new ArrayList<GalvoliaProfile> (profilesByAddress.values());

        try {
            Iterator<GalvoliaProfile> iterator = contactArray.iterator();
            while (iterator.hasNext()) {
                GalvoliaProfile p = iterator.next();
                // Unnamed and hidden profiles are always dropped; with filterHidden on, not-member
                // and deleted ones are dropped too.
                if (TextUtils.isEmpty(p.getName()) || (p.flag & Profile.FLAG_HIDDEN) > 0) {
                    iterator.remove();
                } else if (filterHidden) {
                    if ((p.flag & (Profile.FLAG_NOTMEMBER | Profile.FLAG_DELETED)) > 0) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {}

        Collections.sort(contactArray, new Comparator<Profile>() {
            @Override
            public int compare(Profile p1, Profile p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });

        sortedCache = contactArray;

        return contactArray;
    }

    public ArrayList<GalvoliaProfile> getAllProfiles() {
        return new ArrayList<GalvoliaProfile> (profilesByAddress.values());
    }

    public int getProfileListenerCount(){
        if (profileListeners != null) return profileListeners.size();
        return 0;
    }

    public ObjectParcelStore getImageObjectStore(){ return imageObjectStore; }

    /**
     * lastModified, the generation and the listeners stay; sortedAt 0 forces a rebuild and a new
     * self profile is created.
     */
    public synchronized void reset(){
        profilesByAddress.clear();
        sortedCache = null;
        recentProfiles.clear();
        sortedAt = 0;
        createSelfProfile();
    }

    /**
     * Moving this forward makes every profile with an older lookupTimestamp eligible for
     * customizeProfile again.
     */
    public void updateInitTimestamp() {
        initTimestamp = Galvolia.getTimestamp();
    }

    public synchronized void invalidateSortedCache() {
        sortedAt = 0;
    }

    /**
     * Called after a change that can move or hide profiles in the sorted view (name, hidden,
     * deleted or not-member flags). The view is rebuilt on its next use, and the generation moves
     * on, so image caches reset afterwards check their images again.
     */
    public synchronized void onProfilesChanged() {
        lastModified = Galvolia.getTimestamp();
        state.generation++;
        invalidateSortedCache();
    }

    public State getState() {
        return state;
    }

    /**
     * Change count of the profile list: starts at 0 and grows by one on each onProfilesChanged.
     */
    public static class State {
        private long generation = 0;

        public long getGeneration() {
            return generation;
        }
    }

    /**
     * Needs createSelfProfile to have run first; an address once set is kept, while uid is always
     * reread.
     */
    public void refreshSelfProfile() {
        if(TextUtils.isEmpty(selfProfile.address))
            selfProfile.address = Galvolia.getAddress();

        selfProfile.uid = Galvolia.getUid();
    }

    /**
     * Indexes 0 to 128 inclusive are served, others give null. An empty slot or one past the list
     * end, whose exception is swallowed, is built from "m_im_" and the index and stored after
     * ensureListSize(index + 1), so later calls reuse it.
     */
    public String getImageKey(int index) {
        if(index < 0 || index > 128) return null;

        String imageKey = null;
        try {
            imageKey = imageKeys.get(index);
        } catch (Exception e) {}
        if(!TextUtils.isEmpty(imageKey)) return imageKey;

        imageKey = TextFormatHelpers.appendInt("m_im_", index);
        GalvoliaUtils.ensureListSize(imageKeys, index + 1);
        imageKeys.set(index, imageKey);
        return imageKey;
    }

    public Bitmap lookupImage(GalvoliaProfile p) {

        if(null == customizationListener  || p.privateProfile) return null;

        try {
            return customizationListener.Galvolia_onGetProfileImage(p);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skipped with no listener, for private profiles, while this profile's lookup is already
     * running, or when lookupTimestamp is not older than initTimestamp. The timestamp is recorded
     * only when the listener returns true, so a false result or an exception lets the next call
     * retry. Pending updates are flushed after lookupInProgress is cleared.
     */
    public void customizeProfile(GalvoliaProfile p) {
        if(null == customizationListener)
            return;

        if(p.lookupInProgress || p.privateProfile) return;

        if(p.lookupTimestamp >= initTimestamp)
            return;

        p.lookupInProgress = true;

        try {
            if(customizationListener.Galvolia_onCustomizeProfile(p)) {
                p.lookupTimestamp = Galvolia.getTimestamp();
            }
        } catch (Exception e) {}

        p.lookupInProgress = false;

        p.informListenersIfPending();
    }

    public ArrayList<GalvoliaProfile> getRecentProfiles() {
        return recentProfiles;
    }

    /**
     * Never creates: returns the stored profile, the self profile for the self address, or null.
     */
    public GalvoliaProfile findProfile(String address, long groupId) {
        return resolveProfile(address, groupId, true, true);
    }

    public long getLastModified() {return lastModified;}

    /**
     * Null entries are skipped; the first exception from a listener ends the pass.
     */
    public void onProfileUpdated(GalvoliaProfile p) {
        Iterator<Galvolia.ProfileListener> iterator = profileListeners.iterator();
        try {
            while (iterator.hasNext()) {
                Galvolia.ProfileListener listener = iterator.next();
                if (listener == null) continue;
                listener.Galvolia_onProfileUpdated(p);
            }
        } catch (Exception e) {

        }
    }

    public GalvoliaSelfProfile getSelfProfile() {
        return selfProfile;
    }

    public GalvoliaProfile fetchProfile(String address, long groupid) {
        return resolveProfile(address, groupid, true, false);
    }

    public void setCustomizationListener(Galvolia.ProfileCustomizationListener l) {
        customizationListener = l;
    }

    public boolean isSelfAddress(String address) {
        if(null == selfProfile || null == address) return false;
        return address.equalsIgnoreCase(selfProfile.address);
    }

    private String buildProfileKey(String address, long groupId) {
        // A positive groupId wins and the address is ignored, e.g. groupId 42 gives "g-42".
        // Trimming drops trailing whitespace from an address key.
        String key = (groupId > 0)? "g-"+groupId:TextFormatHelpers.appendString("u-", address);
        key = key.trim();
        return key;
    }

    /**
     * Accepts only non-group profiles; the non-realtime bit is read into realtime and cleared
     * before copying. When the self profile must be created first, listeners hear only of a
     * realtime update; otherwise they always do.
     */
    public boolean updateSelfProfile(Profile profile) {
        if(null != profile && profile.groupid <= 0) {

            profile.realtime = ((profile.flag & 0x4000000L) == 0);
            profile.flag &= ~(0x4000000L);

            boolean inform = true;

            if (null == selfProfile) {
                inform = profile.realtime;
                createSelfProfile();
            }

            selfProfile.copyFrom(profile);
            selfProfile.address = profile.address;
            selfProfile.uid = Galvolia.getUid();

            // Set after copyFrom, so the self flag holds whatever flag was copied in.
            selfProfile.flag |= Profile.FLAG_SELFPROFILE;

            if (inform) selfProfile.informListeners();
            return true;
        }

        return false;
    }

    private String getProfileKey(GalvoliaProfile p) {
        return buildProfileKey(p.address, p.groupid);
    }

    public synchronized boolean saveProfile(GalvoliaProfile p, boolean forceCreate) {

        // The non-realtime bit becomes the realtime field. A forced create or a new non-realtime
        // profile informs nobody; updating a stored profile always informs.
        p.realtime = ((p.flag & 0x4000000L) == 0);

        p.flag &= ~(0x4000000L);
        boolean inform = p.realtime && !forceCreate;

        // The self profile is routed to updateSelfProfile and never enters the map; that reads the
        // non-realtime bit again, so it is put back.
        if(0 == p.groupid && isSelfProfile(p)) {
            if(!p.realtime) p.flag |= 0x4000000L;
            updateSelfProfile(p);
            return true;
        }

        // a user profile needs an address, a group profile must not have one
        if (TextUtils.isEmpty(p.address)) {
            if (0 == p.groupid)
                return false;
        } else if (p.groupid > 0)
            return false;


        p.flag &= ~(Profile.FLAG_SELFPROFILE);

        String key = getProfileKey(p);
        // forceCreate skips the lookup, so any profile already under this key is replaced.
        GalvoliaProfile prof = forceCreate?null:getProfile(key);
        if(null != prof) {
            // A stored profile that refuses updates makes the save fail; otherwise the data is
            // copied in and the stored instance carries on as p.
            if(!prof.canUpdate())
                return false;
            prof.copyFrom(p);
            p = prof;
            inform = true;
        } else {
            profilesByAddress.put(key, p);
            getImageObjectStore().put(p.getHashCode(), fullMask, p);
            p.onUpdate();
        }

        // Zeroing lookupTimestamp lets customizeProfile run for this profile again whenever
        // initTimestamp is above zero.
        p.lookupTimestamp = 0;
        p.nameLookupTimestamp = 0;
        p.imageLookupTimestamp = 0;

        invalidateSortedCache();

        lastModified = Galvolia.getTimestamp();

        if(!inform) return true;
        p.informListeners();

        return true;
    }

    /**
     * Moves a profile to the front, or with removeOnly just drops it. If the exact object is
     * absent, an entry with the same address (case-insensitive) or group id is removed; if that
     * match is already first and removeOnly is false, nothing changes. After adding, an eleventh
     * entry, the oldest, is removed.
     */
    public void updateRecentProfiles(GalvoliaProfile profile, boolean removeOnly) {

        if(null == profile) return;

        if(recentProfiles.indexOf(profile) == 0 && !removeOnly) return;

        if(!recentProfiles.remove(profile)) {
            int count = 0;
            for(Profile r : recentProfiles) {
                if (((!TextUtils.isEmpty(profile.address) && !TextUtils.isEmpty(r.address) && profile.address.equalsIgnoreCase(r.address))
                        || (profile.groupid > 0 && profile.groupid == r.groupid) )){
                    if(count == 0 && !removeOnly)
                        return;
                    recentProfiles.remove(count);
                    break;
                }

                count++;
            }
        }

        if(!removeOnly) {
            recentProfiles.add(0, profile);
            if (recentProfiles.size() > 10) recentProfiles.remove(10);
        }
    }

    public void onEndToEndEncryption(final GalvoliaProfile profile, final int encryption) {

        Set<Galvolia.EndToEndEncryptionListener> listeners =  encryptionListeners;

        Iterator<Galvolia.EndToEndEncryptionListener> iterator = listeners.iterator();
        try {
            while (iterator.hasNext()) {
                Galvolia.EndToEndEncryptionListener listener = iterator.next();
                if (listener == null) continue;
                listener.Galvolia_onEndToEndEncryption(profile, encryption);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does not invalidate the cache; takes effect at the next rebuild.
     */
    public synchronized void setFilterHidden(boolean filterHidden) {
        this.filterHidden = filterHidden;
    }

    /**
     * Saved with forceCreate, so no listener is told and any entry under the key is replaced; the
     * name is set afterwards. A negative syncFlags keeps the default. Returns the stored instance.
     */
    private GalvoliaProfile createProfile(String address, long groupid, String name, int syncFlags) {

        GalvoliaProfile p = (groupid > 0)? new GalvoliaGroupProfile():new GalvoliaProfile();
        p.address = address;
        p.groupid = groupid;
        if(0 == p.groupid)
            p.uid = jniApi.get_uid(address);

        p.newProfile = true;

        if (syncFlags >= 0)
            p.syncFlags = syncFlags;

        saveProfile(p, true);
        p.setName(name);

        return getProfile(buildProfileKey(address, groupid));
    }

    /**
     * The first lookup runs unlocked; under the lock the key is checked again, so concurrent
     * callers for one key create one profile. User addresses trigger native auto sync and sync
     * flags before creation; groups get 0. customizeProfile runs on each map profile returned.
     */
    public GalvoliaProfile resolveProfile(String address, long groupid, boolean createIfNo, boolean existingOnly) {
        GalvoliaProfile p = getProfile(buildProfileKey(address, groupid));
        if(null == p) {
            if(!TextUtils.isEmpty(address) && null != selfProfile && !GalvoliaUtils.stringChanged(address, selfProfile.address, true)) {
                return selfProfile;
            }

            if(existingOnly)
                return null;

            synchronized (this) {
                p = getProfile(buildProfileKey(address, groupid));
                if(null == p) {
                    int syncFlags = 0;
                    if(!TextUtils.isEmpty(address)) {
                        Galvolia.getNativeApi().auto_sync_contact(address, 0);
                        syncFlags = Galvolia.getNativeApi().get_sync_flags(address);
                    }
                    p = createProfile(address, groupid, null, syncFlags);
                }
            }
        }

        customizeProfile(p);

        return p;
    }

    public GalvoliaProfile getProfileByAddress(String address) {
        if(TextUtils.isEmpty(address))
            return null;

        return fetchProfile(address, 0);
    }

    public GalvoliaProfile getProfileByGroupId(long groupid) {
        if(0 == groupid)
            return null;

        return fetchProfile(null, groupid);
    }

    public boolean isSelfProfile(Profile p) {
        if(p.groupid > 0) return false;
        return isSelfAddress(p.address);
    }

    /**
     * Builds a detached profile. Slots 0 to 7 of jp.data are parsed and merged in order, so a
     * later slot overwrites an earlier key; with the local-only flag set, keys from slots 1 to 7
     * get their slot index as visibility and local data is skipped. A slot that fails to parse is
     * logged, keeping keys merged before the failure.
     */
    public GalvoliaProfile createProfileFromJni(JNIAPI.JniProfile jp) {
        GalvoliaProfile p = (jp.groupid > 0)? new GalvoliaGroupProfile():new GalvoliaProfile();

        String name = JNIAPI.JniBytes.toString(jp.name, "");
        String imageUrl = JNIAPI.JniBytes.toString(jp.imageUrl, "");
        String jsonString = JNIAPI.JniBytes.toString(jp.localProfileData, "");

        p.groupid = jp.groupid;
        p.uid = jp.uid;
        p.flag = jp.flags;
        p.syncFlags = jp.syncFlags;
        p.privateProfile = false;

        if(p.groupid > 0) {
            p.address = "";
            p.groupAdmin = JNIAPI.JniBytes.toString(jp.groupAdmin, "");
            p.groupAdminFlags = jp.groupAdminFlags;

        } else {
            p.address = JNIAPI.JniBytes.toString(jp.address, "");
            p.groupAdmin = null;
            p.groupAdminFlags = 0;
        }

        p.mProfileData = new ProfileData();

        if (!TextUtils.isEmpty(name))
            p.mProfileData.putStringIfChanged("m_name", name);

        if (!TextUtils.isEmpty(imageUrl))
            p.mProfileData.putStringIfChanged(p.getImageUrlKey(0), imageUrl);

        boolean localProfileOnly = ((p.flag & 0x8000L) > 0);

        for (int i = 0; i < 8; i++) {
            if (jp.data[i] == null) continue;
            String s = jp.data[i].toString();
            if (TextUtils.isEmpty(s)) continue;

            try {
                ProfileData ms = new ProfileData(s);
                Iterator<String> iterator = ms.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object obj = ms.get(key);
                    p.mProfileData.put(key, obj);
                    if (i > 0 && localProfileOnly) {
                        p.setProfileFieldVisibility(key, i);
                    }
                    p.mProfileImages.addKey(key);
                }
            } catch (Exception e) {
                Galvolia.log("exception decoding profile data");
            }
        }


        try {
            if (!localProfileOnly && !TextUtils.isEmpty(jsonString)) {
                ProfileData ms = new ProfileData(jsonString);
                p.mProfileData.setLocalData(ms);

                Iterator<String> iterator = ms.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    p.mProfileImages.addKey(key);
                }
            }
        } catch (Exception e) {
            Galvolia.log("exception decoding profile local data");
        }

        p.mProfileData.setChanged(false);

        return p;
    }
}
