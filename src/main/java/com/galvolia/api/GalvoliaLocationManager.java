package com.galvolia.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Singleton that bridges Android LocationManager fixes into the native layer and fans native
 * location events out to registered listeners. It also receives the result of its own permission
 * requests.
 */
public class GalvoliaLocationManager implements LocationListener, GalvoliaPermissionsListener {
    protected static int SOURCE_UNKNOWN = 0;
    protected static int SOURCE_DEVICE = 1;
    protected static int SOURCE_MOCK = 2;
    protected static int SOURCE_CUSTOM = 3;
    protected static int SOURCE_DEFAULT = 4;

    protected static final int EVENT_DEVICE_UPDATE = 1;
    protected static final int EVENT_RECEIVED = 2;
    protected static final int EVENT_CUSTOM = 3;
    protected static final int EVENT_SHARED = 4;
    protected static final int EVENT_REQUEST = 5;
    protected static final int EVENT_STOP = 6;

    protected static final int REQUEST_LOCATION_PERMISSION = 100;
    protected static final int REQUEST_BACKGROUND_PERMISSION = 101;

    protected static final int PERMISSION_REQUEST_LOCATION = 100;
    protected static final int PERMISSION_REQUEST_BACKGROUND = 101;

    /**
     * Created lazily by getInstance(); all state lives on this one object.
     */
    private static volatile GalvoliaLocationManager instance = null;

    LocationManager locationManager;
    Context context = null;
    boolean mockEnabled = false;
    boolean started = false;
    boolean stopped = false;
    /**
     * Stays null until the first addListener() call, so every reader must null-check it.
     */
    protected Set<GalvoliaLocationListener> listeners = null;

    private GalvoliaLocation deviceLocation = null;
    private boolean backgroundEnabled = false;
    /**
     * Filled by requestProviderUpdates() and read by deliverLastKnownLocation(); only providers
     * that were enabled when requested are added. Emptied at each startLocationUpdates().
     */
    private ArrayList<String> activeProviders = new ArrayList<>();

    // remember the latest config
    private GalvoliaLocationConfig config = null;

    private GalvoliaLocationManager() {
    }

    @SuppressLint("MissingPermission")
    private void deliverLastKnownLocation() {
        // Picks the fix with the smallest accuracy radius across active providers. For example, 12
        // m from gps beats 40 m from network. A provider that throws or has no cached fix is
        // skipped.
        Location best = null;

        for (String p : activeProviders) {
            try {
                Location candidate = locationManager.getLastKnownLocation(p);
                if (candidate == null) continue;
                if (best == null || candidate.getAccuracy() < best.getAccuracy()) best = candidate;
            } catch (Exception ignored) {
            }
        }

        if (best != null) {
            // pass the most accurate fix to the native layer
            onLocationChanged(best);
        }

        // The permission flag is sent only when no cached fix was found, so a usable fix is never
        // followed by a "missing permission" report.
        if (best == null && !hasLocationPermission()) {
            // tell the native side that location permission is missing
            Galvolia.getNativeApi().set_permissions(16L, 0);
        }
    }

    /**
     * Clear the mock-location flag for this session.
     * Called from {@code startLocationUpdates()}.
     */
    private void clearMockFlag() {
        mockEnabled = false;
    }

    /**
     * Fetch the current device location via the native API and notify all registered listeners.
     * Does nothing when the native layer returns {@code null} or no listeners are registered.
     */
    private void deliverDeviceLocation() {
        // With no listeners the native fetch is skipped, and the cached deviceLocation stays
        // unchanged.
        if (null == listeners) return;

        JNIAPI.JniLocation jniLoc = Galvolia.getNativeApi().location_get_device_location(1);
        if (null == jniLoc) return;

        // Cached so getLastLocation() returns the most recent fix delivered through this path.
        deviceLocation = new GalvoliaLocation(jniLoc);

        for (GalvoliaLocationListener listener : listeners) {
            listener.Galvolia_onDeviceLocation(deviceLocation);
        }
    }

    /**
     * Double-checked lazy init. The unsynchronized fast path reads the field once into a local so
     * the null check and the return see the same value.
     */
    public static GalvoliaLocationManager getInstance() {
        GalvoliaLocationManager localRef = instance;
        if (localRef != null) {
            return localRef;
        }

        synchronized (GalvoliaLocationManager.class) {
            if (instance != null) {
                return instance;
            }
            if (instance == null) {
                instance = new GalvoliaLocationManager();
            }
            return instance;
        }
    }

