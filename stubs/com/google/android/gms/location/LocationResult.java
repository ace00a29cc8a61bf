// Stand-in for Play services' LocationResult (play-services-location): reads the location that the
// platform LocationManager put into the intent it delivers to the stand-in client's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public final class LocationResult {
    private final Location lastLocation;

    private LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public static boolean hasResult(Intent intent) {
        // Reads the platform's one-location extra; the real result holds a list of locations.
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        return hasResult(intent) ? new LocationResult(intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)) : null;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
