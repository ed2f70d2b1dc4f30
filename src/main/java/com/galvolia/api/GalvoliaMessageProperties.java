/*
 * Holds the metadata of one chat entry: the peer or group it belongs to, a bitmask of message
 * flags, a numeric status code, an origin code, ages and timestamps. An entry is built either
 * locally from a peer, group or profile, which resets addressing and takes a fresh id from
 * Galvolia.getUniqueMessageId, or from native JniMessageParams; toJniParams converts it back for
 * the native side. setDefaultParams clears the id, timestamp and profiles, so every constructor
 * assigns mid only after it. The many is* predicates classify the entry by status code, flag bits
 * or origin, and delivery and read times are fetched per peer from the native API.
 */
package com.galvolia.api;

import android.text.TextUtils;

/// \cond GALVOLIA_INTERNAL
public class GalvoliaMessageProperties {
    /**
     * Bit masks tested against statusFlags, which only updateParams fills from native params.
     */
    protected static final int STATUS_FLAG_INPROGRESS = 0x1;
    protected static final int STATUS_FLAG_HISTORY = 0x2;
    public long mid = 0;
    public long refid = 0;
    public long ts = 0;
    public long groupid = 0;
    protected int channel = 0;
    public int type = 0;
    /**
     * 60*60*24*90 is 7,776,000 seconds.
     */
    protected int expiry = 60*60*24*90; //90 days by default
    /**
     * Value 3 sets bits 0x1 and 0x2, the same bits toggled by enableDeliveryReceipt and
     * enableReadReceipt.
     */
    protected long flag = 3; //delivery and read receipts
    protected int userFlags = 0;
    protected long statusFlags = 0;
    protected int duration = 0;
    /**
     * Status codes used below: 0 outbox, 1 sent, 2 delivered, 3 read by peer, 18 unread incoming,
     * 19 read incoming, 21 to 23 calls, 32 custom or saved, 35 encryption status, 36 date, 37
     * header, 38 invisible; bit 0x80 marks a failure on top of the code.
     */
    protected int status = 0;
    protected int currentStatus = 0;
    /**
     * Origin codes: 0 realtime, 1 database, 2 database summary or chat list, 3 pending; 4 makes
     * setParams skip profile lookup.
     */
    protected int origin = 0;
    public long rsid = 0;

    public String peer = null;
    protected String statusPeer = null; //sender of the current status
    public GalvoliaProfile profile = null;
    public GalvoliaProfile groupProfile = null;
    public GalvoliaDateTime date = new GalvoliaDateTime();
    protected long agesent = 0;
    protected long agerecv = 0;
    protected long ageread = 0;
    protected long threadid = 0;
    protected long userdata = 0;
    protected long sensitivity = 0;

    public long getAge() {
        return agesent;
    }

    public long getAgeAfterDelivered() {
        return agerecv;
    }

    public long getAgeAfterRead() {
        return ageread;
    }

    public GalvoliaMessageProperties() {

    }

    /**
     * setPeer runs setDefaultParams, which zeroes mid, so the new id must be assigned after it or
     * it would be lost.
     */
    public GalvoliaMessageProperties(String peer) {
        setPeer(peer);
        mid = Galvolia.getUniqueMessageId();
    }


    public GalvoliaMessageProperties(long groupid) {
        setGroup(groupid);
        mid = Galvolia.getUniqueMessageId();
    }

    public GalvoliaMessageProperties(GalvoliaProfile profile) {
        setProfile(profile);
        mid = Galvolia.getUniqueMessageId();
    }

    /**
     * mid stays 0 here because setParams zeroes it and nothing assigns a new one.
     */
    public GalvoliaMessageProperties(String peer, long groupid, long flags, int origin) {
        setParams(peer, groupid, flags, origin);
    }

    /**
     * Status 36 makes isDate true; the entry has no peer, group or id.
     */
    public GalvoliaMessageProperties(GalvoliaDateTime date) {
        //internal use only, a date entry
        this.date = date;
        this.status = 36;
    }

    /**
     * setParams goes first because it resets mid, ts and profiles; updateParams then sets status,
     * timestamp and date, and the remaining native fields are copied over it.
     */
    public GalvoliaMessageProperties(JNIAPI.JniMessageParams params) {
        setParams(params.peer, params.groupid, params.flags, params.origin);
        updateParams(params);
        mid = params.mid;
        type = params.type;
        channel = params.channel;
        expiry = params.expiry;
        refid = params.refid;
        duration = (int) params.callDuration;
        agesent = params.agesent;
        agerecv = params.agerecv;
        ageread = params.ageread;
        threadid = params.threadid;
        sensitivity = params.sensitivity;
        userFlags = (int) params.uflags;
        userdata = params.userdata;
        // An outbox entry that arrives with expiry 0 falls back to the 90 day default; other
        // statuses keep 0.
        if(status == 0 && 0 == expiry) {
            expiry = 60*60*24*90;
        }
    }

