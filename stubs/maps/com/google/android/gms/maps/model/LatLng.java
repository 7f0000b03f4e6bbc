/*
 * Stand-in for LatLng of Google Play services' maps library. No version of play-services-maps is
 * served that resolves beside the 8.4.0 ads and analytics libraries, so this small class holds a
 * latitude and a longitude in degrees, the only members the app uses.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored unclamped, unlike Maps' LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
