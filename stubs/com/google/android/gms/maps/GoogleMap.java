/*
 * Stand-in for Google Play services maps (not served for this build). The map renderer is not
 * rebuilt: markers, camera and the my-location flag are kept as state, and a tap on the
 * MapFragment's view reaches the click listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener clickListener = null;
    private boolean myLocationEnabled = false;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;

    /**
     * Only the flag is kept: no location dot and no permission check, whereas the library throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options.getPosition());
    }

    void click(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }
}