    public boolean compare(GalvoliaMessageProperties p) { //same peer or same group
        if(null == p) return false;
        return compare(p.peer, p.groupid);
    }

    /**
     * If either side has a positive group id, only the group ids decide, so group 5 against a
     * peer-only entry is false; otherwise peers match case-insensitively and a null peer on either
     * side gives false.
     */
    public boolean compare(String peer, long groupid) {
        if(groupid > 0 || this.groupid > 0)
            return (this.groupid == groupid);
        if(null == this.peer || null == peer)
            return false;
        return this.peer.equalsIgnoreCase(peer);
    }

    public int getExpiry() {
        return expiry;
    }

    public int getOrigin() {
        return this.origin;
    }

    public boolean isGroupMessage() {
        return (groupid>0);
    }

    public boolean isPendingMessage() {
        return (3 == this.origin);
    }

    public boolean isDbMessage() {
        return (1 == this.origin);
    }

    public boolean isRealtimeMessage() {
        return (0 == this.origin);
    }

    public boolean isDbSummaryMessage() {
        return (2 == this.origin);
    }

    /**
     * Same test as isDbSummaryMessage, origin 2.
     */
    public boolean isChatListMessage() {
        return (2 == this.origin);
    }

    public long getMessageId() {
        return mid;
    }

    public long getThreadId() {
        return threadid;
    }

    public long getUserData() {
        return userdata;
    }

    public long getSensitivity() {
        return sensitivity;
    }

    public void setMessageId(long mid) {
        this.mid = mid;
    }

    public void setInReplyTo(long refid) {
        this.refid = refid;
    }

    public void setInReplyToMessage(GalvoliaMessage m) {
        this.refid = m.mid;
    }

