package com.galvolia.api;

/**
 * Galvolia user, contact, or group profile with local and cloud state.
 */
public class GalvoliaProfile extends Profile {

    public interface Listener {
        public void GalvoliaProfile_onEndToEndEncryption(GalvoliaProfile user, int e2eeStatus);
        public void GalvoliaProfile_onUpdate(GalvoliaProfile user);
        public void GalvoliaProfile_onPublish(GalvoliaProfile user, boolean on);
    }


    /**
     * Every method here is for one-to-one peers only; on a group profile it returns false, null or
     * -1 and never reaches the e2ee API.
     */
    public class EndToEndEncryption {
        /**
         * Execute the setPeerCertificate operation.
         *
         * @param certificate Certificate identifier, thumbprint, or certificate data.
         * @return Result returned by this operation.
         */
        public boolean setPeerCertificate(String certificate) {
            if(isGroup()) return false;
            return Galvolia.e2ee().setPeerCertificate(getAddress(), certificate);
        }

        /**
         * Execute the getPeerCertificateOrg operation.
         *
         * @return Result returned by this operation.
         */
        public String getPeerCertificateOrg() {
            if(isGroup()) return null;
            return Galvolia.e2ee().getPeerCertificateOrg(getAddress());
        }

        public String getPeerCertificateCommonName() {
            if(isGroup()) return null;
            return Galvolia.e2ee().getPeerCertificateCommonName(getAddress());
        }

        public String getUserFingerprint() {
            if(isGroup()) return null;
            return Galvolia.e2ee().getUserFingerprint(getAddress());
        }

        public String getFingerprint() {
            if(isGroup()) return null;
            return Galvolia.e2ee().getFingerprint(getAddress());
        }

        public boolean setAuthenticationData(String data) {
            if(isGroup()) return false;
            return Galvolia.e2ee().setAuthenticationData(getAddress(), data);
        }
        public boolean setPassword(String password) {
            if(isGroup()) return false;
            return Galvolia.e2ee().setPassword(getAddress(), password);
        }
        public int getStatus() {
            if(isGroup()) return -1;
            return Galvolia.e2ee().getStatus(getAddress());
        }
        public boolean reset() {
            if(isGroup()) return false;
            return Galvolia.e2ee().reset(getAddress());
        }
        public boolean isActive() {
            if(isGroup()) return false;
            return Galvolia.e2ee().isActive(getAddress());
        }
    };

    private EndToEndEncryption m_e2ee = new EndToEndEncryption();

    /**
     * Execute the get operation.
     *
     * @param id Numeric identifier used by the operation.
     * @return Result returned by this operation.
     */
    public static GalvoliaProfile get(long id) {
        // Looks up by id with a fixed mask argument, and casts the result, so a non-profile entry
        // throws ClassCastException.
        return (GalvoliaProfile) Galvolia.getProfileManager().getImageObjectStore().get(id, 16777215);
    }
    /**
     * Execute the search operation.
     *
     * @param galvoliaProfileSearchListener Galvolia profile search listener callback.
     * @return Search operation or query being executed.
     */
    public static GalvoliaProfileSearch search(GalvoliaProfileSearchListener galvoliaProfileSearchListener) {
        // The constructor sets the listener, which also registers the search and assigns its
        // request id.
        return new GalvoliaProfileSearch(galvoliaProfileSearchListener);
    }
    public static GalvoliaProfile getGroupProfile(long groupId) {
        return Galvolia.getProfile(groupId);
    }

    /**
     * Execute the getProfile operation.
     *
     * @param address Peer or destination address used to identify the profile.
     * @return Profile associated with the operation result.
     */
    public static GalvoliaProfile getProfile(String address) {
        return Galvolia.getProfile(address);
    }

    /**
     * Execute the getSelfProfile operation.
     *
     * @return Profile associated with the operation result.
     */
    public static GalvoliaSelfProfile getSelfProfile() {
        return Galvolia.getSelfProfile();
    }
    private boolean requestRemoval() {
        if(isGroup())
            return false;
        // Always reports success for a non-group profile and ignores the native return value.
        Galvolia.getNativeApi().delete_contact(address, 0, 4);
        return true;
    }

    /**
     * Subscribes to the selected event or data stream.
     */
    @Override
    public void subscribe(boolean subscribe) {
        super.subscribe(subscribe);
    }

