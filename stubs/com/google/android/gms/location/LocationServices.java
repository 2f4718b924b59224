/*
 * Stand-in for Google Play services (not served for this build): fused location hands on to the
 * framework LocationManager, whose providers' fixes reach the listener at the requested interval
 * (fixes closer together than the fastest interval are dropped).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
            LocationManager manager = (LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = new android.location.LocationListener() {
                private long last = 0;

                @Override
                public void onLocationChanged(Location location) {
                    if ((last != 0) && (location.getTime() - last < request.getFastestInterval())) return;
                    last = location.getTime();
                    listener.onLocationChanged(location);
                }
            };
            client.addLocationListener(forward);
            for (String provider : manager.getProviders(true)) {
                // Fixes come on the main looper whatever thread calls this, whereas the library
                // calls back on the calling thread's looper and returns a PendingResult, which
                // this stub does not.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
            }
        }
    }
}
