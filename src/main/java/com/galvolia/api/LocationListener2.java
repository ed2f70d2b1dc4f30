/*
 * Callback interface receiving a GalvoliaLocation with flags on updates and changes.
 */
package com.galvolia.api;

public interface LocationListener2 {
    public void onLocationUpdate(long flags, GalvoliaLocation ml);

    public void onLocationChange(long flags, GalvoliaLocation ml);

}
