package com.galvolia.api;

/**
 * Location subscription and sharing operations for a user or group profile.
 */
public class GalvoliaProfileLocation {
    private GalvoliaProfile profile;

    public GalvoliaProfileLocation(GalvoliaProfile p) {
        profile = p;
    }

    /**
     * Returns the location of the profile.
     *
     * @return Location of the profile, or null when unavailable.
     */
    public GalvoliaLocation get() {
        // A 0,0 range asks for the current location once.
        return subscribe(0,0);
    }

    /**
     * Subscribe.
     *
     * @param start Zero-based start index or timestamp used to limit returned data.
     * @param stop  Stop time.
     * @return Location of the profile, or null when unavailable.
     */
    public GalvoliaLocation subscribe(long start, long stop) {
        // Null from native means no location is known, and is passed on as null.
        JNIAPI.JniLocation l = Galvolia.getNativeApi().location_get(0, profile.getAddress(), profile.getGroupId(), start, stop);
        if(null == l) return null;
        return new GalvoliaLocation(l);
    }

    /**
     * Execute the share operation.
     *
     * @param expiryTime Expiry time for the request.
     * @param interval   Location interval.
     */
    public void share (long expiryTime, long interval) {
        share(expiryTime, interval, true);
    }

    /**
     * Execute the share operation.
     *
     * @param expiryTime Expiry time for the request.
     */
    public void share (long expiryTime) {
        share(expiryTime, 0);
    }

    /**
     * Execute the endSharing operation.
     */
    public void endSharing() {
        // An expiry of 0 with interval 0 and force set ends sharing.
        share(0);
    }

    /**
     * Execute the subscribe operation.
     *
     * @param start Zero-based start index or timestamp used to limit returned data.
     * @return Location of the profile, or null when unavailable.
     */
    public GalvoliaLocation subscribe(long start) {
        return subscribe(start, 0);
    }

    /**
     * Execute the share operation.
     *
     * @param expiryTime Expiry time for the request.
     * @param interval   Location interval.
     * @param force      Whether to force the operation.
     */
    public void share (long expiryTime, long interval, boolean force) {
        // force is sent to native as 1 or 0.
        Galvolia.getNativeApi().location_share(profile.getAddress(), profile.getGroupId(), expiryTime, interval, force?1:0);
    }

    /**
     * Returns the current status.
     *
     * @return Current status value or status code.
     */
    public int getSubscriptionStatus() {
        return Galvolia.getNativeApi().location_status(profile.getAddress(), profile.getGroupId(), 0);
    }

    /**
     * Execute the cancelSubscription operation.
     */
    public void cancelSubscription() {
        // The same native call as getSubscriptionStatus; the last argument 1 cancels instead of
        // querying.
        Galvolia.getNativeApi().location_status(profile.getAddress(), profile.getGroupId(), 1);
    }
}
