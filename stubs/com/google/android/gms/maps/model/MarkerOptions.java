/* Stand-in for Google Play services maps (not served for this build): where a marker goes. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position = null;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
