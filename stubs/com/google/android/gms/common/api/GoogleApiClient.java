/*
 * Stand-in for Google Play services (not served for this build): connect reports onConnected on
 * the main thread; disconnect drops the location updates requested through this client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The listener is dropped, so onConnectionFailed never fires, unlike the library
            // builder, which registers it.
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<LocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void addLocationListener(LocationListener listener) {
        listeners.add(listener);
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every connect succeeds in this stub, without checking for Play services, unlike
                // the library, which can report failure.
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            }
        });
    }

    public synchronized void disconnect() {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : listeners) manager.removeUpdates(listener);
        listeners.clear();
    }
}
