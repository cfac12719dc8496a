// Stand-in for Google Play services' GooglePlayServicesRepairableException
// (com.google.android.gms.common), which is not available on these machines: Play services need a
// repair the user can make. The stand-ins never throw it; it is declared where the real API does.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
