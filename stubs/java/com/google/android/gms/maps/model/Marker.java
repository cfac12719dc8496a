// Stand-in for Google Play services' Maps Marker (com.google.android.gms.maps.model), which is not
// available on these machines: a marker GoogleMap.addMarker placed on the map. Markers are compared
// by identity, so each one can key a map of the caller's own data.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    /**
     * Made by GoogleMap.addMarker from the options it is given.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