    /**
     * Toggle archive state for this profile.
     *
     * @param enable Whether this behavior should be enabled.
     */
    @Override
    public void archive(boolean enable) {
        super.archive(enable);
    }

    /**
     * Toggle favorite state for this profile or message.
     *
     * @param add Whether the requested operation should add or enable the item.
     */
    @Override
    public void favorite(boolean add) {
        super.favorite(add);
    }

    /**
     * Checks whether chatting.
     *
     * @return True when chatting.
     */
    public boolean isChatting() {
        return super.isUserChatting(0);
    }

    /**
     * Checks whether chatting in group.
     *
     * @param groupId Unique Galvolia group identifier.
     * @return True when chatting in group.
     */
    public boolean isChattingInGroup(long groupId) {
        return super.isUserChatting(groupId);
    }

    /**
     * Checks whether online.
     *
     * @return True when online.
     */
    public boolean isOnline() {
        return super.isUserOnline();
    }

    /**
     * Checks whether typing.
     *
     * @return True when typing.
     */
    public boolean isTyping() {
        return super.isUserTyping(0);
    }

    /**
     * Checks whether typing in the given group.
     *
     * @param groupId Unique Galvolia group identifier.
     * @return True when typing.
     */
    public boolean isTyping(long groupId) {
        return super.isUserTyping(groupId);
    }

    /**
     * Checks whether typing in group.
     *
     * @param groupId Unique Galvolia group identifier.
     * @return True when typing in group.
     */
    public boolean isTypingInGroup(long groupId) {
        return super.isUserTyping(groupId);
    }

    /**
     * Delete messages.
     *
     * @return This operation returns a boolean result.
     */
    public boolean deleteMessages() {
        return deleteMessages(0);
    }

    /**
     * Returns the current unsent draft message.
     *
     * @return Unsent draft text for the conversation.
     */
    public String getDraft() {
        return draft;
    }

    /**
     * Set the unsent draft message for this profile conversation.
     *
     * @param s Draft value to store or send.
     */
    public void setDraft(String s) {draft = s;}

    /**
     * Returns the last known user seen.
     *
     * @return Last-seen date and time data for the profile or message, or null when unavailable.
     */
    public GalvoliaDateTime getLastSeen() {
        return super.getUserLastSeen();
    }

    /**
     * Execute the getMessageCount operation.
     *
     * @param start Zero-based start index or timestamp used to limit returned data.
     * @param type  Message or group type to use for filtering or creation.
     * @return Result returned by this operation.
     */
    public int getMessageCount(long start, int type) {
        return Galvolia.getNativeApi().get_message_count(start, getAddress(), getGroupId(), type);
    }

    /**
     * Returns the number of total messages.
     *
     * @return Count of messages matching the filter.
     */
    public int getTotalMessageCount() {
        // -1 selects all messages from start 0; the other counters use other type codes with the
        // same start.
        return getMessageCount(0, -1);
    }

    /**
     * Execute the getUnreadMessageCount operation.
     *
     * @return Count of unread messages for this profile conversation.
     */
    public int getUnreadMessageCount() {
        return getMessageCount(0, 18);
    }

    /**
     * Returns the number of sent messages.
     *
     * @return Count of messages matching the filter.
     */
    public int getSentMessageCount() {
        return getMessageCount(0, -2);
    }

    /**
     * Execute the getReceivedMessageCount operation.
     *
     * @return Number of received messages counted from local database.
     */
    public int getReceivedMessageCount() {
        return getMessageCount(0, -3);
    }

    /**
     * Execute the getFailedMessageCount operation.
     *
     * @return Number of failed messages counted from local database.
     */
    public int getFailedMessageCount() {
        return getMessageCount(0, -4);
    }

