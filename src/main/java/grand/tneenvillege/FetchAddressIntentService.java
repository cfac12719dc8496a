package grand.tneenvillege;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Set from each intent in onHandleIntent and read by deliverResult. IntentService handles
     * intents one at a time on its worker thread.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super("FetchAddressIS");
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     * <p>
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        // Get the result receiver passed to this service through an extra.
        receiver = intent.getParcelableExtra("com.sample.example.maplocation.RECEIVER");

        // Without a receiver no result can be delivered, so the work stops before geocoding.
        if (receiver == null) {
            Log.wtf("FetchAddressIS", "No receiver received. There is nowhere to send the results.");
            return;
        }

        // Get the location passed to this service through an extra.
        Location location = (Location) intent.getParcelableExtra("com.sample.example.maplocation.LOCATION_DATA_EXTRA");

        // Check if the location data is valid.
        if (location == null) {
            errorMessage = getString(R.string.no_data);
            Log.wtf("FetchAddressIS", errorMessage);
            // 1 = failure result
            deliverResult(1, errorMessage, null);
            return;
        }

        // Geocoder nam umozni pracovat s adresami polohami (Zem, mesto, ulica...)
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Address found using the Geocoder.
        List<Address> addresses = null;

        // Either exception leaves addresses null and records a message. The empty-result branch
        // below then sends that message instead of the generic no-address text.
        try {
            // V addresses sa nachadza zoznam adries (1), ktore su najblizie k zadanom polohe
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            errorMessage = getString(R.string.service_not_available);
            Log.e("FetchAddressIS", errorMessage, e);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = getString(R.string.invalid_lat_long_used);
            Log.e("FetchAddressIS", errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // The no-address text is used only when no earlier error already explains the empty
            // result.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e("FetchAddressIS", errorMessage);
            }
            deliverResult(1, errorMessage, null);

        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // All address lines, joined below with line separators
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            // 0 = success result
            deliverResult(0,
                    TextUtils.join(System.getProperty("line.separator"),
                            addressFragments), address);
        }
    }


    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResult(int resultCode, String message, Address address) {
        // Any failure while building or sending the bundle is printed and dropped, and the caller
        // is not told.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("com.sample.example.maplocation.RESULT_DATA_KEY", message);
            // Area, city and street extras are added only on success. Failure results carry just
            // the message.
            if (address != null) {
                String area = address.getSubLocality();
                String city = address.getLocality();
                String street = address.getAddressLine(0);
                // Jeden bundle -> 3 lokacie
                bundle.putString("com.sample.example.maplocation.LOCATION_DATA_AREA", area);
                bundle.putString("com.sample.example.maplocation.LOCATION_DATA_CITY", city);
                bundle.putString("com.sample.example.maplocation.LOCATION_DATA_STREET", street);
            }
            receiver.send(resultCode, bundle);
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }
}
