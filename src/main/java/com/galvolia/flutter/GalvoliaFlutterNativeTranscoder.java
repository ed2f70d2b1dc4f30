/*
 * Converts, field by field, between the native Galvolia API objects and the Flutter-side data
 * objects declared in GalvoliaFlutterBase, and keeps no state of its own. The getFlutter methods
 * build outgoing objects and call each other for nested values: the profile inside a message,
 * presence, phone contact or group member goes through getFlutterProfile, and timestamps go
 * through getFlutterDateTime. The getNative methods convert incoming objects back, except that a
 * profile is looked up through Galvolia rather than rebuilt. Each converter returns null for null
 * input, so a missing nested value stays null on the other side.
 */
package com.galvolia.flutter;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaDateTime;
import com.galvolia.api.GalvoliaGroupProfile;
import com.galvolia.api.GalvoliaLocation;
import com.galvolia.api.GalvoliaMessage;
import com.galvolia.api.GalvoliaMessageProperties;
import com.galvolia.api.GalvoliaPhoneContact;
import com.galvolia.api.GalvoliaPresence;
import com.galvolia.api.GalvoliaProfile;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaDateTimeFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaGroupMemberFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaGroupPinFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaGroupSettingsFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaLocationFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaMemberPermissionsFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaMessageFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaPhoneContactFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaPresenceFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;

class GalvoliaFlutterNativeTranscoder {

    /**
     * Copies the timestamp and its calendar fields, widening each int to long, then adds the
     * formatted date and time strings; the natural-language date is added only on request.
     */
    public static GalvoliaDateTimeFlutter getFlutterDateTime(GalvoliaDateTime dt, boolean useNaturalDate, long naturalDateFormat) {

        // A zero ts counts as unset, so a message or location without a time yields null instead
        // of a formatted date.
        if(null == dt || 0 == dt.ts)
            return null;

        GalvoliaDateTimeFlutter dtf = new GalvoliaDateTimeFlutter();
        dtf.setTs(dt.ts);
        dtf.setYear((long) dt.year);
        dtf.setMonth((long) dt.month);
        dtf.setWday((long) dt.wday);
        dtf.setDay((long) dt.day);
        dtf.setHour((long) dt.hour);
        dtf.setMin((long) dt.min);
        dtf.setSec((long) dt.sec);
        // Day and month order follows the shared GalvoliaDateTime.isMonthFirstDateFormat setting
        // at call time, so the same timestamp formats differently after that setting changes.
        dtf.setDate(dt.getDate(GalvoliaDateTime.isMonthFirstDateFormat(), null, null, false));
        dtf.setTime(dt.getTime(false));

        if(useNaturalDate)
            dtf.setNdate(dt.getDateInNaturalLanguage((int) naturalDateFormat));

        return dtf;
    }

    /**
     * Builds a GalvoliaDateTime from a bare ts by taking the timestamp object of a new
     * GalvoliaMessage and then delegating, so a ts of 0 also yields null here.
     */
    public static GalvoliaDateTimeFlutter getFlutterDateTime(long ts, boolean useNaturalDate, long naturalDateFormat) {
        GalvoliaMessageProperties msg = new GalvoliaMessage();
        msg.ts = ts;
        GalvoliaDateTime dt = msg.getTimestamp();
        dt.setTimestamp(ts);
        return getFlutterDateTime(dt, useNaturalDate, naturalDateFormat);
    }

    /**
     * Copies the six permission fields one to one; getNativeGroupPermissions is the exact reverse.
     */
    public static GalvoliaMemberPermissionsFlutter getFlutterGroupPermissions(GalvoliaGroupProfile.MemberPermissions perm) {
        if(null == perm) return null;
        GalvoliaMemberPermissionsFlutter mp = new GalvoliaMemberPermissionsFlutter();
        mp.setFlags(perm.flags);
        mp.setAdminFlags(perm.adminFlags);
        mp.setCallFlags(perm.callFlags);
        mp.setExpiry(perm.expiry);
        mp.setCallDuration(perm.callDuration);
        mp.setVideoResolution(perm.videoResolution);
        return mp;
    }

    public static GalvoliaGroupPinFlutter getFlutterGroupPin(GalvoliaGroupProfile.GroupPin pin) {
        if(null == pin) return null;
        GalvoliaGroupPinFlutter gp = new GalvoliaGroupPinFlutter();
        gp.setPin(pin.pin);
        // The nested permissions are converted as well and stay null when the pin has none.
        gp.setPermissions(getFlutterGroupPermissions(pin.permissions));
        return gp;
    }

