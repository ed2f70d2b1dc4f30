package com.galvolia.api;

/**
 * Manages contact synchronization with Galvolia, controlling access levels, subscriptions,
 * and sync behavior. Allows configuration of profile access and perform both manual
 * and automatic sync operations with Galvolia.
 */
public class GalvoliaContactSynchronizer {
    private boolean subscribed = true;
    private static boolean autoSyncEnabled = true;
    private boolean contactEnabled = true;
    private int[] profileAccessLevels = null;

    /**
     * Maps access levels 1 to 15 to bits 0 to 14, so level n sets 1 << (n-1). Zero, values above
     * 15 and entries past the 15th are ignored. The contact flag also sets bit 0, which is the
     * same bit as level 1. Example: {2, 4} with contact=true gives 0x01|0x02|0x08 = 0x0B.
     */
    public static int toAccessBitmask(boolean contact, int[] mode) {
        int bitmask = 0;
        if (mode == null) {
            if (contact)
                bitmask |= 0x01;
            return bitmask;
        }

        int length = mode.length;
        if (length > 15)
            length = 15;

        for (int i = 0; i < length; i++) {
            // Negative levels pass this check, and Java masks the shift count to five bits, so -1
            // shifts by 30.
            if (mode[i] == 0 || mode[i] > 15) continue;
            bitmask |= 1 << (mode[i] - 1);
        }

        if (contact)
            bitmask |= 0x01;

        return bitmask;
    }

    public static void enableAutoSync(boolean enable) {
        // Does nothing, and leaves the cached flag unchanged, when the native API isn't available.
        if (null == Galvolia.getNativeApi()) return;

        autoSyncEnabled = enable;
        Galvolia.getNativeApi().enable_autosync_contact(enable ? 1 : 0);
    }

    public static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    /**
     * Controls whether contact list sync is included in synchronization.
     *
     * @param enable true to enable contact list sync, false to disable
     */
    @Deprecated()
    public void setContact(boolean enable) {
        contactEnabled = enable;
    }

    /**
     * Sets specific access levels for profile fields that allow access.
     *
     * @param modes array of access levels to allow (1-15)
     * @return true if successful
     */
    public boolean setProfileAccessLevels(int[] modes) {
        profileAccessLevels = modes;
        return true;
    }

    /**
     * Sets whether this user should be subscribed to profile updates from synchronized contacts.
     * Default is true.
     *
     * @param enable true to subscribe this user to profile updates from synchronized contacts
     */
    public void subscribe(boolean enable) {
        subscribed = enable;
    }

    public void sync(String[] addresses, boolean triggerSyncResult) {
        doSync(addresses, false, triggerSyncResult);
    }

    public void syncAsUpdate(String[] addresses, boolean triggerSyncResult) {
        doSync(addresses, true, triggerSyncResult);
    }

    /**
     * Triggers immediate contact sync with server.
     */
    public void syncNow() {
        // Sends no addresses and sets only the last flag.
        Galvolia.getNativeApi().add_contacts(null, 0, 0, 0, 0, 1);
    }

    /**
     * Synchronizes the provided contact numbers to Galvolia server.
     *
     * @param addresses array of numbers to sync
     */
    public void sync(String[] addresses) {
        sync(addresses, true);
    }

    public void syncAsUpdate(String[] addresses) {
        syncAsUpdate(addresses, true);
    }

    private void syncOne(String address) {
        String[] addresses = new String[1];
        addresses[0] = address;
        sync(addresses);
    }

    private void doSync(String[] addresses, boolean asUpdate, boolean triggerSyncResult) {
        JNIAPI api = Galvolia.getNativeApi();
        int contactEnabled = this.contactEnabled ? 1 : 0;
        // Argument order matters: addresses, contact, subscribe, access bitmask, asUpdate,
        // triggerSyncResult. The bitmask always includes bit 0 while contact sync is enabled.
        api.add_contacts(addresses, contactEnabled, (this.subscribed ? 1 : 0), GalvoliaContactSynchronizer.toAccessBitmask(contactEnabled > 0, profileAccessLevels), (asUpdate ? 1 : 0), (triggerSyncResult ? 1 : 0));
    }
}
