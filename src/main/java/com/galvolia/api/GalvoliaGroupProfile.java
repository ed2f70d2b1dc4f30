/*
 * Extends a profile with a group's settings, the current user's member permissions and the group's
 * pins. Requests go out through the group manager and the native API. Replies come back through
 * setPermissions and onGroupError and reach listeners registered under a request id. getSettings
 * reuses a cached settings/permissions/pin snapshot while it is fresher than 15000 timestamp
 * units. setProperties, addPin, editPin and removePin zero mSettingsTime, so the next getSettings
 * fetches again. The can* checks read bits of the inherited groupAdminFlags.
 */
package com.galvolia.api;

import java.util.ArrayList;
import java.util.List;

public class GalvoliaGroupProfile extends GalvoliaProfile {
    public static final int GROUPFLAG_SENDBYSELECTED = 0x01;
    public static final int GROUPFLAG_SENDBYANYONE = 0x02;
    public static final int GROUPFLAG_AUTOADDMEMBER = 0x08;
    public static final int GROUPFLAG_RECVBYSELECTED = 0x10;
    public static final int GROUPFLAG_RECVROUNDROBIN = 0x20;
    public static final int GROUPFLAG_NOSTORAGE = 0x40;
    public static final int GROUPFLAG_RECVLOOPBACK = 0x80;
    public static final int GROUPFLAG_PUBBYSELECTED = 0x100;
    public static final int GROUPFLAG_PUBBYANYONE   = 0x200;
    public static final int GROUPFLAG_SUBBYSELECTED = 0x1000;
    public static final int GROUPFLAG_SUBBYANYONE = 0x2000;
    public static final int GROUPFLAG_LISTBYSELECTED = 0x10000;
    public static final int GROUPFLAG_LISTBYANYONE  = 0x20000;
    public static final int GROUPFLAG_NOSELFDELETE  = 0x40000;
    public static final int GROUPFLAG_PAUSE         = 0x8000000;

    protected static final int GROUPFLAG_DELETE = 0x80000000;

    public static final int GALVOLIA_GROUPCALLFLAG_VALID = 0x01;
    public static final int GALVOLIA_GROUPCALLFLAG_AUDIO = 0x02;
    public static final int GALVOLIA_GROUPCALLFLAG_VIDEO = 0x04;
    public static final int GALVOLIA_GROUPCALLFLAG_DATA  = 0x08;
    // VALID | AUDIO | VIDEO | SCREEN | TALKING
    public static final int GALVOLIA_GROUPCALLFLAG_DEFAULT = 0x8107;
    public static final int GALVOLIA_GROUPCALLFLAG_SCREEN = 0x100;
    public static final int GALVOLIA_GROUPCALLFLAG_SIMULCAST = 0x200;
    public static final int GALVOLIA_GROUPCALLFLAG_SIMULCAST2 = 0x400;
    public static final int GALVOLIA_GROUPCALLFLAG_4_3 = 0x800;
    public static final int GALVOLIA_GROUPCALLFLAG_RECORD = 0x1000; //record the call
    public static final int GALVOLIA_GROUPCALLFLAG_TALKING = 0x8000;
    public static final int GALVOLIA_GROUPCALLFLAG_VAD = 0x8000; //same bit as GALVOLIA_GROUPCALLFLAG_TALKING
    public static final int GALVOLIA_GROUPCALLFLAG_FIXEDBITRATE = 0x10000;
    public static final int GALVOLIA_GROUPCALLFLAG_FIXEDRESOLUTION = 0x20000;
    public static final int GALVOLIA_GROUPCALLFLAG_FIXEDFRAMERATE = 0x40000;
    public static final int GALVOLIA_GROUPCALLFLAG_PREFER264 = 0x00080000;

    public static final int MEMBERFLAG_SEND    = 0x0001;
    public static final int MEMBERFLAG_RECV    = 0x0002;
    public static final int MEMBERFLAG_PUBL    = 0x0004;
    public static final int MEMBERFLAG_SUBS    = 0x0008;
    public static final int MEMBERFLAG_LIST    = 0x0010;
    public static final int MEMBERFLAG_RECORD  = 0x0020;
    /**
     * 0x01 + 0x02 + 0x04 + 0x08 + 0x10 = 0x1F covers SEND through LIST only, so MEMBERFLAG_RECORD
     * (0x20) is not part of it.
     */
    public static final int MEMBERFLAG_ALL     = 0x001F;

