/*
 * Two static helpers: one reports whether the device's location setting is on, the other shows an
 * error dialog for a failed quantity.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

@SuppressLint("InlinedApi")
public class LocationUtils {


    /**
     * From KitKat on it reads LOCATION_MODE, and if that setting is missing the mode stays OFF,
     * giving false. Older versions count location as on when the allowed-providers string is
     * non-empty, so "gps,network" gives true and null gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Builds the dialog from the error and quantity_failed string resources; its confirm button
     * cancels it.
     */
    public static void showOutOfStock(Context context) {
        SweetAlertDialog alert = new SweetAlertDialog(context, 9);
        alert.setTitleText(context.getResources().getString(R.string.error));
        alert.setContentText(context.getResources().getString(R.string.quantity_failed));
        alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sweetAlertDialog) {
                alert.cancel();

            }
        });
        alert.show();

    }
}
