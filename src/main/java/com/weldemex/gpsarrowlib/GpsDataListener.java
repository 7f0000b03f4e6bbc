/*
 * Callbacks that GPS fires for new fixes, GPS status, satellite strength and completed distance
 * updates.
 */
package com.weldemex.gpsarrowlib;

public interface GpsDataListener {
    public void onGpsLocationChanged(boolean GPSsource);

    public void onGpsStatusChanged(int status);

    public void onSatStatusChanged(int status);

    public void onAllDistancesSet();
}