    @Override
    public void Galvolia_onPermissions(int type, boolean granted, int count, ArrayList<String> permissions) {
        // Background permission is asked for only after foreground location has been granted,
        // because the chain returns early here. Any other request type, including the background
        // result, falls through to start updates.
        if (REQUEST_LOCATION_PERMISSION == type) {
            // A count of zero means nothing was granted. The native side is told and updates are
            // never started.
            if (0 == count) {
                // no need to continue with this service if permission is not granted
                Galvolia.getNativeApi().set_permissions(16L, 0);
                return;
            }

            // config is set by start() before the permission request, so it is non-null here.
            if (config.backgroundRefresh) {
                GalvoliaPermissionsActivity.acquirePermission(context, this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, true, REQUEST_BACKGROUND_PERMISSION);
                return;
            }
        }

        startLocationUpdates();
    }

    /**
     * Register a listener to receive location callbacks.
     * Uses a weak-referenced set so the listener is automatically removed when no other references exist.
     */
    public synchronized void addListener(GalvoliaLocationListener listener) {
        if (null == listeners) {
            // Weakly keyed, so a listener that nobody else references can disappear between calls
            // without removeListener().
            listeners = Collections.newSetFromMap(new WeakHashMap<GalvoliaLocationListener, Boolean>());
        }
        listeners.add(listener);
    }

    public boolean isSimulated() {
        return false;
    }

    public GalvoliaLocation getLastLocation() {
        return deviceLocation;
    }

