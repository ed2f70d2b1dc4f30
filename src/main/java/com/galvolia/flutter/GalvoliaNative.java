/*
 * Turns each call from the Flutter side into a call on the native messaging SDK, converting boxed
 * Long arguments to ints and Flutter data objects to native ones through
 * GalvoliaFlutterNativeTranscoder. init registers this object and several helper handlers on a
 * BinaryMessenger and creates the listener. The database, token, backup and restore setters mostly
 * store values for start(), so the expected order is init, then the setters, then start. Most
 * per-profile methods look up the native profile by id and return a fallback (the default value,
 * -1, false or null) when it is missing. Most asynchronous results for groups, read sessions and
 * calls go to the shared mListener, while read sessions are addressed by the id that
 * createReadSession returns.
 */
package com.galvolia.flutter;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaContactSynchronizer;
import com.galvolia.api.GalvoliaDateTime;
import com.galvolia.api.GalvoliaGroupProfile;
import com.galvolia.api.GalvoliaMessage;
import com.galvolia.api.GalvoliaPresence;
import com.galvolia.api.GalvoliaProfile;
import com.galvolia.api.GalvoliaProfileImage;
import com.galvolia.api.GalvoliaProfileSearch;
import com.galvolia.api.GalvoliaReadSession;
import com.galvolia.api.GalvoliaSelfProfile;
import com.galvolia.api.Profile;
import com.galvolia.calls.api.GalvoliaCall;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

/**
 * Bridges the Flutter host API calls to the Galvolia native SDK. The database, token, backup and
 * restore settings are held in fields until start() hands them to the SDK.
 */
class GalvoliaNative implements GalvoliaFlutterBase.GalvoliaFlutter, GalvoliaFlutterBase.GalvoliaInternalFlutter {
    /**
     * Used by start() when setDatabase was never called.
     */
    public String mDbName = "galvolia";
    /**
     * Stays null until setAccessToken runs, and start() does nothing while it is null or empty.
     */
    public String mAccessToken = null;
    public String backupDbName = null;
    public String restoreDbName = null;
    /**
     * Only start() sets this, and only after Galvolia.start() returns; backupDatabase reads it to
     * decide whether to call the SDK right away.
     */
    public boolean mStarted = false;
    /**
     * Null until init creates it, so start() and the group, read-session and createGroup calls
     * hand the SDK a null listener if init has not run first.
     */
    public GalvoliaNativeListener mListener = null;
    /**
     * Holds only the latest search; each profileSearchInit replaces it, so profileSearch accepts
     * only the request id of the current object.
     */
    public GalvoliaProfileSearch mProfileSearch = null;
    /**
     * Bit values tested against GalvoliaMessageFlutter flags in sendMessage. Each one maps to a
     * single enable call on the native message.
     */
    public static final int GALVOLIA_FLAG_DELIVERYRECEIPT = 0X0001;
    public static final int GALVOLIA_FLAG_READRECEIPT = 0X0002;
    public static final int GALVOLIA_FLAG_TRANSIENT = 0X0004;
    public static final int GALVOLIA_FLAG_MODIFY = 0X040000;
    public static final int GALVOLIA_FLAG_BROADCAST = 0X080000;

    /**
     * Bit 24, tested in sendMessage to enable custom saving on the native message.
     */
    public static final int GALVOLIA_FLAG_SAVECUSTOM = 0X01000000;
    /**
     * Read-session flags tested in createReadSession: READRECEIPT (bit 0) turns on read receipts
     * only when a profile is given, and SUMMARY (bit 4) selects a summary session.
     */
    public static final int READSESSION_FLAG_READRECEIPT = 1;
    public static final int READSESSION_FLAG_SUMMARY = 0x10;

    /**
     * Static, so it is shared by every instance; init compares an incoming messenger against it to
     * avoid registering the same one twice, and getMessenger exposes it to other classes.
     */
    public static BinaryMessenger mMessenger;

    /**
     * Does no setup; init must be called before the channels or the listener exist.
     */
    public GalvoliaNative() {}

    public static BinaryMessenger getMessenger() {
        return mMessenger;
    }

    @Override
    public void setDatabase(@NonNull String dbname) {
        // Only stored; the SDK receives it when start() runs.
        mDbName = dbname;
    }

    @Override
    public void setAccessToken(@NonNull String token) {
        mAccessToken = token;
    }