    /**
     * Execute the matches operation.
     *
     * @param message Galvolia message object to inspect or send.
     * @return This operation returns a boolean result.
     */
    public boolean matches(GalvoliaMessageProperties message) {
        // A message without a sender profile never matches.
        if(null == message || null == message.profile) return false;
        GalvoliaProfile srcProfile = message.profile;
        // For a group message the group profile is compared instead of the sender.
        if(message.isGroupMessage())
            srcProfile = message.groupProfile;

        if(srcProfile == this)
            return true;

        // A one-to-one pair is compared by address, ignoring case; this throws if getAddress
        // returns null.
        if(!isGroup() && !message.isGroupMessage()) {
            String address = getAddress();
            return address.equalsIgnoreCase(message.peer);
        }

        // Reached for group messages or group profiles; a 1:1 message against a group profile
        // matches only if the group ids are equal.
        if(message.groupid == getGroupId()) {
            return true;
        }
        return false;
    }

    /**
     * Deletes messages older than aTimestamp.
     *
     * @param aTimestamp Timestamp value in milliseconds since the Unix epoch.
     * @return This operation returns a boolean result.
     */
    public boolean deleteMessages(long aTimestamp) {
        // A negative result means failure, and listeners are not informed.
        long rc = Galvolia.deleteMessagesByPeer(address, groupid, aTimestamp);
        if(rc < 0) return false;

        // Partial deletion that leaves messages leaves the profile in place and sends no update.
        if(aTimestamp > 0 && getTotalMessageCount() > 0)
            return true;

        // An inactive group with no messages left is dropped from the profile manager before
        // listeners hear of it.
        if(isGroup() && !isActive()) {
            Galvolia.getProfileManager().deleteProfile(this);
        }

        informListeners();
        return true;
    }

    /**
     * Deletes messages sent for x duration.
     *
     * @param duration Elapsed duration in seconds.
     * @return This operation returns a boolean result.
     */
    public boolean deleteMessagesOlderThan(long duration)
    {
        // Duration is in seconds, converted to milliseconds; for example, 3600 deletes messages
        // older than one hour before now.
        long ts = Galvolia.getTimestamp() - (1000*duration);
        return deleteMessages(ts);
    }

    /**
     * Clears messages.
     *
     * @return This operation returns a boolean result.
     */
    public boolean clearMessages() {
        return clearMessages(0);
    }

    /**
     * Clears messages.
     *
     * @param timestamp Timestamp value in milliseconds since the Unix epoch.
     * @return This operation returns a boolean result.
     */
    public boolean clearMessages(long timestamp) {
        long rc = Galvolia.clearMessages(address, groupid, timestamp);
        if(rc < 0) return false;
        informListeners();
        return true;
    }
    /**
     * Check whether the user is archived for this profile or platform context.
     *
     * @return True when archived.
     */
    public boolean isArchived() {
        return isSyncFlagSet(SYNCFLAG_ARCHIVED);
    }

    /**
     * Checks whether this profile is a contact.
     *
     * @return True when contact.
     */
    public boolean isContact() {
        return isSyncFlagSet(SYNCFLAG_CONTACT);
    }

    /**
     * Checks whether favorite.
     *
     * @return True when favorite.
     */
    public boolean isFavorite() {
        return isSyncFlagSet(SYNCFLAG_FAVORITE);
    }

    /**
     * Checks whether subscribed.
     *
     * @return True when subscribed.
     */
    public boolean isSubscribed() {
        return isSyncFlagSet(SYNCFLAG_SUBSCRIBE);
    }

    public void requestProfileRemoval(boolean enabled) {
        // Self and group profiles can't be flagged for removal; the call is silently ignored.
        if(selfProfile || isGroup())
            return;
        enableSyncFlag(SYNCFLAG_DELETECONTACT, enabled);
    }

    public void block(boolean block)
    {
        if(selfProfile || isGroup())
            return;
        // Blocks messages, calls and profile subscription together; video calls and group messages
        // stay unchanged.
        blockMessages(block);
        blockCalls(block);
        blockProfileSubscription(block);
    }

    public boolean toggleBlock()
    {
        if(selfProfile || isGroup())
            return false;
        // Toggles based on isBlocked, which is true if any of the three flags is set, so a partial
        // block becomes fully unblocked.
        block(!isBlocked());
        return isBlocked();
    }

    public void blockMessages(boolean enabled) {
        if(selfProfile || isGroup())
            return;
        enableSyncFlag(SYNCFLAG_MBLOCKED, enabled);
    }

    public void blockProfile(boolean enabled) {
        if(selfProfile || isGroup())
            return;
        enableSyncFlag(SYNCFLAG_PBLOCKED, enabled);
    }
    public void blockProfileSubscription(boolean enabled) {
         blockProfile(enabled);
    }

