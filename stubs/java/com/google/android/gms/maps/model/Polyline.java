// Stand-in for Google Play services' Maps Polyline (com.google.android.gms.maps.model), which is not
// available on these machines: a line GoogleMap.addPolyline placed on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;

    /**
     * Made by GoogleMap.addPolyline from the options it is given.
     */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }
}