    @Override
    public void backupDatabase(@NonNull String dbname) {
        // The name is kept even when the SDK is already running, so a later start() repeats the
        // backup with the same name.
        backupDbName = dbname;
        if(!mStarted) return;
        // Once started, the backup is requested at once instead of being deferred.
        Galvolia.backupDatabase(dbname);
    }

    @Override
    public void restoreDatabase(@NonNull String dbname, @NonNull Long unused) {
        // Only stored; the restore is issued during start(), never from here.
        restoreDbName = dbname;
    }

    @Override
    public void start() {

        // A missing or empty token leaves everything untouched: no listener is added, mStarted
        // stays false and the call module is not initialized.
        if(TextUtils.isEmpty(mAccessToken)) {
            return;
        }

        // The listener, token and database are handed over before Galvolia.start(), so they are
        // already in place when the SDK starts. Backup and restore are issued after the database
        // name is set.
        Galvolia.addListener(mListener);
        Galvolia.setAccessToken(mAccessToken);
        Galvolia.setDatabase(mDbName);
        if(!TextUtils.isEmpty(backupDbName))
            Galvolia.backupDatabase(backupDbName);

        if(!TextUtils.isEmpty(restoreDbName))
            Galvolia.restoreDatabase(restoreDbName);

        Galvolia.start();

        // Set only after Galvolia.start() returns. From then on backupDatabase calls the SDK
        // directly.
        mStarted = true;

        // The call module is set up after the SDK has started, using the plugin's context and the
        // same listener as the messaging SDK.
        GalvoliaCall.getInstance().init(GalvoliaFlutterPlugin.getContext());
        GalvoliaCall.getInstance().setListener(mListener);
    }

    @Override
    public void stop() {
        Galvolia.stop(false);
    }

    @Override
    public void syncContacts(@Nullable List<String> contacts, @NonNull Boolean contact, @NonNull Boolean subscribe, @Nullable List<Long> accessLevels, @NonNull Boolean asUpdate, @NonNull Boolean force) {
        // A null or empty list returns before a synchronizer is created, so the flags are ignored
        // in that case.
        if(contacts == null || contacts.size() == 0) return;
        GalvoliaContactSynchronizer cs = new GalvoliaContactSynchronizer();
        cs.setContact(contact);
        cs.subscribe(subscribe);
        // Stays null when no access levels are given, and that null is passed on to
        // setProfileAccessLevels.
        int[] access = null;
        if(accessLevels != null) {
            access = new int[accessLevels.size()];
            for(int i=0;i<accessLevels.size();i++) {
                // Unboxes the Long and then narrows it to int, so values outside the int range
                // wrap.
                access[i] = (int) (long) accessLevels.get(i);
            }
        }
        String[] mycontacts = new String[contacts.size()];
        // The array is sized to the list, so toArray fills it in place.
        contacts.toArray(mycontacts);
        cs.setProfileAccessLevels(access);
        // asUpdate picks syncAsUpdate over sync; both receive the same array and force flag.
        if(asUpdate) cs.syncAsUpdate(mycontacts, force);
        else cs.sync(mycontacts, force);
    }

    @Override
    public void syncNow() {
        (new GalvoliaContactSynchronizer()).syncNow();
    }

    @Override
    public void setProfile(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        // The Flutter profile is matched to a native one; only its name is copied before save()
        // persists it.
        Profile selfProfile = getNativeProfile(profile);
        if(selfProfile == null) return;
        selfProfile.setName(profile.getName());
        selfProfile.save();
    }
    @NonNull
    public GalvoliaProfile getProfile(@NonNull Long peerId) {
        return GalvoliaProfile.get(peerId);
    }

    @Override
    public void reset() {
        Galvolia.reset();
    }

