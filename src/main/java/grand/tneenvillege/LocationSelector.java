/*
 * Shows a map and turns whatever point the camera settles on into an address shown in markerText.
 * onCreate requests the map and builds the GoogleApiClient, onStart connects it, and onConnected
 * moves the camera to the last known fix and requests updates, of which onLocationChanged uses one
 * and then stops. Address lookups run in FetchAddressIntentService and come back through
 * AddressResultReceiver, which fills address, area, city and street. The map field stays null
 * until onMapReady, so a fix that arrives earlier shows a toast instead of moving the camera.
 */
package grand.tneenvillege;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map screen for picking a point. Each time the camera settles, its target starts an address
 * lookup and is stored as "lat,lng" in AppHelper.pickedLocation. Save keeps that value and Back clears
 * it.
 */
public class LocationSelector extends android.support.v7.app.AppCompatActivity implements
        com.google.android.gms.maps.OnMapReadyCallback,com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,com.google.android.gms.location.LocationListener
{

    /**
     * Null until onMapReady; moveMapTo checks it, while onActivityResult uses it directly.
     */
    private com.google.android.gms.maps.GoogleMap map;
    private static String TAG = "MAP LOCATION";
    /**
     * Built only when Play Services are available; otherwise it stays null and onStop's null check
     * skips disconnecting.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    /**
     * Latest camera target, rewritten on each camera change.
     */
    private LatLng latLng;
    private AddressResultReceiver resultReceiver;
    /**
     * Set by AddressResultReceiver; each stays null until the first result and is null afterwards
     * whenever the result bundle lacks that key.
     */
    protected String address;
    protected String area;
    protected String city;
    protected String street;
    TextView markerText;
    Button saveButton;
    Context context;

    /**
     * Any nonzero status counts as unavailable and returns false. The dialog is shown first only
     * when isUserRecoverableError(status) is true.
     */
    private boolean isPlayServicesAvailable() {
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(status)) {
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(status, this, 0x2328).show();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registers this activity for connection callbacks and failures and adds only the
     * LocationServices API; connecting happens later, in onStart.
     */
    protected synchronized void buildApiClient() {
        com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this);
        builder.addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this);
        builder.addApi(com.google.android.gms.location.LocationServices.API);

        apiClient = builder.build();
    }

    /**
     * Shows the full address only when area is non-null; a result with an address but no area
     * leaves the previous text in place, and errors are only printed.
     */
    protected void showAddress(){
        try {
            if (area != null) {
                markerText.setText(address);
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Handles request code 1 as a place search result: on RESULT_OK the chosen place gets the same
     * zoom 19, tilt 70 camera used by moveMapTo, and the camera listener then stores that point
     * and looks up its address. Without either location permission it returns before moving the
     * camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                LatLng location = com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(context, data).getLatLng();

                com.google.android.gms.maps.model.CameraPosition.Builder cameraBuilder = new com.google.android.gms.maps.model.CameraPosition.Builder();
                cameraBuilder.target(location);
                cameraBuilder.zoom(19);
                cameraBuilder.tilt(70f);
                com.google.android.gms.maps.model.CameraPosition position = cameraBuilder.build();

                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                map.setMyLocationEnabled(true);
                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
            }
        }
        else if (resultCode == 2)
        {
            com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(context, data);
        }
    }

    /**
     * resultReceiver is created here before any camera change or fix can call startAddressService,
     * and context is set before the location check and its dialog use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_selector);
        context=this;
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        markerText=(TextView)findViewById(R.id.locationMarkertext);
        // SRC_ATOP recolors the marker label's background with the theme color while keeping the
        // drawable's shape.
        markerText.getBackground().setColorFilter(Color.parseColor(AppHelper.themeColor), PorterDuff.Mode.SRC_ATOP);
        ImageView back=(ImageView)findViewById(R.id.back);
        // For the "ar" locale the back arrow is turned 180 degrees so it points the other way for
        // right-to-left reading.
        if (AppHelper.locale.equals("ar")){
            back.setRotation(180);
        }
        saveButton=(Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves AppHelper.pickedLocation holding the last camera target.
                finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back empties the shared value, so anything reading AppHelper.pickedLocation
                // afterwards sees no picked point.
                AppHelper.pickedLocation="";
                finish();
            }
        });
        fragment.getMapAsync(this);
        resultReceiver = new AddressResultReceiver(new Handler());

        // Without Play Services only a toast is shown and no client is built; the map still loads
        // and camera picks still work.
        if (isPlayServicesAvailable()) {
                // When location is off, the dialog offers the system settings screen, but the
                // client is built either way.
                if (!LocationUtils.isLocationEnabled(context)){
                    AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);
                    alertDialog.setMessage("Location not enabled!");
                    alertDialog.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            LocationSelector.this.startActivity(intent);
                        }
                    });
                    alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which)
                        {
                        }
                    });
                    alertDialog.show();
                }
            buildApiClient();
        } else {
            Toast.makeText(context,"Location not supported in this device",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Moves the camera to the first fix delivered and then removes the updates, so the request
     * made in onConnected leads to at most one move here; failures are only printed.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location != null) {
                moveMapTo(location);
            }
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * apiClient is null when Play Services were unavailable; the exception connect then throws is
     * caught and printed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            apiClient.connect();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Disconnects only a connected client; onStart connects again when the activity returns to
     * view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    /**
     * Returns silently without either location permission. Otherwise it centers on the fix at zoom
     * 19 with a 70 degree tilt, turns on the my-location layer and button, and starts an address
     * lookup; the camera move also fires the camera listener, which stores the point and starts
     * another lookup.
     */
    private void moveMapTo(Location location) {
        Log.d(TAG,"Reaching map"+map);
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        if (map!=null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            LatLng latlong = new LatLng(location.getLatitude(),location.getLongitude());

            com.google.android.gms.maps.model.CameraPosition.Builder cameraBuilder = new com.google.android.gms.maps.model.CameraPosition.Builder();
            cameraBuilder.target(latlong);
            cameraBuilder.zoom(19);
            cameraBuilder.tilt(70f);
            com.google.android.gms.maps.model.CameraPosition position = cameraBuilder.build();

        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));

        startAddressService(location);

        }else {
            Toast.makeText(getApplicationContext(),"Sorry! unable to create maps",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Stores the map and registers the camera listener, which keeps AppHelper.pickedLocation and
     * the shown address in step with the map center.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        Log.d(TAG,"OnMapReady");
        this.map = googleMap;


        googleMap.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.d("Camera postion change" + "", cameraPosition + "");
                latLng = cameraPosition.target;
                // Removes every marker, shape and overlay drawn on the map at each camera change.
                map.clear();
                try {
                    // The Location object only carries the coordinates to the address service. For
                    // example, a target of 12.5, 45.25 is stored as "12.5,45.25".
                    Location location = new Location("");
                    location.setLatitude(latLng.latitude);
                    location.setLongitude(latLng.longitude);
                    startAddressService(location);
                    AppHelper.pickedLocation=latLng.latitude+","+latLng.longitude;
                }catch (Exception e){e.printStackTrace();}
            }
        });

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }


    }

    /**
     * Does no location work when neither permission is granted. Otherwise it uses the last known
     * fix at once if there is one, then requests high-accuracy updates every 10 s, at most every 5
     * s, which onLocationChanged cancels after the first.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        Location userLoc = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (userLoc != null) {
            moveMapTo(userLoc);
            Log.d(TAG,"ON connected");

        } else {
            try {
                com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }catch (Exception e){e.printStackTrace();}
        }

        try {
            LocationRequest request = new LocationRequest();
            request.setInterval(10000);
            request.setFastestInterval(5000);
            // high accuracy priority
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Asks the client to reconnect at once; onConnected then repeats the fix-and-update sequence.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        apiClient.connect();
    }

    /**
     * Failures are ignored, so the map and camera picking keep working without a device fix.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Sends the location and resultReceiver to FetchAddressIntentService; the service looks these
     * up by the same key strings, so both sides must use identical keys.
     */
    protected void startAddressService(Location location) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.sample.example.maplocation.RECEIVER", resultReceiver);
        intent.putExtra("com.sample.example.maplocation.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

    /**
     * Its Handler is created in onCreate on the main thread, so onReceiveResult runs there and may
     * update markerText. The result code is ignored, and a key missing from the bundle makes that
     * field null.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            address= resultData.getString("com.sample.example.maplocation.RESULT_DATA_KEY");
            area=resultData.getString("com.sample.example.maplocation.LOCATION_DATA_AREA");
            city=resultData.getString("com.sample.example.maplocation.LOCATION_DATA_CITY");
            street=resultData.getString("com.sample.example.maplocation.LOCATION_DATA_STREET");
            showAddress();
        }
    }
}
