package com.galvolia.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Phone number parsing and phone contact sync through the native phone_* calls, plus names from
 * the phone book. The number and sync flags set here are handed to the native side at start.
 */
public class PhoneContactsManager {
    private GalvoliaPhoneContactsListener listener = null;
    private GalvoliaContactSynchronizer contactSynchronizer = null;
    private GalvoliaContactSynchronizer profileSynchronizer = null;
    private boolean started = false;
    private boolean enabled = false;
    private boolean overrideProfileName = false;
    private long nativeFlags = 0;
    private long syncFlags = 0;

    protected PhoneContactsManager() {
    }

    /**
     * Off by default: profiles then keep their own names.
     */
    public boolean isOverrideProfileName() {
        return overrideProfileName;
    }

    /**
     * When enabled, a profile whose address is in the phone book shows the phone book name, unless
     * the app set an override name itself.
     */
    public void overrideProfileName(boolean enabled) {
        overrideProfileName = enabled;
    }

    /**
     * True when started with enable set and with overrideProfileName on, the state in which
     * profiles look their names up in the phone book.
     */
    public boolean isEnabled() {
        return started && enabled && overrideProfileName;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The first call initialises the native phone module with the mobile country code of the SIM
     * or network; every call hands over the current flags and, with enable and sync, starts a
     * sync. Returns false before init.
     */
    public boolean start(boolean enable, boolean sync) {
        JNIAPI api = Galvolia.getNativeApi();
        if(null == api) return false;

        if(!started) {
            // A failed init leaves started false, so the next start() tries to initialise again.
            if(api.phone_init() < 0) return false;

            TelephonyUtils telephony = TelephonyUtils.getInstance(Galvolia.getAppContext());
            // Only a positive MCC is passed on.
            if(telephony.operatorMcc > 0)
                api.phone_set_mcc(telephony.operatorMcc);
            // Set only after init succeeded, so a failed start never counts as started.
            started = true;
        }

        enabled = enable;
        // The flags go to the native side on every call, so changes from setNativeFlag or
        // setSyncFlag take effect only through another start().
        api.phone_sync_init(nativeFlags, syncFlags, sync ? 1 : 0);
        // A sync runs only when both enable and sync are set; enable alone is just stored.
        if(enable && sync)
            api.phone_sync_trigger();
        return true;
    }

    /**
     * Clears the native sync state, so the next sync starts over.
     */
    public void reset() {
        JNIAPI api = Galvolia.getNativeApi();
        if(null == api) return;
        api.phone_sync_reset();
    }

    public void setListener(GalvoliaPhoneContactsListener listener) {
        this.listener = listener;
    }

    public void setSynchronizers(GalvoliaContactSynchronizer contactSynchronizer, GalvoliaContactSynchronizer profileSynchronizer) {
        this.contactSynchronizer = contactSynchronizer;
        this.profileSynchronizer = profileSynchronizer;
    }

    /**
     * Number-handling flags (number kinds, invalid characters or length, country code prefix);
     * they take effect at the next start.
     */
    protected void setNativeFlag(long flag, boolean set) {
        // Bitmask update. With flags 0b0101, clearing 0b0100 leaves 0b0001 and setting 0b0010
        // gives 0b0111.
        if(set) nativeFlags |= flag;
        else nativeFlags &= ~flag;
    }

    /**
     * Sync flags (valid, invalid or possibly valid numbers, name lookup); they take effect at the
     * next start.
     */
    protected void setSyncFlag(long flag, boolean set) {
        if(set) syncFlags |= flag;
        else syncFlags &= ~flag;
    }

    /**
     * A null number gives the country currently in use.
     */
    public GalvoliaPhoneContact getCountryCode(String number) {
        JNIAPI api = Galvolia.getNativeApi();
        if(null == api) return null;
        return toContact(api.phone_get_countrycode(number));
    }

    /**
     * country is an ISO code such as "IN".
     */
    public GalvoliaPhoneContact setCountryCode(String country) {
        JNIAPI api = Galvolia.getNativeApi();
        if(null == api) return null;
        return toContact(api.phone_set_countrycode(country));
    }

    /**
     * Sets the device's own number, from which the country is taken.
     */
    public GalvoliaPhoneContact setLocalNumber(String number, String countrySource) {
        JNIAPI api = Galvolia.getNativeApi();
        if(null == api) return null;
        // The native call takes countrySource before number.
        return toContact(api.phone_set_localnumber(countrySource, number));
    }

    /**
     * Parses the number, in the given country or the current one when country is null. A valid
     * number also gets its profile; with queryOnly set, only a profile that already exists.
     */
    public GalvoliaPhoneContact lookup(String number, int type, String country, boolean queryOnly) {
        JNIAPI api = Galvolia.getNativeApi();
        if(null == api || TextUtils.isEmpty(number)) return null;

        GalvoliaPhoneContact contact = toContact(api.phone_lookup(number, type, country));
        // Invalid or only possibly valid numbers come back without a profile, as do valid results
        // with no number.
        if(null == contact || !contact.valid || TextUtils.isEmpty(contact.phoneNumber)) return contact;

        // Without queryOnly, getProfile is used, which may create the profile; getProfileIfExists
        // never does.
        contact.profile = queryOnly ? Galvolia.getProfileIfExists(contact.phoneNumber)
                : Galvolia.getProfile(contact.phoneNumber);
        return contact;
    }

    /**
     * Finds the number in the phone book. Returns null without the READ_CONTACTS permission or when
     * no entry matches; otherwise the parsed number with the phone book name.
     */
    public GalvoliaPhoneContact lookupContact(String phoneNumber) {
        Context context = Galvolia.getAppContext();
        if(null == context || TextUtils.isEmpty(phoneNumber)) return null;
        if(PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS))
            return null;

        String name = null;
        // The number is encoded as a path segment, so characters such as '#' or '/' don't change
        // the URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Only the first matching entry's name is used.
            if(null != cursor && cursor.moveToFirst())
                name = cursor.getString(0);
        } catch (Exception e) {
            return null;
        }
        if(null == name) return null;