    /**
     * Same shape as getFlutterGroupPermissions without adminFlags but with the group name;
     * getNativeGroupSettings reverses it.
     */
    public static GalvoliaGroupSettingsFlutter getFlutterGroupSettings(GalvoliaGroupProfile.GroupSettings settings) {
        if(null == settings) return null;
        GalvoliaGroupSettingsFlutter gs = new GalvoliaGroupSettingsFlutter();
        gs.setName(settings.name);
        gs.setFlags(settings.flags);
        gs.setCallFlags(settings.callFlags);
        gs.setExpiry(settings.expiry);
        gs.setCallDuration(settings.callDuration);
        gs.setVideoResolution(settings.videoResolution);
        return gs;
    }

    public static GalvoliaLocationFlutter getFlutterLocation(GalvoliaLocation location) {
        if(null == location) return null;
        GalvoliaLocationFlutter loc = new GalvoliaLocationFlutter();
        loc.setLatitude(location.latitude);
        loc.setLongitude(location.longitude);
        // Accuracy, speed and distance are floats natively and doubles on the Flutter side;
        // getNativeLocation narrows them back with floatValue.
        loc.setAccuracy((double) location.accuracy);
        loc.setSpeed((double) location.speed);
        loc.setDistance((double) location.distance);
        // Location timestamps always ask for a natural-language date, in format 0.
        loc.setTs(getFlutterDateTime(location.getTimestamp(), true, 0));
        return loc;
    }

    public static GalvoliaGroupMemberFlutter getFlutterMember(GalvoliaGroupProfile.Member member) {
        if(null == member) return null;
        GalvoliaGroupMemberFlutter mf = new GalvoliaGroupMemberFlutter();
        // The member's profile goes through getFlutterProfile, so a member without a profile
        // yields a null profile.
        mf.setProfile(getFlutterProfile(member.getProfile()));
        mf.setAdmin(member.isAdmin());
        mf.setOwner(member.isOwner());
        return mf;
    }

    public static GalvoliaMessageFlutter getFlutterMessage(GalvoliaMessage msg) {
        if(null == msg) return null;
        GalvoliaMessageFlutter mp = new GalvoliaMessageFlutter();

        mp.setTitle(msg.title);
        mp.setSubtitle(msg.subtitle);
        mp.setFooter(msg.footer);
        mp.setMessage(msg.message);

        mp.setMid(msg.mid);
        mp.setRefid(msg.refid);
        mp.setRsid(msg.rsid);
        // Message times skip the natural-language date, so the format argument 0 has no effect
        // here.
        mp.setTs(getFlutterDateTime(msg.getTimestamp(), false, 0));
        mp.setFlags(msg.getFlags());
        mp.setType((long)msg.getType());
        mp.setStatus((long)msg.getStatus());
        mp.setExpiry((long)msg.getExpiry());
        mp.setOrigin((long)msg.getOrigin());

        mp.setLatitude(msg.latitude);
        mp.setLongitude(msg.longitude);

        // These defaults mark a message without a file: type 0, size -1 and no path; they are
        // overwritten only when hasFile is true.
        mp.setFileType(0L);
        mp.setFileSize(-1L);
        if(msg.hasFile()) {
            mp.setFileType((long) msg.getFileType());
            mp.setFileSize(msg.getFileSize());
            mp.setFilePath(msg.getFilePath());
        }

        mp.setProfile(getFlutterProfile(msg.profile));
        // Both the sender profile and the group profile use getFlutterProfile, so either is null
        // when the message lacks it.
        mp.setGroupProfile(getFlutterProfile(msg.groupProfile));

        return mp;
    }

    public static GalvoliaPhoneContactFlutter getFlutterPhoneContact(GalvoliaPhoneContact phoneContact) {
        if(null == phoneContact) return null;

        GalvoliaPhoneContactFlutter pc = new GalvoliaPhoneContactFlutter();
        pc.setPhoneNumber(phoneContact.phoneNumber);
        pc.setName(phoneContact.name);
        pc.setNationalNumber(phoneContact.nationalNumber);
        pc.setFormattedPhoneNumber(phoneContact.formattedPhoneNumber);
        pc.setCountry(phoneContact.country);
        pc.setCountryIsoCode(phoneContact.countryIsoCode);
        pc.setCountryPhoneCode((long)phoneContact.countryPhoneCode);
        pc.setType((long)phoneContact.type);
        pc.setValid(phoneContact.valid);
        pc.setPossiblyValid(phoneContact.possiblyValid);
        pc.setProfile(getFlutterProfile(phoneContact.profile));
        return pc;
    }


