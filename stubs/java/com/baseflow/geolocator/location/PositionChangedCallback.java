// Stand-in for the geolocator plugin's PositionChangedCallback (not served by any registry): only the members the glue calls.
package com.baseflow.geolocator.location;

import android.location.Location;

public interface PositionChangedCallback {
    void onPositionChanged(Location location);
}
