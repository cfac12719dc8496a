// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is not
// available on these machines: the outcome of connecting to Play services, as an error code.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
