/* Stand-in for Google Play services maps (not served for this build). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
