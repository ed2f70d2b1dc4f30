/*
 * Holds location tracking settings with their defaults: minimum distances of 250 m and 100 m for
 * sharing, updates between 30 seconds and 1 hour apart, and the GPS, network, fused and passive
 * providers all enabled.
 */
package com.galvolia.api;

public class GalvoliaLocationConfig {
    public long minDistance = 250; //250meters
    public long minDistanceSharing = 100; //100meters

    public long minInterval = 30000; //30 seconds
    public long maxInterval = 3600000; //1 hour

    public boolean backgroundRefresh = false;
    public boolean fineLocation = true;
    protected boolean transientFlag = false;
    public boolean askPermissions = true;
    public boolean aggressive = false;

    public boolean gpsProvider = true;
    public boolean networkProvider = true;
    public boolean fusedProvider = true;
    public boolean passiveProvider = true;
}