        // queryOnly is set, so a phone book lookup never creates a profile; type 0 is passed.
        GalvoliaPhoneContact contact = lookup(phoneNumber, 0, null, true);
        // When parsing gives nothing (no native API, for one), the raw number is returned with the
        // phone book name.
        if(null == contact) {
            contact = new GalvoliaPhoneContact();
            contact.phoneNumber = phoneNumber;
        }
        contact.name = name;
        return contact;
    }

    /**
     * Called by the native side (callback type 14) with the numbers whose phone contacts changed:
     * both synchronizers, where set, sync them, and the listener is told on the UI handler. The
     * time of the change, ts, is not needed here.
     */
    public void onContactsChanged(String[] numbers, long ts) {
        // A null or empty list skips both synchronizers, but the listener is still told.
        if(null != numbers && numbers.length > 0) {
            if(null != contactSynchronizer) contactSynchronizer.sync(numbers);
            if(null != profileSynchronizer) profileSynchronizer.sync(numbers);
        }

        // Copied to a local so that a later setListener() doesn't change which listener the posted
        // task calls.
        final GalvoliaPhoneContactsListener l = listener;
        if(null == l) return;
        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                l.Galvolia_onPhoneContactsChanged();
            }
        });
    }

    /**
     * Types 1 to 7 are valid numbers and type 0 a possibly valid one; PHONETYPE_COUNTRY, from the
     * country code calls, is neither.
     */
    private static GalvoliaPhoneContact toContact(JNIAPI.JniPhoneContact jc) {
        if(null == jc) return null;

        GalvoliaPhoneContact c = new GalvoliaPhoneContact();
        c.type = jc.type;
        c.countryPhoneCode = jc.code;
        c.phoneNumber = jc.phone;
        c.nationalNumber = jc.national;
        c.formattedPhoneNumber = jc.formatted;
        c.name = jc.name;
        c.country = jc.country;
        c.countryIsoCode = jc.isoCode;
        c.valid = (jc.type >= GalvoliaPhoneContact.PHONETYPE_VALID && jc.type <= GalvoliaPhoneContact.PHONETYPE_PRIVATE);
        // Every valid number also counts as possibly valid.
        c.possiblyValid = c.valid || GalvoliaPhoneContact.PHONETYPE_MAYBE == jc.type;
        return c;
    }
}