    public long getInReplyTo() {
        return this.refid;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    /**
     * Replaces the whole mask, including the receipt bits set by default.
     */
    public void setFlags(int flag) {
        this.flag = flag;
    }

    public void setAge(int seconds) {
        this.agesent = seconds;
    }

    public void setAgeAfterDelivered(int seconds) {
        this.agerecv = seconds;
    }

    public void setAgeAfterRead(int seconds) {
        this.ageread = seconds;
    }

    public void setThreadId(long id) {
        this.threadid = id;
    }

    public void setUserData(long id) {
        this.userdata = id;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getFlags() {
        return flag;
    }

    /**
     * Sets or clears only the given bits; with flag 3, enableReadReceipt(false) gives 3 & ~2 = 1,
     * keeping the delivery receipt.
     */
    public void enableFlag(long flag, boolean on) {
        if(on) this.flag |= flag;
        else this.flag &= ~flag;
    }

    public void enableReadReceipt(boolean on) {
        enableFlag(0x2L, on);
    }

    public void enableDeliveryReceipt(boolean on) {
        enableFlag(0x1L, on);
    }

    public void enablePresence(boolean on) {
        enableFlag(0x8L, on);
    }

    public void enableTransient(boolean on) {
        enableFlag(0x4L, on);
    }

    public void enableCustom(boolean on) {
        enableFlag(0x100000000000000L, on);
    }

    public void enableModify(boolean on) {
        enableFlag(0x40000L, on);
    }

    public void enableBroadcast(boolean on) {
        enableFlag(0x80000L, on);
    }

    public void markDeleted(boolean on) {
        enableFlag(0x80000000000000L, on);
    }

    public void markWiped(boolean on) {
        enableFlag(0x200000000000000L, on);
    }

    /**
     * Also clears ts, mid and both profiles, so callers must set the id afterwards.
     */
    public void setDefaultParams(String peer, long groupid, long flag, int origin) {
        this.flag = flag;
        this.groupid = groupid;
        this.peer = peer;
        this.origin = origin;
        this.ts = 0;
        this.mid = 0;
        this.profile = null;
        this.groupProfile = null;
    }

    public void setPeer(String peer) {
        setDefaultParams(peer, 0, 3, 0);
    }

    public void setGroup(long groupid) {
        setDefaultParams(null, groupid, 3, 0);
    }

    /**
     * profile is dereferenced, so it must not be null.
     */
    public void setProfile(GalvoliaProfile profile) {
        setDefaultParams(profile.getAddress(), profile.getGroupId(), 3, 0);
    }


    /**
     * With origin 4 only the reset is done; otherwise a peer or group causes profile lookups.
     */
    public void setParams(String peer, long groupid, long flag, int origin) {
        setDefaultParams(peer, groupid, flag, origin);
        if(4 == origin) return;


        if(!TextUtils.isEmpty(peer) || 0 != groupid) {
            // A group entry with no peer gets the self profile as its peer profile.
            if(TextUtils.isEmpty(peer))
                this.profile = Galvolia.getSelfProfile();
            else
                this.profile = Galvolia.getProfile(peer);

            if(groupid > 0)
                this.groupProfile = Galvolia.getProfile(groupid);

            // Only realtime entries update the recent profile list, preferring the group profile
            // over the peer profile.
            if(origin == 0) {
                if (null != this.groupProfile) {
                    Galvolia.getProfileManager().updateRecentProfiles(this.groupProfile, false);
                } else {
                    if (null != this.profile) {
                        Galvolia.getProfileManager().updateRecentProfiles(this.profile, false);
                    }
                }
            }
        }
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isInOutbox() {
        return (0 == status);
    }

    public boolean isSent() {
        return (1 == status);
    }

    public boolean isIncoming() {
        return (18 == status || 19 == status);
    }

    public boolean isVoiceCall() {
        return (isCall() && ((getType() & 1) == 0));
        //0x01 means video call
    }

    public boolean isVideoCall() {
        return (isCall() && ((getType() & 1) > 0));
        //0x01 means video call
    }

    public boolean isUnread() {
        return (18 == status);
    }

    public boolean isReadByUs() {
        return (19 == status);
    }
    public boolean isReadByPeer() {
        return 3 == status;
    }

    public boolean isDelivered() {
        return (2 == status);
    }

    /**
     * Status 0x81 (sent with the failure bit) is above 3 yet still counts as outgoing through
     * isFailed, while calls, saved, incoming, date, header and invisible entries never do.
     */
    public boolean isOutgoing() {
        if(isCall()) return false; //deleted call, missed call, etc
        if(isSavedMessage()) return false;
        if(isIncoming() || isCustom() || isDate() || isHeader() || isInvisible()) return false;
        if(!isMessage()) return false;
        return (this.status <= 3 || isFailed());
    }

    public boolean isMessage() {
        //excludes date, call and custom entries
        if(isDate()) return false;
        if(isCall()) return false;
        return !isCustom();
    }

    /**
     * A deleted or wiped entry is never rich, even with bit 0x100 set.
     */
    public boolean isRichMessage() {
        if(isDeleted()) return false;
        return ((flag & 0x100L) > 0);
    }

    public boolean isPlainMessage() {
        return !isRichMessage();
    }

    public boolean isForwarded() {
        return ((flag & 0x40L) > 0);
    }

    public boolean isEndToEndEncrypted() {
        return ((flag & 0x80L) > 0);
    }

    public boolean isReply() {
        return (refid > 0);
    }

    public boolean isModified() {
        return ((flag&0x40000L) > 0);
    }

    public boolean isModifiedByPeer() {
        return ((flag&0x40000L) > 0);
    }

    public boolean isLastMessage() {
        return ((flag&0x800000L) > 0);
    }

    public boolean isPresence() {
        return ((flag&0x8L) > 0);
    }

    /**
     * True when either the wiped bit (markWiped) or the deleted bit (markDeleted) is set.
     */
    public boolean isDeleted() {
        return (((flag & 0x200000000000000L) > 0) || (flag & 0x80000000000000L) > 0);
    }

    public boolean isWiped() {
        return ((flag & 0x200000000000000L) > 0);
    }

    public boolean isDynamic() {
        return ((flag & 0x100000000000L) > 0);
    }

    public boolean isUpdated() {
        // The mask combines the modify bit 0x40000 with bit 0x80000000000, so either one makes
        // this true.
        return ((flag&0x80000040000L) > 0);
    }

    public boolean isCustom() {
        return (32 == status);
    }

    public boolean isSavedMessage() {
        return (32 == status);
    }

    public boolean isDate() {
        return (36 == status);
    }

    public boolean isEndToEndEncryptionStatus() {
        return (35 == status);
    }

    public boolean isHeader() {
        return (37 == status);
    }

    public boolean isInvisible() {
        return (38 == status);
    }

    public boolean isIncomingCall() {
        return (22 == status);
    }

    public boolean isOutgoingCall() { return (23 == status); }

    public boolean isMissedCall() { return (21 == status); }

    public boolean isCall() {
        return (21 == status ||
                22 == status ||
                23 == status);
    }

    public boolean isPstnCall() {
        return false;
    }

    public GalvoliaProfile getPeerProfile() {
        return profile;
    }

    /**
     * Group entries return the group profile, others the peer profile.
     */
    public GalvoliaProfile getProfile() {
        if(isGroupMessage())
            return groupProfile;
        return profile;
    }

    /**
     * Incoming entries return the peer profile, outgoing ones the self profile, and anything else,
     * such as calls or dates, null.
     */
    public GalvoliaProfile getSenderProfile() {
        if(isIncoming()) {
            return profile;
        }
        if(isOutgoing()) {
            return Galvolia.getSelfProfile();
        }

        return null;
    }

    public GalvoliaProfile getGroupProfile() {
        return groupProfile;
    }

    /**
     * params must not be null; both entries must be incoming and their peers match
     * case-insensitively.
     */
    public boolean isFromSamePeer(GalvoliaMessageProperties params) {
        if(TextUtils.isEmpty(this.peer)) return  false;
        if(TextUtils.isEmpty(this.peer)) return  false;
        if(!isIncoming()) return false; //will always be different
        if(!params.isIncoming()) return false; //will always be different
        return this.peer.equalsIgnoreCase(params.peer);
    }


    public int getType() {
        return type;
    }

    /**
     * Returns -1 for any entry that is not a call.
     */
    public int getCallDuration() {
        if(!isCall()) return -1;
        return duration;
    }

    public GalvoliaReadSession getReadSession() {
        return GalvoliaReadSession.getInstance(this.rsid);
    }

    public GalvoliaDateTime getTimestamp() {
        return date;
    }

    /**
     * The id comes from the argument, not from this entry; status, origin, ts, date, duration and
     * userFlags are not carried over.
     */
    public JNIAPI.JniMessageParams toJniParams(long mid) {
        JNIAPI.JniMessageParams params = new JNIAPI.JniMessageParams();

        params.channel = this.channel;
        params.type = this.type;
        params.expiry = this.expiry;
        params.mid = mid;
        params.refid = this.refid;
        params.agesent = this.agesent;
        params.agerecv = this.agerecv;
        params.ageread = this.ageread;
        params.userdata = this.userdata;
        params.threadid = this.threadid;
        params.sensitivity = this.sensitivity;

        params.groupid = this.groupid;
        params.flags = this.flag;
        params.peer = this.peer;

        return  params;
    }

    public void updateParams(JNIAPI.JniMessageParams params) {
        long when = params.when;
        this.flag = params.flags;
        this.status = params.status;
        this.statusFlags = params.statusFlags;
        this.ts = when;
        this.origin = params.origin;
        // Summary entries (origin 2) always get channel 0.
        if(2 == this.origin) this.channel = 0;
        // The date is decoded from the native timestamp together with params.date.
        this.date.setEncodedTimestamp(when, params.date);
    }

    /**
     * For one-to-one entries the peer argument is ignored and the entry's own peer is used; a
     * native timestamp of 0 means no such status and gives null.
     */
    private GalvoliaDateTime getStatusTimestamp(String peer, boolean read) {
        if(!isGroupMessage()) //one-to-one status is tracked against the message peer
            peer = this.peer;

        if(TextUtils.isEmpty(peer)) return  null;
        long ts = Galvolia.getNativeApi().get_message_status_ts(this.mid, peer, read ? 1 : 0);
        if(0 == ts) return  null;
        return new GalvoliaDateTime(ts);
    }

    public GalvoliaDateTime getDeliveryTimestamp(String peer) {
        return getStatusTimestamp(peer, false);
    }

    public GalvoliaDateTime getReadTimestamp(String peer) {
        return getStatusTimestamp(peer, true);
    }

    public int getCurrentStatus() {
        return this.currentStatus;
    }

    public GalvoliaProfile getCurrentStatusSender() {
        if(TextUtils.isEmpty(statusPeer))
            return null;
        return Galvolia.getProfile(this.statusPeer);
    }

    /**
     * Only rich entries can report a failed file transfer, through bit 0x800000000000000.
     */
    public boolean isFileTransferFailed() {
        if(!isRichMessage()) return false;
        return ((flag & 0x800000000000000L) > 0);
    }

    public boolean isMessageStatusInProgress() {
        return ((statusFlags & STATUS_FLAG_INPROGRESS) > 0);
    }

    public boolean isFailed() {
        // Checks bit 0x80 alone, whatever the lower status code is.
        return (status & 0x80) > 0;
    }

    public boolean isDestinedFor(GalvoliaProfile p) {
        if(null == p) return false;
        // Matching is left to the profile's matches method.
        return p.matches(this);
    }

}
/// \endcond
