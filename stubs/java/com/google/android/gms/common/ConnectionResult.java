// A plain stand-in for Play services' ConnectionResult, with only the members the app uses. The
// real Play services client needs the Google Play services app, which no machine here has.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
