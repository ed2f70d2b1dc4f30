package com.galvolia.api;

import java.util.ArrayList;

/**
 * Profile search request helper for contacts and public profile/group discovery.
 */
public class GalvoliaProfileSearch {
    GalvoliaProfileSearchListener listener = null;
    private long requestId = 0;
    private boolean groupSearchEnabled = false;
    private boolean contactSearchEnabled = false;
    private GalvoliaLocation currentLocation = null;
    /**
     * Defaults are a 10000 m radius and ages from 0 to 86400; the units of these ages aren't shown
     * here.
     */
    private long distance = 10000;
    private long maxAge = 86400;
    private long minAge = 0;
    private ArrayList<GalvoliaProfile> searchResults = new ArrayList<>();
    private boolean searchComplete = false;

    /**
     * Create a GalvoliaProfileSearch helper.
     */
    public GalvoliaProfileSearch() {

    }

    /**
     * Create a profile search helper with a result listener.
     *
     * @param galvoliaProfileSearchListener Galvolia profile search listener callback.
     */
    public GalvoliaProfileSearch(GalvoliaProfileSearchListener galvoliaProfileSearchListener) {
        setListener(galvoliaProfileSearchListener);
    }

    /**
     * Enables or disables group search.
     *
     * @param enabled Whether group search should be included.
     */
    public void enableGroupSearch(boolean enabled) {
        this.groupSearchEnabled = enabled;
    }

    /**
     * Enables or disables contact search.
     *
     * @param enabled Whether contact search should be included.
     */
    public void enableContactSearch(boolean enabled) {
        this.contactSearchEnabled = enabled;
    }

    /**
     * Sets a keyword filter; currently ignored.
     *
     * @param keyword Search keyword.
     */
    public void setKeyword(String keyword) {
    }

    /**
     * Execute the setCurrentLocation operation.
     */
    public void setCurrentLocation() {
        currentLocation = Galvolia.getLocationManager().getDeviceLocation();
    }

    /**
     * Execute the setLocation operation.
     *
     * @param latitude  Latitude value.
     * @param longitude Longitude value.
     */
    public void setLocation(double latitude, double longitude) {
        // Reuses an existing location object and overwrites only its coordinates.
        if(null == currentLocation) {
            currentLocation = new GalvoliaLocation();
        }

        currentLocation.latitude = latitude;
        currentLocation.longitude = longitude;
    }

    /**
     * Execute the setDistance operation.
     *
     * @param meters Distance filter.
     */
    public void setDistance(long meters) {
        distance = meters;
    }

    /**
     * Execute the setMaxAge operation.
     *
     * @param timestamp Maximum age of the results.
     */
    public void setMaxAge(long timestamp) {
        maxAge = timestamp;
    }

    /**
     * Execute the setMinAge operation.
     *
     * @param timestamp Minimum age of the results.
     */
    public void setMinAge(long timestamp) {
        minAge = timestamp;
    }

    /**
     * Execute the search operation.
     *
     * @return True when the search request was accepted.
     */
    public boolean search() {
        // Results arrive only through the listener, so searching without one is refused.
        if(null == listener)
            return false;

        clearSearchResult();

        // Falls back to the device location; if that is also unavailable the search fails without
        // calling native.
        if(null == currentLocation) {
            setCurrentLocation();
        }

        if(null == currentLocation)
            return false;

        searchComplete = false;
        int rc = Galvolia.getNativeApi().location_search(requestId, currentLocation.latitude, currentLocation.longitude, distance, maxAge, minAge, groupSearchEnabled?1:0, contactSearchEnabled?1:0);

        // Native returns 0 on success; results then arrive later through addProfile.
        if(rc == 0) return true;
        return false;
    }


    /**
     * Adds a result profile; a null profile marks the end of the results and notifies the listener.
     *
     * @param profile Profile object used by the operation.
     */
    public void addProfile(GalvoliaProfile profile) {
        if(null == profile) {
            // A null marks the end of results; only after this may searchMore run.
            searchComplete = true;
            // The listener receives the live results list, which the next search clears.
            listener.Galvolia_onProfileSearchResults(searchResults, this);
            return;
        }

        searchResults.add(profile);
    }

    /**
     * Execute the searchMore operation.
     *
     * @return True when the search request was accepted.
     */
    public boolean searchMore() {
        // Refused until a previous search has completed; each search or searchMore request that
        // is sent clears searchComplete until its results end.
        if (null == listener || !searchComplete)
            return false;

        // Old results are cleared, so the listener receives only the next page.
        clearSearchResult();

        if (null == currentLocation) {
            setCurrentLocation();
        }

        if (null == currentLocation)
            return false;

        searchComplete = false;
        int rc = Galvolia.getNativeApi().location_search_more(requestId);

        if (rc == 0) return true;
        return false;
    }

    /**
     * Execute the setListener operation.
     *
     * @param searchListener Search listener callback.
     */
    public void setListener(GalvoliaProfileSearchListener searchListener) {
        listener = searchListener;
        // The registry gives this object the same id on every call, so native results are routed
        // to it by that id.
        requestId = Galvolia.getObjectIdRegistry().getOrCreateId(this);
    }

    /**
     * Returns the last search result.
     *
     * @return Most recent list of matching profiles.
     */
    public ArrayList<GalvoliaProfile> getLastSearchResult() {
        // Returns the internal list itself, not a copy.
        return searchResults;
    }

    /**
     * Execute the clearSearchResult operation.
     */
    public void clearSearchResult() {
        searchResults.clear();
    }

    /**
     * Returns the request id used for this search.
     *
     * @return Request ID associated with the operation.
     */
    public long getRequestId() {
        return requestId;
    }
}