    @Override
    public void setProfileString(@NonNull Long profileId, @NonNull String key,  @NonNull String value, @NonNull Long flags) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        // Pattern shared by the typed setters: the flags overload of GalvoliaSelfProfile is used
        // only for the self profile with flags above zero, otherwise the plain setter runs and
        // flags are ignored. For example, flags 0 on the self profile still calls setString(key,
        // value).
        if(!profile.isSelfProfile() || flags <= 0) {
            profile.setString(key, value);
        } else
            ((GalvoliaSelfProfile)profile).setString(key, value, flags.intValue());
    }

    @NonNull
        @Override
        public String getProfileString(@NonNull Long profileId, @NonNull String key, @NonNull String defaultValue) {
            Profile profile = getProfile(profileId);
            if(profile == null) return defaultValue;
            return profile.getString(key, defaultValue);
        }

    @Override
    public void setProfileInt(@NonNull Long profileId, @NonNull String key, @NonNull Long value, @NonNull Long flags) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        if(!profile.isSelfProfile() || flags <= 0) {
            // value.intValue() keeps only the low 32 bits, so longs beyond the int range are
            // stored truncated.
            profile.setInt(key, value.intValue());
        } else {
            ((GalvoliaSelfProfile) profile).setInt(key, value.intValue(), flags.intValue());
        }
    }

    @Override
    public @NonNull Long getProfileInt(@NonNull Long profileId, @NonNull String key, @NonNull Long defaultValue) {
        Profile profile = getProfile(profileId);
        if(profile == null) return defaultValue;
        // The default is narrowed to int before the lookup and the int result is widened back to
        // long for Flutter.
        return (long)profile.getInt(key, defaultValue.intValue());
    }

    @Override
    public void setProfileDouble(@NonNull Long profileId, @NonNull String key, @NonNull Double value, @NonNull Long flags) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        if(!profile.isSelfProfile() || flags <= 0) {
            profile.setDouble(key, value);
        } else
            ((GalvoliaSelfProfile)profile).setDouble(key, value, flags.intValue());
    }

    @NonNull
    @Override
    public Double getProfileDouble(@NonNull Long profileId, @NonNull String key, @NonNull Double defaultValue) {
        Profile profile = getProfile(profileId);
        if(profile == null) return defaultValue;
        return profile.getDouble(key, defaultValue);
    }

    @Override
    public void setProfileBoolean(@NonNull Long profileId, @NonNull String key, @NonNull Boolean value, @NonNull Long flags) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        if(!profile.isSelfProfile() || flags <= 0) {
            profile.setBoolean(key, value);
        } else
            ((GalvoliaSelfProfile)profile).setBoolean(key, value, flags.intValue());
    }

    @NonNull
    @Override
    public Boolean getProfileBoolean(@NonNull Long profileId, @NonNull String key, @NonNull Boolean defaultValue) {
        Profile profile = getProfile(profileId);
        if(profile == null) return defaultValue;
        return profile.getBoolean(key, defaultValue);
    }

    @Override
    public void setProfileLong(@NonNull Long profileId, @NonNull String key, @NonNull Long value, @NonNull Long flags) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        if(!profile.isSelfProfile() || flags <= 0) {
            profile.setLong(key, value);
        } else
            ((GalvoliaSelfProfile)profile).setLong(key, value, flags.intValue());
    }

    @NonNull
    @Override
    public Long getProfileLong(@NonNull Long profileId, @NonNull String key, @NonNull Long defaultValue) {
        Profile profile = getProfile(profileId);
        if(profile == null) return defaultValue;
        return profile.getLong(key, defaultValue);
    }

    @Override
    public @NonNull
    Long hasProfileValue(@NonNull Long profileId, @NonNull String key) {
        Profile profile = getProfile(profileId);
        if(profile == null) return 0L;
        // The SDK result is widened to long; 0 is returned when the profile does not exist.
        return (long) profile.hasValue(key);
    }

    @Override
    public @Nullable
    Map<String, Object> getProfileValues(@NonNull Long profileId) {
        Profile profile = getProfile(profileId);
        if(profile == null) return null;
        return profile.getValues();
    }

    @Override
    public void resetProfile(@NonNull Long profileId) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        profile.reset();
    }

    @Override
    public @NonNull
    Long setProfileMarkRead(@NonNull Long profileId, @NonNull Boolean markReadFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        // -1 tells Flutter the profile was not found, here and in setProfileUnread and
        // getProfileMessageCount.
        if(profile == null) return -1L;
        return (long) profile.markRead(markReadFlag);
    }

    @Override
    public @NonNull
    Long setProfileUnread(@NonNull Long profileId) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return -1L;
        return (long) profile.unread();
    }

    @Override
    public @NonNull
    Long getProfileMessageCount(@NonNull Long profileId, @NonNull Long groupId, @NonNull Long flags) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return -1L;
        // groupId is passed as a long while flags is narrowed to int.
        return (long) profile.getMessageCount(groupId, flags.intValue());
    }

    @Override
    public void profileDeleteMessages(@NonNull Long profileId, @NonNull Long fromTime) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.deleteMessages(fromTime);
    }

    @Override
    public void profileDeleteMessagesOlderThan(@NonNull Long profileId, @NonNull Long fromTime) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.deleteMessagesOlderThan(fromTime);
    }

    @Override
    public void profileClearMessages(@NonNull Long profileId, @NonNull Long fromTime) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.clearMessages(fromTime);
    }


    @Override
    public void blockProfile(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.blockProfile(blockFlag);
    }

    @Override
    public void blockProfileSubscription(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.blockProfileSubscription(blockFlag);
    }

    @Override
    public void profileSubscribe(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.subscribe(blockFlag);
    }

    @Override
    public void profileSetAccessLevels(@NonNull Long profileId, @Nullable List<Long> accessLevels) {
        Profile profile = getProfile(profileId);
        if(profile == null) return;
        int[] access = null;
        if(null != accessLevels) {
            access = new int[accessLevels.size()];
            for(int i=0; i<accessLevels.size();i++)
                access[i] = accessLevels.get(i).intValue();
        }
        // A null list reaches the SDK as a null array rather than an empty one.
        profile.setProfileAccessLevels(access);
    }

    @Override
    public void blockMessages(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.blockMessages(blockFlag);
    }

    @Override
    public void blockGroupMessages(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.blockGroupMessages(blockFlag);
    }

    @Override
    public @NonNull Boolean toggleBlock(@NonNull Long profileId) {
        GalvoliaProfile profile = getProfile(profileId);
        // A missing profile reports false, the same value as an unblocked toggle result.
        if(profile == null) return false;
        return profile.toggleBlock();
    }

    @Override
    public void block(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.block(blockFlag);
    }

    @Override
    public void blockCalls(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.blockCalls(blockFlag);

    }

    @Override
    public void blockVideoCalls(@NonNull Long profileId, @NonNull Boolean blockFlag) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        profile.blockVideoCalls(blockFlag);
    }

    @Override
    public Long getSubscriptionStatus(@NonNull Long profileId) {
        GalvoliaProfile profile = getProfile(profileId);
        // Yields -1 when the profile is missing, otherwise the location subscription status
        // widened to long.
        return (long)((profile == null)? -1: profile.location().getSubscriptionStatus());
    }

    @Override
    public GalvoliaFlutterBase.GalvoliaDateTimeFlutter getProfileLastSeen(@NonNull Long profileId) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return null;
        // A profile with no last-seen time returns null instead of a converted date.
        GalvoliaDateTime dt = profile.getLastSeen();
        if(dt == null) return null;
        // The last-seen time is converted with its natural-language date, in format 0.
        return GalvoliaFlutterNativeTranscoder.getFlutterDateTime(dt.ts, true, 0L);
    }

    @Override
    public GalvoliaFlutterBase.GalvoliaLocationFlutter subscribeLocation(@NonNull Long profileId, @NonNull Long expiryInSeconds, @NonNull Long expiryReportInterval) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return null;
        // A negative expiry cancels the existing location subscription and returns null instead of
        // subscribing.
        if(expiryInSeconds < 0) {
            profile.location().cancelSubscription();
            return null;
        }

        // The subscription result is converted to the Flutter location type before it is returned.
        return GalvoliaFlutterNativeTranscoder.getFlutterLocation(profile.location().subscribe(expiryInSeconds, expiryReportInterval));
    }

    @Override
    public void shareLocation(@NonNull Long profileId, @NonNull Long expiryInSeconds, @NonNull Long expiryReportInterval, @NonNull Boolean allowActionNotification) {
        GalvoliaProfile profile = getProfile(profileId);
        if(profile == null) return;
        // As in subscribeLocation, a negative expiry cancels the location subscription and shares
        // nothing.
        if(expiryInSeconds < 0) {
            profile.location().cancelSubscription();
            return;
        }

        profile.location().share(expiryInSeconds, expiryReportInterval, allowActionNotification);
    }

    @Override
    public void sendMessage(@NonNull GalvoliaFlutterBase.GalvoliaMessageFlutter msg) {
        GalvoliaFlutterBase.GalvoliaProfileFlutter fp = msg.getProfile();
        if(fp == null) return;

        // A Flutter profile with no native match drops the message silently.
        Profile p = getNativeProfile(fp);
        if(p == null) return;
        GalvoliaMessage m = p.newMessage();

        // Only a positive Flutter mid replaces the id; otherwise m.mid is left as newMessage set
        // it.
        if(msg.getMid() > 0)
            m.mid = msg.getMid();
        m.refid = msg.getRefid();

        m.type = msg.getType().intValue();

        // An expiry of -1 or below means none is set; 0 and above are narrowed to int and applied.
        if(msg.getExpiry() > -1) {
            m.setExpiry((int) (long) msg.getExpiry());
        }

        // Every flag is set explicitly, true or false, from its own bit. For example, flags
        // 0x080001 enables delivery receipts and broadcast and disables read receipts, modify,
        // transient and custom.
        long flags = msg.getFlags();
        m.enableDeliveryReceipt((flags & GALVOLIA_FLAG_DELIVERYRECEIPT) > 0);
        m.enableReadReceipt((flags & GALVOLIA_FLAG_READRECEIPT) > 0);
        m.enableModify((flags & GALVOLIA_FLAG_MODIFY) > 0);
        m.enableBroadcast((flags & GALVOLIA_FLAG_BROADCAST) > 0);
        m.enableTransient((flags & GALVOLIA_FLAG_TRANSIENT) > 0);
        m.enableCustom((flags & GALVOLIA_FLAG_SAVECUSTOM) > 0);

        m.title = msg.getTitle();
        m.subtitle = msg.getSubtitle();
        m.footer = msg.getFooter();
        m.message = msg.getMessage();

        String filePath = msg.getFilePath();
        // Content is attached only for a non-empty path, so text-only messages skip setContent.
        if(!TextUtils.isEmpty(filePath)) {
            m.setContent(filePath);
        }

        // Sent only after every field and flag above has been copied onto the native message.
        m.send();
    }

    @Override
    public void sendPresence(@NonNull com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaPresenceFlutter presence) {
        com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter fp = presence.getProfile();
        if(fp == null) return;

        Profile p = getNativeProfile(fp);
        if(p == null) return;

        GalvoliaPresence nativePresence = p.newPresence();
        // Presence and value are copied directly, then sent to the matched native profile.
        nativePresence.presence = presence.getPresence();
        nativePresence.value = presence.getValue();
        nativePresence.send();
    }

    @Override
    public @Nullable com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter getProfile(@NonNull String address, @Nullable Long groupId) {
        // Looks the profile up by address and optional group id, then converts it for Flutter.
        GalvoliaProfile np = Galvolia.getProfile(address, groupId);
        return getFlutterProfile(np);

    }

    @Override
    public @Nullable
    com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter getSelfProfile() {
        GalvoliaProfile np = Galvolia.getSelfProfile();
        return getFlutterProfile(np);
    }

    /**
     * These getters forward straight to static Galvolia calls and keep nothing in this object.
     */
    @Override public String getAppIdForAccessToken() {
        return Galvolia.getAppIdForAccessToken();
    }

    @Override public Long getUniqueMessageId() {
        return Galvolia.getUniqueMessageId();
    }

    @Override public Long getTimestamp() {
        return Galvolia.getTimestamp();
    }

    @Override public Long getUid() {
        return Galvolia.getUid();
    }

    @Override public Long databaseAge() {
        return Galvolia.databaseAge();
    }

    @Override public Long backupAge() {
        return Galvolia.backupAge();
    }

    @Override public String getAddress() {
        return Galvolia.getAddress();
    }

    @Override
    public void setPushToken(@NonNull String pushToken, @NonNull Boolean unRegister) {
        Galvolia.setPushToken(pushToken);
    }

    @Override
    public @NonNull Long profileSearchInit(@NonNull Double lat, @NonNull Double lon, @NonNull Long distance, @NonNull Long ageSeconds, @NonNull Boolean contactSearch, @NonNull Boolean groupSearch) {
        // Each init creates a new search object and discards the previous one with its request id.
        mProfileSearch = new GalvoliaProfileSearch();
        // a latitude below -360 means "use the current location"
        if(lat < -360) {
            mProfileSearch.setCurrentLocation();
        }
        else
            mProfileSearch.setLocation(lat, lon);

        // Zero or negative distance and age leave these limits unset on the search.
        if(distance > 0) mProfileSearch.setDistance(distance);
        if(ageSeconds > 0) mProfileSearch.setMaxAge(ageSeconds);

        mProfileSearch.enableGroupSearch(groupSearch);
        mProfileSearch.enableContactSearch(contactSearch);
        // Search results go to the GalvoliaNativeListener singleton, not to mListener.
        mProfileSearch.setListener(GalvoliaNativeListener.getInstance());
        // Flutter must pass this id back to profileSearch to run the search.
        return mProfileSearch.getRequestId();
    }

    @Override
    public @NonNull Boolean profileSearch(@NonNull Long requestId, @NonNull Boolean refresh) {
        // Rejects the call when no search exists, the id is 0 or the id does not match the current
        // search's request id.
        if(mProfileSearch == null || requestId == 0 || requestId != mProfileSearch.getRequestId())
            return false;

        // refresh continues with searchMore; otherwise the search is run with search().
        return (refresh)? mProfileSearch.searchMore() : mProfileSearch.search();
    }

    @Override public void profileSetVisibility(@NonNull Long profileId, @NonNull Long visibility) {
        // Acts on the self profile from Galvolia.getSelfProfile(), with the visibility narrowed to
        // int.
        Galvolia.getSelfProfile().setVisibility((int) (long)visibility);
    }

    @Override public GalvoliaFlutterBase.GalvoliaDateTimeFlutter getTimestamp(@NonNull Long timestamp, @NonNull Boolean naturalDate, @NonNull Long naturalDateFormat) {
        return GalvoliaFlutterNativeTranscoder.getFlutterDateTime(timestamp, naturalDate, naturalDateFormat);
    }

    @Override
    public @NonNull Long getProfileImage(@NonNull Long profileId, @NonNull Long current, @NonNull Long direction) {
        // -1 is the answer for a missing profile, a missing image, or no image in the requested
        // direction.
        final Long npos = -1L;
        GalvoliaProfileImage pi = getProfileImageObject(profileId, current);
        if(null == pi) return npos;
        // The sign of direction picks the next or previous image, and zero returns the index of
        // the image at current. For example, current 2 with direction 1 returns the index of the
        // image after position 2, or -1 if none exists.
        if(direction > 0) pi = pi.getNext();
        else if(direction < 0) pi = pi.getPrevious();

        if(null == pi) return npos;
        return (long) pi.getIndex();
    }

    @Override
    public @Nullable String getProfileImagePath(@NonNull Long profileId, @NonNull Long position) {
        // The path, thumbnail, combined and URL getters all resolve the image through
        // getProfileImageObject, so a negative position selects the default image.
        GalvoliaProfileImage pi = getProfileImageObject(profileId, position);
        if(null == pi) return null;
        return pi.getImagePath();
    }

    @Override
    public @Nullable String getProfileThumbnailPath(@NonNull Long profileId, @NonNull Long position) {
        GalvoliaProfileImage pi = getProfileImageObject(profileId, position);
        if(null == pi) return null;
        return pi.getThumbnailPath();
    }

    @Override
    public @Nullable String getProfileImageOrThumbnailPath(@NonNull Long profileId, @NonNull Long position) {
        GalvoliaProfileImage pi = getProfileImageObject(profileId, position);
        if(null == pi) return null;
        return pi.getImageOrThumbnailPath();
    }

    @Override
    public @Nullable String getProfileImageUrl(@NonNull Long profileId, @NonNull Long position) {
        GalvoliaProfileImage pi = getProfileImageObject(profileId, position);
        if(null == pi) return null;
        return pi.getUrl();
    }

    @Override
    public @NonNull Boolean setProfileImagePath(@NonNull Long profileId, @NonNull String path, @NonNull Long position, @NonNull Long flags) {
        Profile p = getProfile(profileId);
        if(null == p) return false;

        // Uses the same rule as the typed setters: flags apply only to the self profile and only
        // when above zero.
        if(p.isSelfProfile() && flags > 0)
            return ((GalvoliaSelfProfile)p).setImageFromFile(path, (int) (long)position, (int) (long)flags);

        return p.setImageFromFile(path, (int) (long) position);
    }

    @Override
    public @NonNull Boolean setProfileImageUrl(@NonNull Long profileId, @NonNull String url, @NonNull Long position, @NonNull Long flags) {
        Profile p = getProfile(profileId);
        if(null == p) return false;

        // Same self-profile and flags rule as setProfileImagePath, applied to a URL instead of a
        // file.
        if(p.isSelfProfile() && flags > 0)
            return ((GalvoliaSelfProfile)p).setImageUrl(url, (int) (long)position, (int) (long)flags);

        return p.setImageUrl(url, (int) (long) position);
    }

    @Override
    public void createGroup(@NonNull GalvoliaFlutterBase.GalvoliaGroupSettingsFlutter groupSettings) {
        // Settings are converted to the native form, and the outcome is reported to mListener.
        Galvolia.createGroup(GalvoliaFlutterNativeTranscoder.getNativeGroupSettings(groupSettings), mListener);
    }


    public GalvoliaFlutterBase.GalvoliaProfileFlutter getFlutterProfile(@NonNull GalvoliaProfile p) {
        // Thin wrapper around the transcoder's conversion to the Flutter profile type.
        return GalvoliaFlutterNativeTranscoder.getFlutterProfile(p);
    }

    public GalvoliaProfile getNativeProfile(GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        // Used by every method that receives a Flutter profile; a null result makes those methods
        // return early.
        return GalvoliaFlutterNativeTranscoder.getNativeProfile(profile);
    }


    public void init(BinaryMessenger messenger) {
        // A messenger already set up is not registered again; a new engine's messenger gets the
        // channels and the listener.
        if(mMessenger == messenger) return;
        mMessenger = messenger;
        // Each host API is bound to this messenger; the UI, encryption, contacts and location
        // handlers get fresh instances each time a new messenger arrives.
        GalvoliaFlutterBase.GalvoliaFlutter.setUp(messenger, this);
        GalvoliaFlutterBase.GalvoliaInternalFlutter.setUp(messenger, this);
        GalvoliaFlutterBase.GalvoliaUIFlutter.setUp(messenger, new GalvoliaNativeUI());
        GalvoliaFlutterBase.GalvoliaEndToEndEncryptionFlutter.setUp(messenger, new GalvoliaNativeE2EE());
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.setUp(messenger, new GalvoliaNativePhoneContactManager());
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.setUp(messenger, new GalvoliaNativeLocationManager());
        // Created after the channels so it can send events over the same messenger, and it
        // replaces any earlier listener.
        mListener = new GalvoliaNativeListener(messenger, this);
        // The SDK is initialized here, ahead of start(), with the plugin's context.
        Galvolia.getInstance().init(GalvoliaFlutterPlugin.getContext());
    }

    public @Nullable GalvoliaProfileImage getProfileImageObject(@NonNull Long profileId, @NonNull Long position) {
        Profile p = getProfile(profileId);
        if(null ==p) return null;
        // A negative position asks for the default image; otherwise the position is narrowed to
        // int and used as an index.
        if(position < 0) return p.getImage();
        return p.getImage((int)(long)position);
    }

    @Override public void getMembers(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull Long maxCount, @NonNull Boolean refresh) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        // Members are delivered asynchronously to mListener, up to maxCount narrowed to int.
        gp.getMembers((int)(long)maxCount, refresh, mListener);
    }

    public GalvoliaGroupProfile getGroupProfile(GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        // Returns null when the Flutter profile has no native match, which the group methods treat
        // as a no-op.
        GalvoliaProfile p = getNativeProfile(profile);
        if(p == null) return null;
        return p.getGroupProfile();
    }

    @Override public void join(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull Long expiryInSeconds) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        // The join result is reported to mListener, and the expiry is narrowed to int.
        gp.join((int) (long)expiryInSeconds, mListener);
    }

    @Override public void leave(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        gp.leave();
    }

    @Override public void addPin(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull GalvoliaFlutterBase.GalvoliaMemberPermissionsFlutter permissions) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        // Permissions are converted to the native form before the pin is added, with the outcome
        // sent to mListener.
        gp.addPin(GalvoliaFlutterNativeTranscoder.getNativeGroupPermissions(permissions), mListener);
    }

    @Override public void editPin(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull Long mid, @NonNull GalvoliaFlutterBase.GalvoliaMemberPermissionsFlutter permissions) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        // The pin id is narrowed to int, and the two trailing arguments are always 0L.
        gp.editPin((int) (long)mid, GalvoliaFlutterNativeTranscoder.getNativeGroupPermissions(permissions), 0L, 0L);
    }

    @Override public void removePin(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull Long mid) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        gp.removePin((int) (long)mid);
    }

    @Override public void addMember(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull String address, @NonNull GalvoliaFlutterBase.GalvoliaMemberPermissionsFlutter permissions, @NonNull Long maxCount) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        gp.addMember(address, GalvoliaFlutterNativeTranscoder.getNativeGroupPermissions(permissions), (int) (long)maxCount);
    }

    @Override public void removeMember(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull String address) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        gp.removeMember(address);
    }

    @Override
    public void getSettings(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        gp.getSettings(mListener);
    }

    @Override public void deleteGroup(@NonNull GalvoliaFlutterBase.GalvoliaProfileFlutter profile) {
        GalvoliaGroupProfile gp = getGroupProfile(profile);
        if(gp == null) return;
        gp.deleteGroup();
    }

    @Override public @NonNull Boolean isOnline(@NonNull Long profileId) {
        GalvoliaProfile p = getProfile(profileId);
        if(null == p) return false;
        return p.isOnline();
    }

    @Override public @NonNull Boolean isTyping(@NonNull Long profileId, @NonNull Long groupid) {
        GalvoliaProfile p = getProfile(profileId);
        if(null == p) return false;

        // A group id of 0 checks typing in the direct chat; any other value checks typing inside
        // that group.
        if(0 == groupid)
            return p.isTyping();

        return p.isTypingInGroup(groupid);
    }

    @Override public @NonNull Boolean isChatting(@NonNull Long profileId, @NonNull Long groupid) {
        GalvoliaProfile p = getProfile(profileId);
        if(null == p) return false;
        // Same rule as isTyping: 0 means the direct chat, any other id means that group.
        if(0 == groupid)
            return p.isChatting();

        return p.isChattingInGroup(groupid);
    }

    /*
        Read Session
     */
    @Override
    public @NonNull Long ReadSessionMessageCount(@NonNull Long sessionId, @NonNull Long selectOptions) {
        GalvoliaReadSession rs = GalvoliaReadSession.getInstance(sessionId);
        // An unknown session id gives -1; otherwise the count for the selected options is widened
        // to long.
        return (long)((null != rs)? rs.getMessageCount((int)(long)selectOptions): -1);
    }

    @Override public @Nullable
    Long createReadSession(@Nullable GalvoliaFlutterBase.GalvoliaProfileFlutter profile, @NonNull Long flags, @NonNull Long threadId, @Nullable String pattern) {
        GalvoliaReadSession rs = null;
        // The summary flag takes precedence, so a profile passed with SUMMARY set does not create
        // a profile session; without it, a null profile creates a general session.
        if((flags & READSESSION_FLAG_SUMMARY) > 0) {
            rs = GalvoliaReadSession.createReadSummarySession(mListener);
        } else if(profile == null) {
            rs = GalvoliaReadSession.createReadSession(mListener);
        } else {
            GalvoliaProfile p = getNativeProfile(profile);
            if(null != p) {
                rs = p.createReadSession(mListener);
            }
        }
        // no session for a profile without a native match
        if(null == rs) return null;

        // The full flag set is forwarded, including the READRECEIPT and SUMMARY bits already read
        // above.
        if(flags > 0)
            rs.enableFlagInternalUseOnly((int)(long)flags, true);

        // Only a positive thread id narrows the session to that thread.
        if(threadId > 0)
            rs.setThreadId(threadId);

        // Read receipts are turned on only for a given profile, even in summary mode. For example,
        // flags 0x11 with a profile creates a summary session with read receipts enabled.
        if(null != profile && (flags & READSESSION_FLAG_READRECEIPT) > 0) {
            rs.enableReadReceipt(true);
        }

        // An empty or null pattern leaves the session without a query.
        if (!TextUtils.isEmpty(pattern))
            rs.setQuery(pattern);

        // The session is started before its id is returned, so Flutter can read from it at once.
        rs.start();
        // The returned id is the key that the ReadSession* methods pass to
        // GalvoliaReadSession.getInstance.
        return rs.getSession();
    }

    @Override public @Nullable
    Long ReadSessionRead(@NonNull Long sessionId, @NonNull Long count) {
        GalvoliaReadSession rs = GalvoliaReadSession.getInstance(sessionId);
        // -1 marks an unknown session id; otherwise the number from read() is widened to long.
        if(null == rs) return (long)-1;
        return (long)rs.read((int)(long)count);
    }

    @Override public
    void ReadSessionEnableFlag(@NonNull Long sessionId, @NonNull Long flag, @NonNull Boolean enable) {
        GalvoliaReadSession rs = GalvoliaReadSession.getInstance(sessionId);
        if(null == rs) return;
        // Toggles a single flag on a running session, with the flag narrowed to int.
        rs.enableFlagInternalUseOnly((int)(long)flag, enable);
    }

    @Override public
    void ReadSessionStop(@NonNull Long sessionId) {
        GalvoliaReadSession rs = GalvoliaReadSession.getInstance(sessionId);
        if(null == rs) return;
        // An unknown session id is ignored here, as in restart and sync.
        rs.stop();
    }

    @Override public
    void ReadSessionRestart(@NonNull Long sessionId) {
        GalvoliaReadSession rs = GalvoliaReadSession.getInstance(sessionId);
        if(null == rs) return;
        rs.restart();
    }

    @Override public
    void ReadSessionSync(@NonNull Long sessionId, @NonNull Long count) {
        GalvoliaReadSession rs = GalvoliaReadSession.getInstance(sessionId);
        if(null == rs) return;
        // Sync results arrive through mListener; count is narrowed to int.
        rs.sync((int)(long)count, mListener);
    }



}
