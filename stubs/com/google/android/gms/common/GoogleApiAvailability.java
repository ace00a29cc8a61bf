// Stand-in for Play services' GoogleApiAvailability (play-services-base): under Robolectric the
// served class cannot see Play services as present even with the services package installed (it
// checks the package's signature against Google's own), so this one reports them present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the real check tests for installed, current Play services.
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        return "Play services status " + errorCode;
    }
}
