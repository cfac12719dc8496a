// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
// which is not available on these machines: the device's location for a connected GoogleApiClient
// built with LocationServices.API. LocationServices.FusedLocationApi answers it from Android's
// LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest last known fix, or null when there is none.
     */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Starts updates to the listener, replacing its earlier request.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
