// Stand-in for Play services' LocationServices (play-services-location): the served fused location
// client needs a bound Play services process, which Robolectric has not, so this one hands out the
// stand-in client below.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
