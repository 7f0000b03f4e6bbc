/*
 * Callback that Compass invokes with each new averaged azimuth reading.
 */
package com.weldemex.gpsarrowlib;

public interface CompassDataListener {
    /**
     * Azimuth is in degrees, rounded to half a degree, shifted to be non-negative.
     */
    public abstract void onCompassDataChanged(final double averageAzimuth);
}