    public static final int MEMBERFLAG_SHAREDPIN  = 0x8000;
    public static final int MEMBERFLAG_DELETEWITHPIN  = 0x0200;
    public static final int MEMBERFLAG_EXPIRYTS  = 0x0100;
    public static final int MEMBERFLAG_ADMIN  = 0x1000;
    protected static final int MEMBERFLAG_DELETE    = 0x80000000;
    public static final int MEMBERFLAG_NOSELFDELETE    = 0x0800;
    public static final int MEMBERFLAG_NOTIFYONLYNEW = 0x2000;

    public static final int ADMINFLAG_MODIFY      = 0x0001;
    public static final int ADMINFLAG_ADDUSER     = 0x0010;
    public static final int ADMINFLAG_REMUSER     = 0x0020;
    public static final int ADMINFLAG_ADDADMIN    = 0x0040;
    public static final int ADMINFLAG_REMADMIN    = 0x0080;
    public static final int ADMINFLAG_REMOWNER    = 0x0100;
    public static final int ADMINFLAG_REMGROUP    = 0x0200;
    public static final int ADMINFLAG_CALLCONTROL = 0x0400;
    public static final int ADMINFLAG_HANGUP      = 0x0800;
    public static final int ADMINFLAG_OWNER       = 0x1000;
    /**
     * Every bit of the low 16 except 0x1000, so ADMINFLAG_OWNER is left out; OWNERFLAG_ALL below
     * is this mask plus that bit.
     */
    public static final int ADMINFLAG_ALL         = 0xEFFF;

    public static final int OWNERFLAG_ALL         = 0xFFFF;

    /**
     * getSettings posts DELETED or NOTMEMBER itself, and onGroupError passes through whatever code
     * it is given.
     */
    public static final int GROUPERROR_NOTMEMBER = 1;
    public static final int GROUPERROR_PERMISSION = 2;
    public static final int GROUPERROR_BADPIN = 3;
    public static final int GROUPERROR_ACCESSDENIED = 4;
    public static final int GROUPERROR_NOTSHAREDPIN = 5;
    public static final int GROUPERROR_GENERAL = 10;
    public static final int GROUPERROR_DELETED = 11;

    /**
     * Defaults are an empty name, no group flags, GALVOLIA_GROUPCALLFLAG_DEFAULT call flags and
     * zero limits; setProperties sends every field except expiry.
     */
    public static class GroupSettings {
        public GroupSettings() {
            name = "";
            flags = 0;
            callFlags = GALVOLIA_GROUPCALLFLAG_DEFAULT;
            callDuration = 0;
            videoResolution = 0;
            expiry = 0;
        }
        public String name;
        public long flags;
        public long callFlags;
        public long callDuration;
        public long videoResolution;
        public long expiry;
    }

    /**
     * A fresh instance grants MEMBERFLAG_ALL with no admin bits. addMembers and setPin build one
     * whenever the caller passes null.
     */
    public static class MemberPermissions {
        public MemberPermissions() {
            flags = MEMBERFLAG_ALL;
            callFlags = 0;
            callDuration = 0;
            videoResolution = 0;
            expiry = 0;
            adminFlags = 0;
            canRecv = canSend = false;
        }

        public long expiry;
        public long flags;
        public long callFlags;
        public long callDuration;
        public long videoResolution;
        public long adminFlags;
        private boolean canSend;
        private boolean canRecv;
    }

    /**
     * Cache filled by setPermissions: cid 1 creates both objects, and cid 2 updates mSettings in
     * place.
     */
    private GroupSettings mSettings = null;
    private MemberPermissions mPermissions = null;

    /**
     * mPins collects pins while a reply is arriving and is changed under a lock on this object in
     * getSettings and setPermissions. mPinsArray is the snapshot handed to listeners, or null when
     * there are no pins.
     */
    private List<GroupPin> mPins = null;
    private GroupPin[] mPinsArray = null;

    /**
     * pin holds the cid value the pin arrived under in setPermissions, always 100 or more.
     */
    public static class GroupPin {
        public long pin;
        public MemberPermissions permissions;
    }

    public static class Member {
        protected String address;
        protected int type;
        public Member(String address, int type) { this.address = address; this.type = type;}

        public String getAddress(){ return address;}
        public GalvoliaProfile getProfile() { return Galvolia.getProfile(address);}
        /**
         * type 1 counts as owner and admin, type 2 as admin only; any other value is neither.
         */
        public boolean isAdmin(){ return (type == 1 || type == 2)?true:false;}
        public boolean isOwner(){ return (type == 1)?true:false;}

