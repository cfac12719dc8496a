// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), which is not
// available on these machines. FusedLocationApi answers from Android's LocationManager: the last
// location is the newest last known GPS or network fix, and requested updates are that fix (if
// any) and then every fix the device reports, delivered on the main looper while the client stays
// connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the location calls from Android's LocationManager rather than a fused provider, and
 * keeps one forwarding listener per caller's listener in an identity map, so a new request or a
 * removal first takes the old forwarder off LocationManager.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceLocationApi();

    private LocationServices() {
    }

    private static final class DeviceLocationApi implements FusedLocationProviderApi {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<LocationListener, android.location.LocationListener> registrations =
                new IdentityHashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : providers(manager, LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                try {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                        newest = last;
                    }
                } catch (SecurityException e) {
                    // No location permission: this provider has no fix to give.
                }
            }
            return newest;
        }

        /**
         * High accuracy listens to GPS and network, any other priority to network only. The
         * updates come no more often than the request's fastest interval.
         */
        @Override
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            checkConnected(client);
            removeRegistration(client, listener);
            final LocationManager manager = locationManager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (client.isConnected()) {
                        listener.onLocationChanged(location);
                    } else {
                        // A disconnected client gets no more updates.
                        removeRegistration(client, listener);
                    }
                }
            };
            registrations.put(listener, forward);
            for (String provider : providers(manager, request.getPriority())) {
                try {
                    // Only the request's fastest interval reaches LocationManager as the minimum
                    // time, so the request's interval is ignored here and updates may come that
                    // often, whereas the real fused API aims at the interval and treats the
                    // fastest one as a limit.
                    manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, forward,
                            Looper.getMainLooper());
                } catch (SecurityException e) {
                    // No location permission: this provider reports nothing.
                }
            }
            final Location last = getLastLocation(client);
            if (last != null) {
                final android.location.LocationListener registered = forward;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (registrations.get(listener) == registered) {
                            registered.onLocationChanged(last);
                        }
                    }
                });
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            removeRegistration(client, listener);
        }

        private void removeRegistration(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = registrations.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        private static String[] providers(LocationManager manager, int priority) {
            String[] wanted = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.NETWORK_PROVIDER};
            List<String> present = new ArrayList<String>();
            for (String provider : wanted) {
                if (manager.getAllProviders().contains(provider)) {
                    present.add(provider);
                }
            }
            return present.toArray(new String[0]);
        }
    }
}
