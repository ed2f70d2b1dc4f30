/*
 * Declares callbacks for location events tied to a GalvoliaProfile, received, requested, shared or
 * failed, plus one for the device's own position.
 */
package com.galvolia.api;

public interface GalvoliaLocationListener {
    void Galvolia_onLocationReceived(GalvoliaProfile user);
    void Galvolia_onLocationRequest(GalvoliaProfile user, long flag);
    void Galvolia_onLocationShared(GalvoliaProfile user, long flag);
    void Galvolia_onLocationError(GalvoliaProfile user, int error);
    void Galvolia_onDeviceLocation(GalvoliaLocation location);
}
