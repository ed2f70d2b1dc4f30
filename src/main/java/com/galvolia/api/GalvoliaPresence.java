package com.galvolia.api;

/**
 * Transient Galvolia presence, typing, or live activity event.
 */
public class GalvoliaPresence extends GalvoliaMessageProperties {
    public static final int PRESENCE_NONE = 0;
    public static final int PRESENCE_ONLINE = 1;
    public static final int PRESENCE_OFFLINE = 2;
    public static final int PRESENCE_TYPING = 3;
    public static final int PRESENCE_TYPINGCLEARED = 4;
    public static final int PRESENCE_RESERVED = 255;

    public static final int PRESENCE_JOINED = 10;
    public static final int PRESENCE_LEFT = 11;

    /**
     * Presence type or online/typing state.
     */

    public long presence = 0;

    /**
     * Presence state value.
     */

    public long value = 0;

    /**
     * Presence refresh interval.
     */

    public int interval = 5000;
    protected static final int DEFAULT_TYPE = 0;

    /**
     * Creates an empty presence object for building a send request.
     */

    public GalvoliaPresence() {}

    /**
     * Check whether the remote user is currently online.
     *
     * @return True when the user state is online
     */
    public boolean isOnline() {
        // An ONLINE event carrying value OFFLINE counts as offline, not online.
        return (presence == PRESENCE_ONLINE && value != PRESENCE_OFFLINE);
    }

    /**
     * Check whether the remote user is offline or an explicit offline event.
     *
     * @return True for this condition
     */
    public boolean isOffline() {
        // Offline covers both an explicit OFFLINE event and an ONLINE event whose value is
        // OFFLINE.
        if((presence == PRESENCE_ONLINE && value == PRESENCE_OFFLINE) || PRESENCE_OFFLINE == presence) return true;
        return false;
    }

    /**
     * Check whether this event is a presence request.
     *
     * @return True for this condition
     */
    public boolean isRequest() {
        // A NONE presence is treated as a request, which sendRequest sends.
        return (presence == PRESENCE_NONE);
    }

    /**
     * Creates presence for a direct message app address.
     *
     * @param address Galvolia application address that identifies the message
     */
    public GalvoliaPresence(String address) {
        // Uses flags 3 and the default type; the same values are used for group and profile
        // destinations.
        setDefaultParams(address, 0, 3, DEFAULT_TYPE);
    }

    /**
     * Creates presence for a group ID.
     *
     * @param groupid Unique Galvolia group identifier assigned when the group is created
     */
    public GalvoliaPresence(long groupid) {
        setDefaultParams(null, groupid, 3, DEFAULT_TYPE);
    }

    /**
     * Creates presence for a specific profile destination using profile metadata.
     *
     * @param profile Profile used as the routing destination
     */
    public GalvoliaPresence(GalvoliaProfile profile) {
        // Reads address and group id from the profile, so a null profile throws
        // NullPointerException.
        setDefaultParams(profile.getAddress(),  profile.getGroupId(), 3, DEFAULT_TYPE);
    }

    /**
     * Creates presence with peer, group, flags, and origin.
     *
     * @param peer     Peer value used for presence delivery.
     * @param groupId  Unique Galvolia group identifier.
     * @param flags    Bitmask flags controlling the prepared operation.
     * @param origin   Message origin, one of the Galvolia ORIGIN_ values.
     */
    public GalvoliaPresence(String peer, long groupId, long flags,  int origin) {
        super(peer, groupId, flags, origin);
    }


    /**
     * Send presence for a specific presence type and presence value.
     *
     * @param presence Presence value to send, such as online, offline, or typing.
     * @param value    Presence value-specific value.
     * @param interval Presence refresh interval.
     * @return Numeric status or zero-based identifier.
     */
    public int send(long presence, long value, int interval)
    {
        // Sends using this object's mid; the arguments override the stored fields for this call
        // only.
        return Galvolia.sendActivity(this, mid, presence, value, interval);
    }

    /**
     * Send online presence using the current default presence settings.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendOnline()
    {
        return send(PRESENCE_ONLINE);
    }

    /**
     * Send offline presence using the current default presence settings.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendOffline()
    {
        return send(PRESENCE_OFFLINE);
    }

    /**
     * Send typing presence using the current default presence settings.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendTyping()
    {
        return send(PRESENCE_TYPING);
    }

    /**
     * Send a presence status value.
     *
     * @param presence Presence value to send, such as online, offline, or typing.
     * @return Numeric status or zero-based identifier.
     */
    public int send(int presence)
    {
        // Only the type changes; the stored value and interval are reused, so a value left over
        // from earlier is sent with it.
        return send(presence, value, interval);
    }

    /**
     * Send a status request with the current presence settings.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendRequest()
    {
        return send(PRESENCE_NONE);
    }

    /**
     * Send the existing presence configuration.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int send()
    {
        // Resends the stored presence, value and interval unchanged.
        return send(presence, value, interval);
    }

    /**
     * Checks whether joined.
     *
     * @return True when joined.
     */
    public boolean hasJoined() { return presence == PRESENCE_JOINED;}

    /**
     * Check whether this event represents a group member leaving.
     *
     * @return True for this condition
     */
    public boolean hasLeft() { return presence == PRESENCE_LEFT;}

    /**
     * Check whether this presence event indicates typing.
     *
     * @return True for this condition
     */
    public boolean isTyping() { return presence == PRESENCE_TYPING;}

    /**
     * Check whether this presence event indicates that typing has cleared.
     *
     * @return True for this condition
     */
    public boolean isTypingCleared() { return presence == PRESENCE_TYPINGCLEARED;}

    /**
     * Send join.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendJoined() {
        return send(PRESENCE_JOINED);
    }

    /**
     * Send left.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendLeft() {
        return send(PRESENCE_LEFT);
    }

    /**
     * Send cleared presence.
     *
     * @return Numeric status or zero-based identifier.
     */
    public int sendTypingCleared()
    {
        return send(PRESENCE_TYPINGCLEARED);
    }


    /**
     * Check whether this presence event represents chatting.
     *
     * @return True for this condition
     */
    public boolean isChatting() {
        // Chatting is the same check as hasJoined.
        return (presence == PRESENCE_JOINED);
    }
}
