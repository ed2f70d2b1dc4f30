package com.galvolia.api;

import java.util.ArrayList;

/**
 * Listener for local and remote profile search results.
 */
public interface GalvoliaProfileSearchListener {
    /**
     * Not called by GalvoliaProfileSearch here, which only calls the results callback below.
     */
    void Galvolia_onProfileSearchUpdate(ArrayList<GalvoliaProfile> profileList, GalvoliaProfileSearch search);
    /**
     * Called once per completed page with the list gathered so far.
     */
    void Galvolia_onProfileSearchResults(ArrayList<GalvoliaProfile> profileList, GalvoliaProfileSearch search);
}
