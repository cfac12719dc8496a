// Stand-in for Google Play services' Maps CameraUpdate (com.google.android.gms.maps), which is not
// available on these machines: a camera move made by CameraUpdateFactory and applied by
// GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // Size of the whole world, in dp, at zoom level 0.
    private static final double WORLD_DP = 256.0;
    private static final float MAX_ZOOM = 21.0f;
    private static final float MIN_ZOOM = 2.0f;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    private CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds,
                         int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    static CameraUpdate toPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0, null, 0);
    }

    static CameraUpdate toLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, target, zoom, null, 0);
    }

    static CameraUpdate toBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, 0, bounds, padding);
    }

    /**
     * The camera after this update, from the current one and the map view's size in pixels. A
     * bounds update looks at the middle of the bounds, straight down and north up, at the largest
     * zoom that shows the whole bounds inside the view less the padding on each side.
     */
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, zoom, current.tilt, current.bearing);
        }
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        if (west > east) {
            east += 360.0;
        }
        double lngFraction = (east - west) / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
                / (2 * Math.PI);
        double worldPx = WORLD_DP * density;
        double zoomX = zoomToFit(widthPx - 2 * padding, worldPx, lngFraction);
        double zoomY = zoomToFit(heightPx - 2 * padding, worldPx, latFraction);
        float fitted = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition(bounds.getCenter(), fitted, 0, 0);
    }

    private static double zoomToFit(int availablePx, double worldPx, double fraction) {
        if (fraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(Math.max(1, availablePx) / (worldPx * fraction)) / Math.log(2);
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }
}
