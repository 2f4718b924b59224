/*
 * Follows the device location through the Google Play services fused location API and saves each
 * fix as the stored latitude and longitude. The constructor builds the client and the request,
 * startUpdates connects, and onConnected then registers this object as the listener. stopUpdates
 * disconnects. The volatile active flag is shared by start, stop and the connection callbacks,
 * which clear it on failure or suspension so the next startUpdates connects again.
 */
package eu.chainfire.lumen.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import android.support.v4.content.ContextCompat;
import eu.chainfire.lumen.Settings2;

public class LocationFollower implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private final Context context;
    private GoogleApiClient apiClient = null;
    private LocationRequest locationRequest = null;
    private volatile boolean active = false;

    public LocationFollower(final Context context) {
        this.context = context.getApplicationContext();

        // Any exception while building leaves apiClient or locationRequest null; the later connect
        // and disconnect calls sit in their own try blocks, so a null client ends there.
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();

            locationRequest = new LocationRequest();
            // Updates are asked for every 5 * 60 * 1000 = 300000 ms (five minutes), but may be
            // taken as often as every 60000 ms (one minute).
            locationRequest.setInterval(5 * 60 * 1000);
            locationRequest.setFastestInterval(1 * 60 * 1000);
            locationRequest.setPriority(105);
        } catch (Exception e) {
        }
    }

    public void startUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 on, both fine and coarse location must be granted at runtime; if
            // either is missing nothing starts and active stays false.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) return;
        }

        // active is set before connect, so a repeat call returns here even while the connection is
        // still pending.
        if (active) return;
        active = true;

        eu.chainfire.librootjava.Logger.d("[FOLLOW] Starting location updates");
        try {
            apiClient.connect();
        } catch (Exception e) {
        }
    }

    public void stopUpdates() {
        if (!active) return;
        active = false;

        eu.chainfire.librootjava.Logger.d("[FOLLOW] Stopping location updates");
        try {
            apiClient.disconnect();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checked again because this callback comes after connect returns, and
            // requestLocationUpdates needs the permission at that point.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing active lets a later startUpdates try to connect again.
        active = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        active = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        eu.chainfire.librootjava.Logger.d("[FOLLOW] Location update received [%.2f] [%.2f]", (float)location.getLatitude(), (float)location.getLongitude());

        Settings2 settings = Settings2.getInstance(context);
        // The double coordinates are narrowed to float for storage.
        settings.locationLatitude.setValue((float)location.getLatitude());
        settings.locationLongitude.setValue((float)location.getLongitude());

        BackgroundService.start(context);
    }
}
