// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services, absent from the host):
// how often and how precisely FusedLocationProviderApi asks LocationManager for fixes.
package com.google.android.gms.location;

public class LocationRequest {
    /** GPS and network fixes; any other priority uses the network only. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /** LocationManager takes one minimum time only: the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
