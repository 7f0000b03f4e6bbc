/*
 * Callbacks that receive the results of the three place lookups, one method per request type.
 */
package com.weldemex.gpsarrowlib;

import java.util.List;

public interface PlaceRequestListener {
    void onAutoCompleteRequestFinished(List<Place> result);
    void onAutoDetailSearchRequestFinished(Place result);
    void onNearbySearchRequestFinished(List<Place> result);
}
