/*
 * Stand-in for Google Play services maps (not served for this build). It shows a plain view; a
 * tap at x, y becomes a LatLng by an equirectangular projection of the whole view (top left is
 * 90 N, 180 W) and goes to the map's click listener.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFAAD3DF);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The camera target and zoom play no part here, unlike the library's projection.
                // For example, on a 400 by 200 view a tap at 100, 50 gives 45, -90, and the centre
                // gives 0, 0.
                if ((event.getAction() == MotionEvent.ACTION_UP) && (v.getWidth() > 0) && (v.getHeight() > 0)) {
                    map.click(new LatLng(
                            90.0 - (180.0 * event.getY() / v.getHeight()),
                            (360.0 * event.getX() / v.getWidth()) - 180.0));
                }
                return true;
            }
        });
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