    public void blockCalls(boolean enabled) {
        if(selfProfile || isGroup())
            return;
        enableSyncFlag(SYNCFLAG_CBLOCKED, enabled);
    }

    public void blockVideoCalls(boolean enabled) {
        if(selfProfile || isGroup())
            return;
        enableSyncFlag(SYNCFLAG_VBLOCKED, enabled);
    }

    public void blockGroupMessages(boolean enabled) {
        if(selfProfile || isGroup())
            return;
        enableSyncFlag(SYNCFLAG_GBLOCKED, enabled);
    }

    public boolean isBlocked()
    {
        if(selfProfile || isGroup()) return false;
        // True if any one of messages, calls or profile subscription is blocked.
        return (isMessageBlocked()|| isCallBlocked()|| isProfileSubscriptionBlocked());
    }

    public boolean isMessageBlocked()
    {
        if(selfProfile || isGroup()) return false;
        return isSyncFlagSet(SYNCFLAG_MBLOCKED);
    }

    public boolean isGroupMessageBlocked()
    {
        if(selfProfile || isGroup()) return false;
        return isSyncFlagSet(SYNCFLAG_GBLOCKED);
    }

    public boolean isProfileSubscriptionBlocked()
    {
        if(selfProfile || isGroup()) return false;
        return isSyncFlagSet(SYNCFLAG_PBLOCKED);
    }

    public boolean isCallBlocked()
    {
        if(selfProfile || isGroup()) return false;
        return isSyncFlagSet(SYNCFLAG_CBLOCKED);
    }

    public boolean isVideoCallBlocked()
    {
        if(selfProfile || isGroup()) return false;
        return isSyncFlagSet(SYNCFLAG_VBLOCKED);
    }

    public int unread() {
        return markUnread();
    }

    public int markUnread() {
        return Galvolia.getNativeApi().unread(getAddress(), getGroupId(), 0);
    }
    public int markRead(boolean read) {
        return Galvolia.getNativeApi().mark_read(getAddress(), getGroupId(), read?1:0);
    }

    @Override
    @Deprecated
    public void setContact(boolean isContact) {
        super.setContact(isContact);
    }

    public int subscribeTransient(int days, int online, long validity) {
        // Transient subscription works on users only; for a group it returns -1.
        if(getGroupId() > 0)
            return -1;

        return Galvolia.subscribeTransient(getAddress(), days, online, validity);
    }

    public void setRecent(boolean add) {
        // The argument is inverted before it reaches the profile manager.
        Galvolia.getProfileManager().updateRecentProfiles(this, !add);
    }

    @Override
    public boolean publish() {
        return super.publish();
    }

    public void on_e2e_status(int status) {
        // Forwards the native status to listeners as an end-to-end encryption event.
        informListeners(true, status);
    }

    /**
     * Execute the e2ee operation.
     *
     * @return End-to-end encryption helper for this profile.
     */
    public EndToEndEncryption e2ee() {
        return m_e2ee;
    }

    /**
     * Execute the location operation.
     *
     * @return Location helper for this profile.
     */
    public GalvoliaProfileLocation location() {
        // Double-checked lazy creation, so each profile gets exactly one location helper.
        if(null != mProfileLocation)
            return mProfileLocation;

        synchronized (this) {
            if(null != mProfileLocation)
                return mProfileLocation;

            mProfileLocation = new GalvoliaProfileLocation(this);
        }

        return mProfileLocation;
    }

    /**
     * Returns the group profile if this profile represents a group.
     *
     * @return Group profile when this profile represents a group, or null otherwise.
     */
    public GalvoliaGroupProfile getGroupProfile() {
        if(this instanceof GalvoliaGroupProfile)
            return (GalvoliaGroupProfile) this;
        return null;
    }

    public GalvoliaProfile cloneProfile() {
        // Copies only the address, group id, self flag and profile data; draft, images, location
        // and listeners are not copied.
        GalvoliaProfile p = new GalvoliaProfile();
        p.address =  address;
        p.groupid = groupid;
        p.selfProfile = selfProfile;
        // Throws NullPointerException if mProfileData is null.
        p.mProfileData = mProfileData.clone();
        return p;
    }
}
