package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. There are no Play services on this
 * host, so it always answers SERVICE_MISSING and the app takes its own server login.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
