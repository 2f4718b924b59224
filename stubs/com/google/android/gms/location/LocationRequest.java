/* Stand-in for Google Play services (not served for this build): how often to deliver fixes. */
package com.google.android.gms.location;

public class LocationRequest {
    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Stored and never read here, so it changes no fix source; the library uses priority to pick
     * its sources and rejects unknown values.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
