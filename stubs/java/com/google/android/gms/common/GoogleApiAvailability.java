// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which is
// not available on these machines: the stand-ins are always there, so nothing needs repairing; the
// error dialog and string only describe a code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * A plain dialog naming the error; requestCode is unused, since there is nothing to repair.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public String getErrorString(int errorCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return "SUCCESS";
        }
        return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
