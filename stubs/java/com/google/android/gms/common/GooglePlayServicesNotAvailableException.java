// Stand-in for Google Play services' GooglePlayServicesNotAvailableException
// (com.google.android.gms.common), which is not available on these machines: Play services are
// missing for good. The stand-ins never throw it; it is declared where the real API does.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
