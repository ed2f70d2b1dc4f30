/*
 * Decodes group events from native data cursors, keeps per-group member lists on the profiles, and
 * delivers the results to listeners on the common handler. Two kinds of listener take part: a
 * shared set of global listeners, and per-request listeners registered under random ids and held
 * by weak reference, so an id passed down with a request maps back to its caller. Member updates
 * arrive as a run of calls, one per member, ending with a call without a member address that
 * flushes the collected list. Other calls update permissions, status or errors, and
 * setGroupMembers sends a change to the native layer.
 */
package com.galvolia.api;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GroupEventDispatcher {
    /**
     * Bits of the eventFlags value read in onGroupMembersUpdate; several may be set at once.
     */
    private static final int flagCreated = 0x01;
    private static final int flagJoined = 0x02;
    private static final int flagRemoved = 0x04;
    private static final int flagMembers = 0x08;
    private static final int flagGroupInfo = 0x10;
    private static final int flagAdminClear = 0x20;
    private static final int flagMembersJoined = 0x40;
    private static final int flagPermissions = 0x80;

    protected static final int roleMember = 0x01;
    protected static final int roleAdmin = 0x02;


    /**
     * Static, so it is shared by every instance; each constructor call replaces it with its
     * argument.
     */
    private static Set<Galvolia.GroupListener> listeners = null;
    /**
     * Keys are "req-" plus the id; weak references let a listener be collected, after which its id
     * resolves to null.
     */
    private HashMap<String, WeakReference<Galvolia.GroupListener>> pendingRequests = new HashMap<>();
    private JNIAPI api = null;
    public GroupEventDispatcher(JNIAPI jni, Set<Galvolia.GroupListener> listeners) {
        this.listeners = listeners;
        api = jni;
    }

    /**
     * Keeps the low 24 bits of callFlags and puts the low 4 bits of videoRes into bits 24 to 27.
     * Example: callFlags 0x123 and videoRes 3 give 0x03000123; any callFlags bits above 24 are
     * dropped.
     */
    public long packCallFlags(long callFlags, long videoRes) {
        return (callFlags & 0xFFFFFF) | ((videoRes & 0x0F) << 24);
    }

    /**
     * Fields must be read in the producer's order: user id, request id, forum id, group id, then
     * flags, admin flags, packed call flags and call duration; a missing value reads as 0.
     */
    public void onGroupPermissionsUpdate(GalvoliaUtils.GalvoliaDataCursor cursor) {
        long userId = cursor.nextLong(0);
        long reqId = cursor.nextLong(0);
        long forumId = cursor.nextLong(0);
        long groupId = cursor.nextLong(0);

        GalvoliaProfile profile = Galvolia.getProfile(userId);
        GalvoliaGroupProfile.MemberPermissions permissions = new GalvoliaGroupProfile.MemberPermissions();
        permissions.flags = cursor.nextLong(0);
        permissions.adminFlags = cursor.nextLong(0);
        permissions.callFlags = cursor.nextLong(0);
        permissions.callDuration = cursor.nextLong(0);

        // Undoes packCallFlags: 0x03000123 gives video resolution 3 and call flags 0x123.
        long callFlags = permissions.callFlags;
        permissions.videoResolution = (callFlags >> 24) & 0x0f;
        permissions.callFlags = callFlags & 0xFFFFFF;

        GalvoliaGroupProfile groupProfile = profile.getGroupProfile();
        groupProfile.setPermissions(reqId, forumId, groupId, permissions);
    }

    /**
     * Each call that carries a member address only records that member on the group profile and
     * returns; the closing call, where memberAddress is null, hands the collected list to
     * listeners. Events for gid 0 or -1 are dropped.
     */
    public void onGroupMembersUpdate(GalvoliaUtils.GalvoliaDataCursor cursor) {
        String groupName = GalvoliaUtils.byteToString(cursor.nextBytes());
        final String groupAdmin = GalvoliaUtils.byteToString(cursor.nextBytes());
        String memberAddress = GalvoliaUtils.byteToString(cursor.nextBytes());
        long gid = cursor.nextLong(0);
        int memberType = (int) cursor.nextLong(0);
        long eventFlags = cursor.nextLong(0);
        long reqId = cursor.nextLong(0);
        long flags1 = cursor.nextLong(0);
        if(gid == 0 || gid == -1)
            return;



        final GalvoliaProfile p = Galvolia.getProfile(gid);

        // The name from the event is used only when the profile has no name yet.
        if(TextUtils.isEmpty(p.getString(Profile.nameJsonKey, null)))
            p.setName(groupName);

        final boolean group_created = GalvoliaUtils.hasFlag(eventFlags, flagCreated);
        final boolean join = GalvoliaUtils.hasFlag(eventFlags, flagJoined);
        final boolean removed = GalvoliaUtils.hasFlag(eventFlags, flagRemoved);
        final boolean members = GalvoliaUtils.hasFlag(eventFlags, flagMembers);
        final boolean info = GalvoliaUtils.hasFlag(eventFlags, flagGroupInfo);
        final boolean permstop = GalvoliaUtils.hasFlag(eventFlags, flagPermissions);
        final boolean clear = GalvoliaUtils.hasFlag(eventFlags, flagAdminClear);
        final boolean join_members = GalvoliaUtils.hasFlag(eventFlags, flagMembersJoined);

        // a member entry is collected; the listeners are called once the member list ends
        if(null != memberAddress) {
           

            if (null != groupAdmin) {
                p.groupAdmin = groupAdmin;
            }
	    p.mRequestId = reqId;
            GalvoliaGroupProfile.Member member = new GalvoliaGroupProfile.Member(memberAddress, memberType);

            // A plain member listing fills members, while join, removal and joined-member events
            // fill membersNew. The clear flag, or the created flag for listings, empties the list
            // first, and this is checked on each entry.
            if(!join && !removed && !join_members) {
                if(clear || group_created)
                    p.members.clear();
                p.members.add(member);
            }
            else {
                if (clear) {
                    p.membersNew.clear();
                }
                p.membersNew.add(member);
            }
            return;
        }

        final GalvoliaGroupProfile.Member[] memberArray;
        boolean addFlag = false;

        // The lists are copied into arrays and emptied so the next run starts fresh; any other
        // event delivers a null array.
        if(members) {
            memberArray = new GalvoliaGroupProfile.Member[p.members.size()];
            p.members.toArray(memberArray);
            p.members.clear();
        }
        else if(join || removed || join_members) {
            // memberAdded becomes true when stringChanged reports no change between the local
            // address and some entry; for a new group where that entry is the owner, admin flags
            // default to 0xffff if none are set.
            for(GalvoliaGroupProfile.Member mp:p.membersNew) {
                if (GalvoliaUtils.stringChanged(Galvolia.getAddress(),mp.address, true))
                    continue;

                if(group_created && mp.isOwner())
                    if(0 == p.groupAdminFlags) p.groupAdminFlags = 0xffff;

                addFlag = true;
                break;
            }

            memberArray = new GalvoliaGroupProfile.Member[p.membersNew.size()];
            p.membersNew.toArray(memberArray);
            p.membersNew.clear();

        }
        else memberArray = null;

        final boolean memberAdded = addFlag;
        final Galvolia.GroupListener requestListener = getRequestListener(reqId);
        // run the following code on common handler
        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {

                // The request listener gets the created, member-list and join callbacks; a
                // member-list event, or a join that has a request listener, returns before any
                // global listener is called.
                if(group_created && null != requestListener)
                    requestListener.Galvolia_onGroupCreated(p);

                if(members) {
                    if(null != requestListener)
                        requestListener.Galvolia_onGroupMembers(p, memberArray);
                    return;
                }
                else if(join && null != requestListener) {
                    requestListener.Galvolia_onGroupJoined(p);
                    return;
                }

                // Global listeners see removals and joins. With memberAdded set, a removal means
                // the local user left, so the profile is marked as non-member and a change is
                // broadcast once for each listener in the set.
                Set listenerSet = getListeners();
                Iterator<Galvolia.GroupListener> iterator = listenerSet.iterator();
                // An exception from any listener ends the loop and skips the rest.
                try {
                    Galvolia.GroupListener ml = null;
                    while (iterator.hasNext()) {
                        ml = iterator.next();
                        if (null == ml)
                            continue;

                        if (removed) {
                            if (memberAdded) {
                                ml.Galvolia_onGroupLeft(p);
                                p.setNotMemberNotDirty();
                                Galvolia.getProfileManager().onProfilesChanged();
                            }
                            ml.Galvolia_onGroupMembersRemoved(p, memberArray);
                        }
                        else if (join || join_members) {
                            // A join callback goes to global listeners only when the local user
                            // joins an existing group.
                            if(join && memberAdded && !group_created)
                                ml.Galvolia_onGroupJoined(p);
                            ml.Galvolia_onGroupMembersJoined(p, memberArray);
                        }
                    }
                } catch (Exception e) {

                }


            }
        });
    }

    public static Set getListeners() {
        return listeners;
    }

    /**
     * Draws random ids until one is not in the map and stores the listener under it; a null
     * listener gets id 0, which getRequestListener treats as no request.
     */
    public long registerRequest(Galvolia.GroupListener listener) {
        if(listener == null) return 0;
        long random = 0;

        while(true) {
            random = Galvolia.getRandom();
            String key = "req-" + random;
            WeakReference< Galvolia.GroupListener> ref = pendingRequests.get(key);
            if(ref == null) break;
        }
        pendingRequests.put("req-" + random, new WeakReference<Galvolia.GroupListener>(listener));
        return random;
    }

    /**
     * Returns null for id 0, an unknown id, or a listener that has been collected.
     */
    public Galvolia.GroupListener getRequestListener(long id) {
        if(0 == id)
            return null;
        String key = "req-" + id;

        WeakReference<Galvolia.GroupListener> ref = pendingRequests.get(key);
        if(null == ref)
            return null;
        return ref.get();
    }

    /**
     * Posts to the common handler and calls onGroupError on each global listener, skipping null
     * entries; an exception from one listener stops the rest.
     */
    public void dispatchGroupError(GalvoliaProfile profile, long result) {

        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Iterator<Galvolia.GroupListener> iterator = getListeners().iterator();
                try {


                    while (iterator.hasNext()) {
                        Galvolia.GroupListener l = iterator.next();
                        if (null == l)
                            continue;

                        l.Galvolia_onGroupError(profile,  result);
                    }
                } catch (Exception e) {

                }
            }
        });



    }

    /**
     * Status 11 marks the profile deleted and status 1 marks it non-member, each followed by a
     * change broadcast; every status, these included, then goes to the group profile's
     * onGroupError with the request id.
     */
    public void onGroupStatusUpdate(GalvoliaUtils.GalvoliaDataCursor cursor) {
        long userId = cursor.nextLong(0);
        long reqId = cursor.nextLong(0);
        long status = cursor.nextLong(0);

        GalvoliaProfile p = Galvolia.getProfile(userId);

        if(11 == status) {
            p.setDeletedNotDirty();
            Galvolia.getProfileManager().onProfilesChanged();
        }

        if(1 == status) {
            p.setNotMemberNotDirty();
            Galvolia.getProfileManager().onProfilesChanged();
        }

        GalvoliaGroupProfile groupProfile = p.getGroupProfile();
        groupProfile.onGroupError(reqId, (int)status);
    }

    /**
     * The request id is 0 when no listener is given. On remove, the caller's permissions are
     * replaced by a fresh object with member and admin flags zeroed, so only the defaults for call
     * flags, duration and expiry are sent. Call flags and video resolution are packed into sflags
     * before the native call.
     */
    public void setGroupMembers(String[] members, long gid, long pin, GalvoliaGroupProfile.MemberPermissions permissions, boolean remove, Galvolia.GroupListener listener) {
        long reqid = (null != listener)? registerRequest(listener) : 0;

        if(null == permissions || remove)
            permissions = new GalvoliaGroupProfile.MemberPermissions();

        if(remove) {
            permissions.flags = 0;
            permissions.adminFlags = 0;
        }

        JNIAPI.JniGroupInfo g = new JNIAPI.JniGroupInfo();
        g.gid = gid;
        g.reqid = reqid;
        g.mflags = permissions.flags;
        g.aflags = permissions.adminFlags;
        g.sflags = packCallFlags(permissions.callFlags, permissions.videoResolution);
        g.sfudur = permissions.callDuration;
        g.mexpiry = permissions.expiry;
        g.pin = pin;
        g.remove = remove? 1 : 0;
        Galvolia.getNativeApi().group_set_members(g, members);
    }


}
