/*
 * Bridges the SDK's listener callbacks to Dart. Each callback converts its arguments, either with
 * the small helpers here or with the transcoder, and forwards them through a single channel object
 * built from the messenger, passing the shared `done` result. Null member, pin, profile and string
 * arrays or lists become empty lists, while a null session or search becomes a null value for
 * Dart. The phone-contacts and incoming-call callbacks always return true after forwarding.
 */
package com.galvolia.flutter;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaGroupProfile;
import com.galvolia.api.GalvoliaLocation;
import com.galvolia.api.GalvoliaLocationListener;
import com.galvolia.api.GalvoliaMessage;
import com.galvolia.api.GalvoliaPhoneContactsListener;
import com.galvolia.api.GalvoliaPresence;
import com.galvolia.api.GalvoliaProfile;
import com.galvolia.api.GalvoliaProfileSearch;
import com.galvolia.api.GalvoliaProfileSearchListener;
import com.galvolia.api.GalvoliaReadSession;
import com.galvolia.calls.api.GalvoliaCall;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the SDK's events to Dart through GalvoliaListenerFlutter, each object converted by the
 * transcoder. The last one constructed is the instance that getInstance() returns.
 */
class GalvoliaNativeListener implements Galvolia.MessageListener, Galvolia.PresenceListener,
        Galvolia.ConnectionListener, Galvolia.GroupListener, Galvolia.SyncListener,
        GalvoliaProfileSearchListener, GalvoliaLocationListener, GalvoliaPhoneContactsListener,
        GalvoliaCall.Listener {
    /**
     * Static slot that each constructor call overwrites, so it stays null until the first instance
     * exists and then holds the most recent one.
     */
    private static GalvoliaNativeListener instance = null;
    /**
     * Channel created once per instance; every callback below sends its event through it.
     */
    private final GalvoliaFlutterBase.GalvoliaListenerFlutter dart;
    /** Dart's replies to events are not needed. */
    private final GalvoliaFlutterResult done = new GalvoliaFlutterResult();

    /**
     * The channel is assigned before `instance` is set, so an instance reached through
     * getInstance() on this thread already has its channel.
     */
    GalvoliaNativeListener(BinaryMessenger messenger, GalvoliaNative galvoliaNative) {
        dart = new GalvoliaFlutterBase.GalvoliaListenerFlutter(messenger);
        instance = this;
    }

    /**
     * Returns null if no listener has been constructed yet.
     */
    static GalvoliaNativeListener getInstance() {
        return instance;
    }

    /**
     * Single conversion point for profiles, used by every group, location and call callback and by
     * profiles().
     */
    private static GalvoliaFlutterBase.GalvoliaProfileFlutter profile(GalvoliaProfile p) {
        return GalvoliaFlutterNativeTranscoder.getFlutterProfile(p);
    }

    /**
     * Converts the array in order, so three members give a three-entry list in the same order; a
     * null array gives an empty list rather than null.
     */
    private static List<GalvoliaFlutterBase.GalvoliaGroupMemberFlutter> members(GalvoliaGroupProfile.Member[] members) {
        List<GalvoliaFlutterBase.GalvoliaGroupMemberFlutter> list = new ArrayList<>();
        if (members != null)
            for (GalvoliaGroupProfile.Member m : members) list.add(GalvoliaFlutterNativeTranscoder.getFlutterMember(m));
        return list;
    }

    /**
     * Same conversion as profiles for a whole list: a null list gives an empty list, and otherwise
     * each profile maps to one entry in order.
     */
    private static List<GalvoliaFlutterBase.GalvoliaProfileFlutter> profiles(List<GalvoliaProfile> profiles) {
        List<GalvoliaFlutterBase.GalvoliaProfileFlutter> list = new ArrayList<>();
        if (profiles != null)
            for (GalvoliaProfile p : profiles) list.add(profile(p));
        return list;
    }

    /**
     * Copies the array into a new ArrayList, so ["a", "b"] becomes a two-element list; null
     * becomes an empty list.
     */
    private static List<String> strings(String[] values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /**
     * The three message callbacks share one conversion and differ only in which Dart method
     * receives the result.
     */
    @Override public void Galvolia_onMessage(GalvoliaMessage message) {
        dart.onMessage(GalvoliaFlutterNativeTranscoder.getFlutterMessage(message), done);
    }

    @Override public void Galvolia_onMessageStatus(GalvoliaMessage message) {
        dart.onMessageStatus(GalvoliaFlutterNativeTranscoder.getFlutterMessage(message), done);
    }

    @Override public void Galvolia_onMessageUpdate(GalvoliaMessage message) {
        dart.onMessageUpdate(GalvoliaFlutterNativeTranscoder.getFlutterMessage(message), done);
    }

    @Override public void Galvolia_onPresence(GalvoliaPresence presence) {
        dart.onPresence(GalvoliaFlutterNativeTranscoder.getFlutterPresence(presence), done);
    }

    @Override public void Galvolia_onPresenceRequest(GalvoliaPresence presence) {
        dart.onPresenceRequest(GalvoliaFlutterNativeTranscoder.getFlutterPresence(presence), done);
    }

    /**
     * The int status is widened to long because the channel method takes a long, so 2 is sent as
     * 2L unchanged.
     */
    @Override public void Galvolia_onConnectionStatus(int status) {
        dart.onConnectionStatus((long) status, done);
    }

    @Override public void Galvolia_onGroupCreated(GalvoliaProfile groupProfile) {
        dart.onGroupCreated(profile(groupProfile), done);
    }

    @Override public void Galvolia_onGroupJoined(GalvoliaProfile groupProfile) {
        dart.onGroupJoined(profile(groupProfile), done);
    }

    @Override public void Galvolia_onGroupLeft(GalvoliaProfile groupProfile) {
        dart.onGroupLeft(profile(groupProfile), done);
    }

    @Override public void Galvolia_onGroupMembers(GalvoliaProfile groupProfile, GalvoliaGroupProfile.Member[] members) {
        dart.onGroupMembers(profile(groupProfile), members(members), done);
    }

    @Override public void Galvolia_onGroupMembersJoined(GalvoliaProfile groupProfile, GalvoliaGroupProfile.Member[] members) {
        dart.onGroupMembersJoined(profile(groupProfile), members(members), done);
    }

    @Override public void Galvolia_onGroupMembersRemoved(GalvoliaProfile groupProfile, GalvoliaGroupProfile.Member[] members) {
        dart.onGroupMembersRemoved(profile(groupProfile), members(members), done);
    }

    /**
     * Pins are converted in order into a list first, with null giving an empty list, and then sent
     * together with the converted settings and default permissions in a single call.
     */
    @Override public void Galvolia_onGroupSettings(GalvoliaProfile groupProfile, GalvoliaGroupProfile.GroupSettings groupSettings,
            GalvoliaGroupProfile.MemberPermissions defaultPermission, GalvoliaGroupProfile.GroupPin[] pins) {
        List<GalvoliaFlutterBase.GalvoliaGroupPinFlutter> list = new ArrayList<>();
        if (pins != null)
            for (GalvoliaGroupProfile.GroupPin pin : pins) list.add(GalvoliaFlutterNativeTranscoder.getFlutterGroupPin(pin));
        dart.onGroupSettings(profile(groupProfile), GalvoliaFlutterNativeTranscoder.getFlutterGroupSettings(groupSettings),
                GalvoliaFlutterNativeTranscoder.getFlutterGroupPermissions(defaultPermission), list, done);
    }

    /**
     * The result code is passed to Dart unchanged.
     */
    @Override public void Galvolia_onGroupError(GalvoliaProfile groupProfile, long result) {
        dart.onGroupError(profile(groupProfile), result, done);
    }

    /**
     * A null session is sent as null rather than dereferenced, and the sync type is widened to
     * long.
     */
    @Override public void Galvolia_onSync(GalvoliaReadSession session, int type) {
        dart.onSync(session == null ? null : session.getSession(), (long) type, done);
    }

    @Override public void Galvolia_onProfileSearchUpdate(ArrayList<GalvoliaProfile> profileList, GalvoliaProfileSearch search) {
        // A null search sends a null request id, which lets Dart receive results without a search
        // to match them to.
        dart.onProfileSearchUpdate(profiles(profileList), search == null ? null : search.getRequestId(), done);
    }

    @Override public void Galvolia_onProfileSearchResults(ArrayList<GalvoliaProfile> profileList, GalvoliaProfileSearch search) {
        dart.onProfileSearchResults(profiles(profileList), search == null ? null : search.getRequestId(), done);
    }

    @Override public void Galvolia_onLocationReceived(GalvoliaProfile user) {
        dart.onLocationReceived(profile(user), done);
    }

    @Override public void Galvolia_onLocationRequest(GalvoliaProfile user, long flag) {
        dart.onLocationRequest(profile(user), flag, done);
    }

    @Override public void Galvolia_onLocationShared(GalvoliaProfile user, long flag) {
        dart.onLocationShared(profile(user), flag, done);
    }

    /**
     * The int error is widened to long for the channel, with its value unchanged.
     */
    @Override public void Galvolia_onLocationError(GalvoliaProfile user, int error) {
        dart.onLocationError(profile(user), (long) error, done);
    }

    /**
     * Unlike the other location callbacks, this one carries a location object and no profile.
     */
    @Override public void Galvolia_onDeviceLocation(GalvoliaLocation location) {
        dart.onDeviceLocation(GalvoliaFlutterNativeTranscoder.getFlutterLocation(location), done);
    }

    /**
     * Returns true unconditionally, because the reply from Dart goes to `done` and is never
     * awaited.
     */
    @Override public boolean Galvolia_onPhoneContactsChanged() {
        dart.onPhoneContactsChanged(done);
        return true;
    }

    @Override public boolean Galvolia_onPhoneContactsAdded(String[] numberList) {
        dart.onPhoneContactsAdded(strings(numberList), done);
        return true;
    }

    @Override public boolean Galvolia_onPhoneContactsDeleted(String[] numberList) {
        dart.onPhoneContactsDeleted(strings(numberList), done);
        return true;
    }

    /** Dart is told of the call, and the call screen opens. */
    @Override public boolean GalvoliaCall_OnIncoming(GalvoliaCall.Call call) {
        // Expects a non-null call with non-null call properties, because both are dereferenced
        // without a check. Only Dart is notified here, and the callback then returns true.
        dart.onIncomingCall(call.getCallId(), profile(call.getCallProperties().user), call.isVideoCall(), done);
        return true;
    }
}
