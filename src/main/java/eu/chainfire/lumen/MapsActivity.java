/*
 * Lets the user pick a location on a map and stores it in LumenSettings as latitude, longitude and
 * a locationSet flag. The starting marker comes from the stored location, or else from coordinates
 * passed by startWithLocation. Save stays disabled until a point exists.
 */
package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends Activity {
	private GoogleMap map = null;
	private Marker marker = null;
	private LatLng selectedPosition = null;
	private Button saveButton = null;
	private LumenSettings settings = null;

	public static void start(Context context) {
		startWithLocation(context, null, null);
	}

	/**
	 * Each coordinate is only added when non-null. onCreate uses them only if both are present and
	 * no location is stored.
	 */
	public static void startWithLocation(Context context, Double latitude, Double longitude) {
		Intent intent = new Intent(context, MapsActivity.class);
		if (latitude != null) intent.putExtra("eu.chainfire.lumen.EXTRA_LATITUDE", latitude.doubleValue());
		if (longitude != null) intent.putExtra("eu.chainfire.lumen.EXTRA_LONGITUDE", longitude.doubleValue());
		MainActivity.startActivityWithAnimation(context, intent);
	}

	/**
	 * Keeps the chosen point in selectedPosition and enables Save, since onSaveClick reads that
	 * point.
	 */
	private void setMarker(LatLng position) {
		if (marker != null) marker.a();
		selectedPosition = position;
		marker = map.addMarker(new MarkerOptions().position(selectedPosition));
		saveButton.setEnabled(true);
	}

	public void onCancelClick(View button) {
		finish();
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(((Application)getApplication()).getThemeResource());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}
		setContentView(R.layout.activity_map);
		saveButton = (Button)findViewById(R.id.saveButton);

		settings = new LumenSettings(this);

		map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).b();
		map.a(true);
		map.a(new MapClickListener(this));

		// A stored location wins over the intent's coordinates. Both paths center the camera at
		// zoom 3.0.
		if (settings.locationSet.get()) {
			setMarker(new LatLng(settings.latitude.get(), settings.longitude.get()));
			map.a(CameraUpdateFactory.newLatLngZoom(selectedPosition, 3.0f));
		} else if (getIntent().hasExtra("eu.chainfire.lumen.EXTRA_LATITUDE") && getIntent().hasExtra("eu.chainfire.lumen.EXTRA_LONGITUDE")) {
			// The 0 defaults are never used, since both extras were checked just above.
			setMarker(new LatLng(getIntent().getDoubleExtra("eu.chainfire.lumen.EXTRA_LATITUDE", 0), getIntent().getDoubleExtra("eu.chainfire.lumen.EXTRA_LONGITUDE", 0)));
			map.a(CameraUpdateFactory.newLatLngZoom(selectedPosition, 3.0f));
		}

		// With neither a stored nor a passed location, Save stays disabled until a point is set.
		saveButton.setEnabled(selectedPosition != null);
	}

	public void onSaveClick(View button) {
		// Both coordinates are narrowed to float. locationSet is only set after both are written.
		settings.latitude.set((float)selectedPosition.a);
		settings.longitude.set((float)selectedPosition.b);
		settings.locationSet.set(true);
		finish();
	}
}
