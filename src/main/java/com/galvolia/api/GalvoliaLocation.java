/*
 * Holds one position reading, filled either from an Android Location or from a JNIAPI.JniLocation.
 * A GalvoliaDateTime for the reading's timestamp is built lazily.
 */
package com.galvolia.api;

import android.location.Location;

public class GalvoliaLocation {
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;
    public float distance;
    public float accuracy;
    public float bearing;
    public float horizontalAccuracyMeters;
    public float verticalAccuracyMeters;
    public float speedAccuracyMetersPerSecond;
    public float bearingAccuracyDegrees;

    private long lastUpdate;
    protected long timestampMs;

    private GalvoliaDateTime dateTime;

    public GalvoliaLocation() {
        latitude = 0;
        longitude = 0;
        speed = 0;
        distance = 0;
        timestampMs = 0;
        bearing = 0;
        altitude = 0;
        horizontalAccuracyMeters = 0;
        verticalAccuracyMeters = 0;
        speedAccuracyMetersPerSecond = 0;
        bearingAccuracyDegrees = 0;
        accuracy = 0;
        dateTime = null;
        lastUpdate = 0;
    }

    /**
     * Built on first call and then reused until set(JniLocation) changes the time; returns null
     * while timestampMs is 0.
     */
    public GalvoliaDateTime getTimestamp() {
        if(0 == timestampMs) return null;
        if(dateTime != null) return dateTime;
        dateTime = new GalvoliaDateTime(timestampMs);
        return dateTime;
    }

    /**
     * Copies only latitude, longitude, altitude, speed and bearing; accuracy, distance,
     * timestampMs and the cached dateTime keep their previous values.
     */
    public void set(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        speed = location.getSpeed(); //meters per second
        bearing = location.getBearing();
    }

    public void set(JNIAPI.JniLocation jl) {
        latitude = jl.lat;
        longitude = jl.lon;
        // Altitude is not taken from jl and is set to -1.0.
        altitude = -1.0;
        speed = (float)jl.speed;
        accuracy = (float) jl.accuracy;
        distance = (float)jl.distance;
        timestampMs = jl.ts;
        // Clearing the cache makes getTimestamp rebuild it from the new timestampMs.
        dateTime = null;
    }

    public GalvoliaLocation(Location location) {
        set(location);
    }

    public GalvoliaLocation(JNIAPI.JniLocation jl) {
        set(jl);
    }
}