    public boolean hasLocationPermission() {
        if (GalvoliaPermissionUtils.checkPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return true;
        if (GalvoliaPermissionUtils.checkPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) return true;
        return false;
    }

    /**
     * Re-deliver the last known location when background refresh is enabled.
     */
    public void refreshBackgroundLocation() {
        if (!backgroundEnabled) return;

        deliverLastKnownLocation();
    }

    /**
     * Get the custom (manually set) location.
     */
    public GalvoliaLocation getCustomLocation() {
        return fetchLocation(false);
    }

    /**
     * Get the device location.
     */
    public GalvoliaLocation getDeviceLocation() {
        return fetchLocation(true);
    }

    /**
     * Return the total distance covered since distance tracking was started.
     *
     * @return distance reported by the native layer
     * @see GalvoliaLocationManager#startDistanceTracking(long)
     * @see GalvoliaLocationManager#stopDistanceTracking()
     */
    public double getDistanceCovered() {
        return Galvolia.getNativeApi().location_get_tracked_distance();
    }

    /**
     * Get the effective application location. Return the custom location set via
     * {@link #setLocation(GalvoliaLocation)} if available,
     * otherwise return the device location.
     */
    public GalvoliaLocation getLocation() {
        GalvoliaLocation loc = getCustomLocation();

        if (null != loc)
            return loc;

        return getDeviceLocation();
    }

    /**
     * Register for location updates using the minimum interval and distance
     * configured in {@link GalvoliaLocationConfig}. {@link GalvoliaLocationConfig}
     *  will be configured using
     * {@link #start()} or other config version of {@link GalvoliaLocationManager#start(GalvoliaLocationConfig config)} method
     * @return {@code false} when no location sources are available.
     */
    public boolean startLocationUpdates() {
        // Background delivery needs both the config option and a granted background permission.
        // refreshBackgroundLocation() is a no-op otherwise.
        backgroundEnabled = config.backgroundRefresh && Galvolia.hasPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        started = true;
        stopped = false;

        // The native layer gets the thresholds before any fix can arrive from the providers below.
        Galvolia.getNativeApi().location_config(config.minDistance, config.minDistanceSharing, config.minInterval);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        clearMockFlag();
        activeProviders.clear();

        List<String> providers = locationManager.getProviders(true);
        // With no enabled providers, no updates are requested and no cached fix is delivered, and
        // updates count as not started, so a later start() can begin them.
        if (0 == providers.size()) {
            started = false;
            return false;
        }

        // Each enabled provider registers this same listener, so fixes from several providers all
        // go through onLocationChanged().
        if(config.fusedProvider)
            requestProviderUpdates(LocationManager.FUSED_PROVIDER);

        if (config.gpsProvider)
            requestProviderUpdates(LocationManager.GPS_PROVIDER);

        if(config.networkProvider)
            requestProviderUpdates(LocationManager.NETWORK_PROVIDER);

        if(config.passiveProvider)
            requestProviderUpdates(LocationManager.PASSIVE_PROVIDER);

        // Sends a cached fix right away so callers need not wait for the first provider callback.
        deliverLastKnownLocation();
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onLocationChanged(Location location) {
        String provider = location.getProvider();
        int source = SOURCE_DEVICE;

        // A fix is tagged as mock if either the session flag or the platform's mock marker is set.
        if (mockEnabled || location.isFromMockProvider()) {
            source = GalvoliaLocationManager.SOURCE_MOCK;
        }

        long locationTimeNanos = location.getElapsedRealtimeNanos();
        long nowNanos = android.os.SystemClock.elapsedRealtimeNanos();

        // Age is in microseconds and clamped to 0 when the fix timestamp is not in the past. For
        // example, a gap of 5,000,000 ns gives age 5000.
        long age = 0;
        if (nowNanos > locationTimeNanos) {
            age = (nowNanos - locationTimeNanos) / 1000L;
        }

        Galvolia.getNativeApi().location_set(location.getLatitude(), location.getLongitude(), location.getAccuracy(), age, source, 0);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationListener.super.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListener.super.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String source, int status, Bundle extras) {
    }

    /**
     * Unregister a previously registered location listener.
     */
    public synchronized void removeListener(GalvoliaLocationListener listener) {
        if (null == listeners) return;
        listeners.remove(listener);
    }

    /**
     * Clear any custom location previously set via {@link #setLocation(GalvoliaLocation)}.
     *
     * @return {@code true} on success.
     */
    public boolean resetLocation() {
        GalvoliaLocation loc = new GalvoliaLocation();
        // Both coordinates lie outside the valid latitude and longitude ranges, so this pair
        // cannot be a real position.
        loc.latitude = -720; // reset custom location
        loc.longitude = -720;
        return setLocation(loc, 0);
    }

    /**
     * Set the access levels that determine who can see the user's location.
     *
     * @param accessLevel access levels
     */
    public void setAccessLevels(int[] accessLevel) {
        // Access levels are packed into one bitmask before being handed to the native side.
        int access = GalvoliaContactSynchronizer.toAccessBitmask(false, accessLevel);
        Galvolia.getNativeApi().location_set_visibility(access);
    }

    /**
     * Set a custom (manual) location.
     *
     * @param location {@link GalvoliaLocation} to set
     * @param timestampMs   timestamp passed to the native layer
     * @return {@code true} when the location was accepted by the native layer.
     */
    public boolean setLocation(GalvoliaLocation location, long timestampMs) {
        // Accuracy and age are zero for a manual location. A negative native result counts as
        // rejection.
        long r = Galvolia.getNativeApi().location_set(location.latitude, location.longitude, 0.0, 0, SOURCE_CUSTOM, timestampMs);
        return r >= 0;
    }

    /**
     * Set the distance within which this user can be searched.
     *
     * @param distance search distance
     */
    public void setSearchableDistance(long distance) {
        Galvolia.getNativeApi().location_set_searchable_dist(distance);
    }

    /**
     * Start location acquisition asynchronously using the given {@link GalvoliaLocationConfig},
     * or a default one when {@code null}.
     * Permissions are requested according to the configuration before updates begin.
     *
     * @return {@code true} on success.
     */
    public boolean start(GalvoliaLocationConfig config) {
        // Returns false while updates are running; start() does not restart them.
        if (started) return false;

        if(config == null)
            config = new GalvoliaLocationConfig();

        // in case stop was not called clean the previous flow
        stop();

        context = Galvolia.getContext();
        this.config = config;

        if (started) return false;

        ArrayList<String> permissions = new ArrayList<>();
        // Coarse location is always requested; fine location is added only when the config asks
        // for it.
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if(this.config.fineLocation) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Returns before permission is granted. Updates begin later in Galvolia_onPermissions().
        GalvoliaPermissionsActivity.acquirePermissions(context, this, permissions, config.askPermissions, REQUEST_LOCATION_PERMISSION);
        return true;
    }

    /**
     * Start tracking the distance travelled by the user.
     * Call {@link #stopDistanceTracking()} to stop.
     *
     * @param distanceLimitAction distance value passed to the native tracker
     * @see GalvoliaLocationManager#start()
     * @see GalvoliaLocationManager#start(GalvoliaLocationConfig config)
     * @see GalvoliaLocationManager#refreshBackgroundLocation()
     */
    public void startDistanceTracking(long distanceLimitAction) {
        Galvolia.getNativeApi().location_distance_tracking(1, distanceLimitAction);
    }

    public void startDistanceTracking() {
        startDistanceTracking(0);
    }

    /**
     * Stop location updates. Unregisters the
     * underlying {@link LocationManager} listener.
     */
    public void stop() {
        if (null == locationManager) return;
        if (stopped) return;
        // The flag makes repeated stop() calls unregister only once until startLocationUpdates()
        // clears it again.
        stopped = true;
        started = false;

        locationManager.removeUpdates(this);
    }

    /**
     * Stop distance tracking started via {@link #startDistanceTracking(long)}.
     */
    public void stopDistanceTracking() {
        Galvolia.getNativeApi().location_distance_tracking(0, 0);
    }


    /**
     * Runs for every live listener. A positive status is reported as an error, and the entity
     * switch is skipped for that listener. The device refresh (100, 101) runs once, at the first
     * listener. Holds the lock that guards the listener set while it is iterated.
     */
    public synchronized void notifyListeners(long ts, int entity, int status, long flag, GalvoliaProfile p) {
        if (null == listeners) {
            return;
        }

        // Any exception raised by a listener ends delivery to the rest of the listeners in this
        // round.
        Iterator<GalvoliaLocationListener> it = listeners.iterator();

        try {
            while (it.hasNext()) {
                GalvoliaLocationListener listener = it.next();
                if (listener == null) {
                    continue;
                }

                if (status > 0) {
                    listener.Galvolia_onLocationError(p, status);
                    continue;
                }

                switch (entity) {
                    // re-deliver the last known location, once for the event
                    case 100:
                        deliverLastKnownLocation();
                        return;
                    // refresh the device location and notify all listeners, once for the event
                    case 101:
                        deliverDeviceLocation();
                        return;

                    case EVENT_RECEIVED:
                        listener.Galvolia_onLocationReceived(p);
                        break;
                    case EVENT_SHARED:
                        listener.Galvolia_onLocationShared(p, flag);
                        break;
                    case EVENT_REQUEST:
                        listener.Galvolia_onLocationRequest(p, flag);
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    public void postLocationEvent(long ts, int entity, int status, long flag, GalvoliaProfile p) {
        dispatchLocationEvent(ts, entity, status, flag, p);
    }

    /**
     * Set a custom (manual) location.
     *
     * @param location {@link GalvoliaLocation} to set
     * @return {@code true} when the location was accepted by the native layer.
     */
    public boolean setLocation(GalvoliaLocation location) {
        return setLocation(location, 0);
    }

    /**
     * Request location updates using {@link LocationManager#requestLocationUpdates} for a
     * single provider. Skips the request when the provider is disabled or throws.
     *
     */
    @SuppressLint("MissingPermission")
    private void requestProviderUpdates(String provider) {
        try {
            // A disabled provider is neither recorded nor registered. Exceptions such as a missing
            // permission are ignored.
            if (locationManager.isProviderEnabled(provider)) {
                activeProviders.add(provider);
                locationManager.requestLocationUpdates(
                        provider,
                        config.minInterval,
                        config.minDistance,
                        this
                );
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fetch the current location
     * @param deviceLocation {@code true} for the device location, {@code false} for the custom location.
     * @return a {@link GalvoliaLocation}, or {@code null} when no location is available.
     */
    public GalvoliaLocation fetchLocation(boolean deviceLocation) {
        // Passing 1 selects the device location and 0 selects the custom location. null means the
        // native layer has none.
        JNIAPI.JniLocation loc = Galvolia.getNativeApi().location_get_device_location(deviceLocation ? 1 : 0);

        if (null == loc) {
            return null;
        }

        return new GalvoliaLocation(loc);
    }

    /**
     * Start location acquisition asynchronously using a default {@link GalvoliaLocationConfig}.
     * Permissions are requested according to the configuration before updates begin.
     *
     * @return {@code true} on success.
     */
    public boolean start() {
        return start(null);
    }

    /**
     * Post a location event to the UI thread for asynchronous listener dispatch.
     * When already on the UI thread the event is delivered synchronously.
     *
     * @param ts      timestamp
     * @param entity  event type
     * @param status  status code (positive = error)
     * @param flag    entity-specific flag value
     * @param profile the relevant {@link GalvoliaProfile}, if any
     */
    public void dispatchLocationEvent(final long ts, final int entity, final int status, final long flag, final GalvoliaProfile profile) {
        // On the UI thread listeners are called inline. Otherwise the call is posted so listeners
        // always run on the handler's thread.
        if (Galvolia.isUiThread()) {
            notifyListeners(ts, entity, status, flag, profile);
            return;
        }
        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(ts, entity, status, flag, profile);
            }
        });
    }
}
