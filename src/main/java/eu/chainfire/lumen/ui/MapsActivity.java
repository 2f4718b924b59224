/*
 * Lets the user pick a location on a map and saves it to Settings2, together with an auto-update
 * choice. Once the map is ready, a tap places the single marker and sets the chosen location. The
 * map first shows a saved location, or else coordinates passed in the intent. placeMarker is the
 * only place that sets location, and onSaveClick writes that location back.
 */
package eu.chainfire.lumen.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;

import android.support.v4.content.ContextCompat;
import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;

public class MapsActivity extends Activity {
    private GoogleMap map = null;
    private Marker marker = null;
    private LatLng location = null;

    private Button saveButton = null;
    private CheckBox autoUpdateBox = null;

    private Settings2 settings = null;

    public static void start(Context context) {
        startAt(context, null, null);
    }

    /**
     * Either coordinate may be null; each is added only when present, and the map uses them only
     * when both are there.
     */
    public static void startAt(Context context, Double latitude, Double longitude) {
        Intent intent = new Intent(context, MapsActivity.class);
        if (latitude != null) intent.putExtra("eu.chainfire.lumen.EXTRA_LATITUDE", latitude.doubleValue());
        if (longitude != null) intent.putExtra("eu.chainfire.lumen.EXTRA_LONGITUDE", longitude.doubleValue());
        MainActivity.startWithTransition(context, intent);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application application = ((Application)getApplication());
        setTheme(application.resolveTheme());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_map);

        saveButton = (Button)findViewById(R.id.saveButton);
        autoUpdateBox = (CheckBox)findViewById(R.id.auto_update);

        settings = Settings2.getInstance(this);

        MapFragment fragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // Everything that touches the map runs in this callback, because map stays null until the
        // map is ready.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                MapsActivity.this.map = map;


                // The my-location layer is turned on only below Android 6.0, or when both fine and
                // coarse location are granted.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (
                        (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                )) MapsActivity.this.map.setMyLocationEnabled(true);

                MapsActivity.this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng l) {
                        placeMarker(l);
                    }
                });

                // A stored location takes precedence over intent extras, and the extras are used
                // only when both are present. Either way, the camera moves to the marker at zoom
                // level 3.
                if (settings.locationHave.getValue()) {
                    placeMarker(new LatLng(
                        settings.locationLatitude.getValue(),
                        settings.locationLongitude.getValue()
                    ));
                    MapsActivity.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 3));
                } else if (
                        getIntent().hasExtra("eu.chainfire.lumen.EXTRA_LATITUDE") &&
                        getIntent().hasExtra("eu.chainfire.lumen.EXTRA_LONGITUDE")) {
                    placeMarker(new LatLng(
                            getIntent().getDoubleExtra("eu.chainfire.lumen.EXTRA_LATITUDE", 0.0),
                            getIntent().getDoubleExtra("eu.chainfire.lumen.EXTRA_LONGITUDE", 0.0)
                    ));
                    MapsActivity.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 3));
                }

                // Save is enabled here only if one of the branches above placed a marker.
                saveButton.setEnabled(location != null);

                autoUpdateBox.setChecked(settings.locationFollow.getValue());
            }
        });
    }

    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Narrows the coordinates to float, marks that a location exists and records the auto-update
     * box. It reads location, which only placeMarker sets.
     */
    public void onSaveClick(View v) {
        settings.locationLatitude.setValue((float)location.latitude);
        settings.locationLongitude.setValue((float)location.longitude);
        settings.locationHave.setValue(true);
        settings.locationFollow.setValue(autoUpdateBox.isChecked());
        finish();
    }

    /**
     * Removes the previous marker first, so at most one marker is on the map, and location always
     * matches the latest tap or starting value.
     */
    private void placeMarker(LatLng l) {
        if (marker != null) marker.remove();
        location = l;
        marker = map.addMarker(new MarkerOptions().position(location));
        saveButton.setEnabled(true);
    }
}
