// Stand-in for Google Play services' Places Place (com.google.android.gms.location.places), which is
// not available on these machines: a place the user picked, as PlaceAutocomplete.getPlace reads it.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
