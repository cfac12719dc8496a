// Stand-in for Google Play services' Places PlaceAutocomplete
// (com.google.android.gms.location.places.ui), which is not available on these machines. There is no
// Google place search here: IntentBuilder makes an intent for whichever picker answers its action,
// and the result intent that picker returns carries the place in its extras: "lat" and "lng"
// (doubles). A RESULT_ERROR result may carry "status_code" (int) and "status_message".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = 2;

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LNG = "lng";
    private static final String EXTRA_STATUS_CODE = "status_code";
    private static final String EXTRA_STATUS_MESSAGE = "status_message";
    // The status code of a failed pick that names no code of its own.
    private static final int INTERNAL_ERROR = 8;

    PlaceAutocomplete() {
    }

    /**
     * The picked place, or null when the intent carries none.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT) || !intent.hasExtra(EXTRA_LNG)) {
            return null;
        }
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0),
                intent.getDoubleExtra(EXTRA_LNG, 0));
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        if (intent == null) {
            return new Status(INTERNAL_ERROR, null);
        }
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, INTERNAL_ERROR),
                intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {

        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * The exceptions are declared as on the real API; the stand-in never throws them.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            intent.putExtra(EXTRA_MODE, mode);
            return intent;
        }
    }
}
