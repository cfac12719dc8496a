// Stand-in for Google Play services' Maps OnMapReadyCallback (com.google.android.gms.maps), which is
// not available on these machines: told when a map fragment's GoogleMap can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