    public static GalvoliaPresenceFlutter getFlutterPresence(GalvoliaPresence presence) {
        if(null == presence) return null;

        GalvoliaPresenceFlutter pp = new GalvoliaPresenceFlutter();
        pp.setPresence(presence.presence);
        pp.setValue(presence.value);
        pp.setProfile(getFlutterProfile(presence.profile));
        pp.setGroupProfile(getFlutterProfile(presence.groupProfile));
        return pp;
    }

    /**
     * Only identity fields are copied: address, group id, uid, name, hash code and the self flag,
     * which getNativeProfile later uses to find the same profile again.
     */
    public static GalvoliaProfileFlutter getFlutterProfile(GalvoliaProfile profile) {
        if(null == profile) return null;

        GalvoliaProfileFlutter pp = new GalvoliaProfileFlutter();
        pp.setAddress(profile.address);

        pp.setGroupId(profile.getGroupId());
        pp.setUid(profile.getUid());
        pp.setName(profile.getName());
        // The Flutter hash_id field carries the value of getHashCode.
        pp.setHash_id(profile.getHashCode());
        pp.setSelfProfile(profile.isSelfProfile());
        return pp;
    }

    public static GalvoliaGroupProfile.MemberPermissions getNativeGroupPermissions(GalvoliaMemberPermissionsFlutter flutterPopo) {
        if(null == flutterPopo)
            return null;

        GalvoliaGroupProfile.MemberPermissions perms =  new GalvoliaGroupProfile.MemberPermissions();
        perms.flags = flutterPopo.getFlags();
        perms.adminFlags =  flutterPopo.getAdminFlags();
        perms.callFlags =  flutterPopo.getCallFlags();
        perms.expiry =  flutterPopo.getExpiry();
        perms.callDuration =  flutterPopo.getCallDuration();
        perms.videoResolution =  flutterPopo.getVideoResolution();

        return perms;
    }

    public static GalvoliaGroupProfile.GroupSettings getNativeGroupSettings(GalvoliaGroupSettingsFlutter flutterPopo) {
        if(null == flutterPopo)
            return null;

        GalvoliaGroupProfile.GroupSettings g =  new GalvoliaGroupProfile.GroupSettings();
        g.name = flutterPopo.getName();
        g.flags = flutterPopo.getFlags();
        g.callFlags = flutterPopo.getCallFlags();
        g.expiry = flutterPopo.getExpiry();
        g.callDuration = flutterPopo.getCallDuration();
        g.videoResolution = flutterPopo.getVideoResolution();

        return g;
    }

    public static GalvoliaLocation getNativeLocation(GalvoliaLocationFlutter flutterPopo) {
        if(null == flutterPopo)
            return null;

        GalvoliaLocation location = new GalvoliaLocation();
        location.latitude = flutterPopo.getLatitude();
        location.longitude = flutterPopo.getLongitude();
        // getAccuracy, getSpeed and getDistance must be non-null here, since floatValue is called
        // on each; a double beyond float range becomes infinity.
        location.accuracy = flutterPopo.getAccuracy().floatValue();
        location.speed = flutterPopo.getSpeed().floatValue();
        location.distance = flutterPopo.getDistance().floatValue();

        return location;
    }

    /**
     * Returns an existing profile from Galvolia rather than a new one built from the fields, so a
     * name, uid or hash id sent from Flutter is not read.
     */
    public static GalvoliaProfile getNativeProfile(GalvoliaProfileFlutter flutterPopo) {
        if(null == flutterPopo)
            return null;

        // When the self flag is set, the address and group id are never read.
        if(flutterPopo.getSelfProfile())
            return Galvolia.getSelfProfile();

        // Other profiles are found by address and group id; getGroupId must be non-null here
        // because longValue is called on it.
        return Galvolia.getProfile(flutterPopo.getAddress(), flutterPopo.getGroupId().longValue());
    }

}
