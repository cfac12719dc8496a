// Stand-in for Google Play services' fused-location LocationListener
// (com.google.android.gms.location), which is not available on these machines: told of each new
// device location requested through LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
