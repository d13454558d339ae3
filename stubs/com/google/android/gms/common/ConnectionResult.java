/*
 * Stand-in of Google Play services' ConnectionResult (Play services are not served by any
 * registry here): why a GoogleApiClient could not connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int NETWORK_ERROR = 7;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