        @Override
        public int hashCode(){
            // The hash is the API's crc of the address, narrowed to int.
            return (int)Galvolia.getApi().crc(address);
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Member)){
                return false;
            }

            // If the object is compared with itself then return true
            if (o == this){
                return true; //NOSONAR
            }

            Member m = (Member)o;
            // Only the addresses are compared, through GalvoliaUtils.stringChanged; type is
            // ignored, so an owner and a plain member with the same address are equal.
            if(GalvoliaUtils.stringChanged(this.address, m.address, true)) return false;
            return true; //NOSONAR
        }
    }


    /**
     * Galvolia.getTimestamp() value when the last full reply finished. Zero makes the cache age
     * equal the current timestamp, so it counts as stale once the timestamp reaches 15000.
     */
    private long mSettingsTime = 0;



    /**
     * Listener lookup by reqid happens on the calling thread; the callback is posted to the Galvolia
     * handler thread.
     */
    private void onGroupSettings(final long reqid, final GroupSettings settings, final MemberPermissions permissions, final GroupPin[] pins) {
        final Galvolia.GroupListener listener = Galvolia.getGroupManager().getRequestListener(reqid);
        // With no listener registered under reqid, the result is dropped and nothing is posted.
        if(null == listener) return;

        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.Galvolia_onGroupSettings(GalvoliaGroupProfile.this, settings, permissions, pins);
            }
        });
    }

    /**
     * Packs the request into a 12-slot long array for the native call; slot 11 is never written
     * and stays 0. null permissions become the MemberPermissions defaults.
     */
    private void setPin(long reqid, long pin, long expiry, long shild, MemberPermissions permissions, boolean remove) {
        if(null == permissions) {
            permissions = new MemberPermissions();
        }

        long bundle[]  = new long[12];
        bundle[0] = groupid;
        bundle[1] = reqid;
        bundle[2] = permissions.flags;
        bundle[3] = permissions.adminFlags;
        // Call flags and video resolution travel as one value built by packCallFlags, the same
        // packing setProperties uses.
        bundle[4] =  Galvolia.getGroupManager().packCallFlags(permissions.callFlags, permissions.videoResolution);
        bundle[5] = permissions.callDuration;
        bundle[6] = permissions.expiry;
        bundle[7] = pin;
        bundle[8] = expiry;
        bundle[9] = shild;
        bundle[10] = remove?1:0;

        Galvolia.getApi().native_function(12, null, null, bundle);
    }

    public GalvoliaGroupProfile() {
    }

    public int addMember(String address, MemberPermissions permissions) {
        return addMember(address, permissions, 0);
    }

    public int addMember(String address, MemberPermissions permissions, long pin) {
        String addresses[] = {address};
        return addMembers(addresses, permissions, pin);
    }

    public int addMembers(String[] addresses, MemberPermissions permissions) {
        return addMembers(addresses, permissions, 0);
    }

    /**
     * Always returns 0; no listener is passed, so the outcome of the add is not reported to the
     * caller.
     */
    public int addMembers(String[] addresses, MemberPermissions permissions, long pin) {
        if(null == permissions) {
            permissions = new MemberPermissions();
        }

        Galvolia.getGroupManager().setGroupMembers(addresses, groupid, pin, permissions, false, null);
        return 0;
    }

    @Deprecated
    public int addMembers(String[] addresses, long flags, long adminFlags) {
        MemberPermissions permissions = new MemberPermissions();
        permissions.flags = flags;
        permissions.adminFlags = adminFlags;
        // Every other permission field keeps its MemberPermissions default.
        return addMembers(addresses, permissions);
    }

    public int removeMember(String address) {
        String addresses[] = {address};
        return removeMembers(addresses);
    }

    public int removeMembers(String[] addresses) {
        // Removal is requested with pin 0, no permissions and remove set to true.
        Galvolia.getGroupManager().setGroupMembers(addresses, groupid, 0, null, true, null);
        return 0;
    }

    /**
     * refresh resets the inherited mDbId to 0 before it is passed on, and the local members
     * collection is emptied on every call. Results reach the listener registered under the new
     * request id; the method returns 0.
     */
    public int getMembers(int count, boolean refresh, Galvolia.GroupListener listener) {
        if (refresh){
            mDbId = 0;
        }
        members.clear();

        long reqid = Galvolia.getGroupManager().registerRequest(listener);
        Galvolia.getApi().group_get_members(reqid, groupid, mDbId, count);
        return 0;
    }

    public void setProperties(GroupSettings gs) {
        mSettingsTime = 0;
        long packedCallFlags = Galvolia.getGroupManager().packCallFlags(gs.callFlags, gs.videoResolution);
        // Request id 0 registers no listener, and gs.expiry is not sent.
        Galvolia.getApi().group_set(0, groupid, gs.flags, packedCallFlags, gs.callDuration, gs.name);
    }

    public void join(long pin, Galvolia.GroupListener listener) {
        // An empty address list with remove=false, a pin and a listener is how joining is
        // expressed to setGroupMembers; leave uses the same empty list with remove=true.
        String[] addresses = new String[0];
        Galvolia.getGroupManager().setGroupMembers(addresses, groupid, pin, null, false, listener);
    }

    public void leave() {
        String[] addresses = new String[0];
        Galvolia.getGroupManager().setGroupMembers(addresses, groupid, 0, null, true, null);
    }

    public int getSettings(Galvolia.GroupListener listener) {
        final Galvolia.GroupListener l = listener;

        // A null listener returns -1 without any request.
        if(null == l)
            return -1;

        if(!isActive()) {
            Galvolia.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Inactive groups get the error posted to the handler, DELETED if isDeleted()
                    // is true, otherwise NOTMEMBER, and the call returns 0.
                    l.Galvolia_onGroupError(GalvoliaGroupProfile.this, (isDeleted()?GROUPERROR_DELETED:GROUPERROR_NOTMEMBER));
                }
            });
            return 0;
        }

        // The cache is reused for 15000 units of Galvolia.getTimestamp(); pins are cleared first so
        // the fresh reply rebuilds the list.
        if(null == mSettings || null == mPermissions || (Galvolia.getTimestamp() - mSettingsTime) >= 15000) {
            synchronized (GalvoliaGroupProfile.this) {
                if (null != mPins) {
                    mPins.clear();
                }
            }
            long reqid = Galvolia.getGroupManager().registerRequest(l);
            // Returns whatever group_get_permissions returns, and the answer arrives later through
            // setPermissions.
            return Galvolia.getApi().group_get_permissions(reqid, groupid);
        }


        // Cached path, for example fetched at 100000 and called at 110000 (age 10000 < 15000).
        // Here the listener runs synchronously on the calling thread, not posted like the other
        // paths.
        l.Galvolia_onGroupSettings(this, mSettings, mPermissions, mPinsArray);
        return 0;
    }

    /**
     * Called once per reply item. cid 1 starts a reply, cid 2 updates the settings, each cid of
     * 100 or more adds a pin, and cid 0 closes the reply. Other values below 100 are ignored.
     */
    public void setPermissions(long reqid, long cid, long flags, MemberPermissions permissions) {
        if(1 == cid) {
            mPermissions = permissions;

            mSettings = new GroupSettings();
            // expiry is not filled and keeps the GroupSettings default of 0.
            mSettings.name = getName();
            mSettings.flags = flags;
            mSettings.callFlags = permissions.callFlags;
            mSettings.callDuration = permissions.callDuration;
            mSettings.videoResolution = permissions.videoResolution;
            // Dropping the list here lets the pins that follow in the same reply rebuild it from
            // empty.
            mPins = null;
        } else if(2 == cid) {
            // Requires an earlier cid 1 item to have created mSettings.
            mSettings.flags = flags;
            mSettings.callFlags = permissions.callFlags;
            mSettings.callDuration = permissions.callDuration;
            mSettings.videoResolution = permissions.videoResolution;
        } else if(0 == cid) {
            mPinsArray = null;
            // An empty or absent pin list leaves mPinsArray null rather than a zero-length array.
            if(null != mPins && mPins.size() > 0) {
                mPinsArray = new GroupPin[mPins.size()];
                mPins.toArray(mPinsArray);
            }

            // Only the closing item stamps the cache time, so a reply that never reaches cid 0
            // leaves the cache stale.
            mSettingsTime = Galvolia.getTimestamp();
            onGroupSettings(reqid, mSettings, mPermissions, mPinsArray);
        } else if(cid < 100){
            return;
        } else {
            GroupPin pinObj = new GroupPin();
            pinObj.pin = cid;
            pinObj.permissions = permissions;
            synchronized (GalvoliaGroupProfile.this) {
                if (null == mPins) {
                    mPins = new ArrayList<GroupPin>();
                }
                mPins.add(pinObj);
            }
        }
    }

    /**
     * Each of these checks passes one ADMINFLAG bit and the inherited groupAdminFlags to
     * GalvoliaUtils.hasFlag.
     */
    public boolean canModify() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_MODIFY))
            return true;

        return false;
    }

    public boolean canRemoveOwner() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_REMOWNER))
            return true;

        return false;
    }


    public boolean canAddAdmins() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_ADDADMIN))
            return true;

        return false;
    }

    public boolean canAddMembers() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_ADDUSER))
            return true;

        return false;
    }

    public boolean canRemoveMembers() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_REMUSER))
            return true;

        return false;
    }

    public boolean canRemoveGroup() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_REMGROUP))
            return true;

        return false;
    }

    public boolean canRemoveAdmins() {
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_REMADMIN))
            return true;

        return false;
    }

    public boolean canAdmin() {
        // The test here uses the whole ADMINFLAG_ALL mask instead of a single bit, and that mask
        // excludes ADMINFLAG_OWNER.
        if (GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_ALL))
            return true;

        return false;
    }

    public void onGroupError(final long reqid, final int errorCode) {
        final Galvolia.GroupListener l = Galvolia.getGroupManager().getRequestListener(reqid);
        // Without a listener, only the reqid 0 / GROUPERROR_DELETED case is forwarded,
        // synchronously, to dispatchGroupError; every other unmatched error is dropped.
        if(null == l){
            if(0 == reqid && GROUPERROR_DELETED == errorCode)
                Galvolia.getGroupManager().dispatchGroupError(this, errorCode);

            return;
        }

        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                l.Galvolia_onGroupError(GalvoliaGroupProfile.this, errorCode);
            }
        });
    }

    public void addPin(MemberPermissions permissions, Galvolia.GroupListener listener) {
        addPin(permissions, listener, 0, 0);
    }

    public void addPin(MemberPermissions permissions, Galvolia.GroupListener listener, long expiry, long shd) {
        mSettingsTime = 0;
        // Without a listener the request id is 0 and the result is not reported. Pin 0 is passed
        // instead of an existing pin number.
        setPin((listener != null)?Galvolia.getGroupManager().registerRequest(listener):0, 0, expiry, shd, permissions, false);
    }

    public boolean editPin(long pin, MemberPermissions permissions, long expiry, long shd) {
        mSettingsTime = 0;
        // If pins were never loaded, the edit is sent without checking that the pin exists.
        if(null == mPins) {
            setPin(0, pin, expiry, shd, permissions, false);
            return true;
        }

        for(int i = 0; i < mPins.size(); i++) {
            GroupPin p = mPins.get(i);
            if(p.pin != pin) continue;

            // The local entry is removed and not re-added; because mSettingsTime is 0, the next
            // getSettings refetches the list. Returning right after the removal keeps the index
            // loop from skipping entries.
            mPins.remove(p);
            setPin(0, pin, expiry, shd, permissions, false);
            return true;
        }

        // A loaded list without this pin returns false and sends nothing.
        return false;
    }

    public boolean removePin(long pin) {
        mSettingsTime = 0;
        if(null == mPins) {
            // null permissions are replaced with defaults inside setPin, and remove=true marks the
            // deletion.
            setPin(0, pin, 0, 0, null, true);
            return true;
        }

        for(int i = 0; i < mPins.size(); i++) {
            GroupPin p = mPins.get(i);
            if(p.pin != pin) continue;

            mPins.remove(p);
            setPin(0, pin, 0, 0, null, true);
            return true;
        }

        return false;
    }


    public boolean deleteGroup() {
        Galvolia.getApi().group_delete(groupid);
        // Returns false in every case; the result of group_delete is not reported here.
        return false;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public boolean isOwner() {
        // Unlike Member.isOwner, which uses the member type, this tests the ADMINFLAG_OWNER bit of
        // groupAdminFlags.
        if(GalvoliaUtils.hasFlag(groupAdminFlags, ADMINFLAG_OWNER))
            return true;

        return false;
    }

    public String getFirstName() {
        // Calls the superclass implementation directly.
        return super.getName();
    }

    public String getFirstNameOrAddress() {
        return super.getNameOrAddress();
    }

    public GalvoliaProfile getLastAdmin() {
        // Looks up the profile for the inherited groupAdmin address.
        return Galvolia.getProfile(groupAdmin);
    }
}
