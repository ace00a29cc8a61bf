// Stand-in for Play services' LocationRequest (play-services-location): holds what the stand-in
// client hands to the platform LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * The value is dropped here; the real request keeps it.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
