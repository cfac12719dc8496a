/*
 * Reads the device's last known position once, when the tracker is built, preferring the GPS
 * provider and falling back to the network provider. No updates are requested, so the getters
 * return that single snapshot. The coordinates stay 0.0 when neither provider has a cached fix.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device's position from the GPS or network provider. canGetLocation() is false when
 * both providers are off; promptLocationSettings() then opens the location settings.
 */
public class GpsTracker {

    private final Context context;
    /**
     * Set true once either provider is enabled, even if no fix is found, so it can be true while
     * both coordinates are still 0.0.
     */
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GpsTracker(Context context) {
        this.context = context;
        // The only read: later calls to the getters never refresh the position.
        getLocation();
    }

    @SuppressLint("MissingPermission")
    private void getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            return;
        }
        canGetLocation = true;
        try {
            Location location = null;
            if (gpsEnabled) {
                // Returns a cached fix and may return null if the provider has none yet. In that
                // case the network provider is tried next.
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && networkEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void promptLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
