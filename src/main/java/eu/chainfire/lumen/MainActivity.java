/*
 * Main screen. It records the last touch so other screens can open with a scale-up animation from
 * that point. Its options menu is rebuilt from the static state flags of BackgroundService, and
 * each item sends one command extra to that service. Activity results and purchase requests are
 * passed on to the settings fragment.
 */
package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class MainActivity extends Activity {
	/**
	 * Time comes from elapsedRealtime in ms. Both touch fields are only touched inside
	 * synchronized methods, so time and point always match each other.
	 */
	private long lastTouchTime = 0;
	private PointF lastTouchPoint = new PointF(0, 0);

	/**
	 * The animation needs API 16+, a MainActivity context and a touch in the last 1000 ms. A touch
	 * 400 ms ago scales the new screen up from a 1x1 rectangle at that point. Otherwise the
	 * activity starts without options.
	 */
	public static void startActivityWithAnimation(Context context, Intent intent) {
		if ((Build.VERSION.SDK_INT >= 16) && (context != null) && (context instanceof MainActivity)) {
			View layout = ((MainActivity) context).findViewById(android.R.id.content);
			PointF touchPoint = new PointF(0, 0);
			long touchTime = ((MainActivity) context).copyLastTouch(touchPoint);

			if (SystemClock.elapsedRealtime() - touchTime < 1000) {
				context.startActivity(
						intent,
						ActivityOptions.makeScaleUpAnimation(
								layout,
								(int) touchPoint.x,
								(int) touchPoint.y,
								1,
								1
						).toBundle()
				);
				return;
			}
		}

		context.startActivity(intent);
	}

	/**
	 * Called from both create and prepare, so the menu follows the current service flags. Item ids
	 * match the cases in onOptionsItemSelected.
	 */
	private void updateMenu(Menu menu) {
        menu.clear();

        if (BackgroundService.isPaused) menu.add(Menu.NONE, 1, 0, this.getString(R.string.notification_button_disable));
        if (BackgroundService.isStarted) menu.add(Menu.NONE, 2, 0, this.getString(R.string.notification_button_enable));
        if (BackgroundService.isForeground) menu.add(Menu.NONE, 3, 0, this.getString(R.string.notification_button_sleep));
        if (BackgroundService.isBoosted) menu.add(Menu.NONE, 4, 0, this.getString(R.string.notification_button_wake));

		if (BackgroundService.isLocked) menu.add(Menu.NONE, 5, 0, this.getString(R.string.notification_button_sleep));
		if (BackgroundService.isSuspended) menu.add(Menu.NONE, 6, 0, this.getString(R.string.notification_button_wake));

        // A disabled placeholder (id 99) keeps the menu from being empty; selecting it falls to
        // the default case.
        if (menu.size() == 0) menu.add(Menu.NONE, 99, 0, this.getString(R.string.notification_button_none)).setEnabled(false);
	}

	/**
	 * Copies into the caller's point so the field never leaves the lock.
	 */
	public synchronized long copyLastTouch(PointF lastTouchPoint) {
		lastTouchPoint.x = this.lastTouchPoint.x;
		lastTouchPoint.y = this.lastTouchPoint.y;
		return lastTouchTime;
	}

	@Override
	public synchronized boolean dispatchTouchEvent(MotionEvent event) {
		lastTouchTime = SystemClock.elapsedRealtime();
		lastTouchPoint.x = event.getX();
		lastTouchPoint.y = event.getY();
		return super.dispatchTouchEvent(event);
	}

	/**
	 * All results go to the settings fragment, and super is not called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		((SettingsFragment)this.getFragmentManager().findFragmentById(R.id.settings)).onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(((Application)getApplication()).getThemeResource());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}
		setContentView(R.layout.activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
 		updateMenu(menu);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An unlicensed user is sent to the purchase flow, and super is skipped. Licensed users
		// fall through to the normal handling.
		if ((intent != null) && intent.hasExtra("eu.chainfire.lumen.EXTRA_PURCHASE")) {
			if (!(new LumenSettings(this)).isLicensed(this)) {
				((SettingsFragment) this.getFragmentManager().findFragmentById(R.id.settings)).launchPurchase();
				return;
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Cases 3/4 use the WAKE extra and 5/6 use the SLEEP extra, with opposite boolean senses:
		// sleep is WAKE=false but SLEEP=true.
		Intent intent = new Intent(this, BackgroundService.class);
		switch (item.getItemId()) {
			case 1: // disable
				intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", true);
				startService(intent);
				break;
			case 2: // enable
				intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false);
				startService(intent);
				break;
			case 3: // sleep
				intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", false);
				startService(intent);
				break;
			case 4: // wake
				intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", true);
				startService(intent);
				break;
			case 5: // sleep
				intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", true);
				startService(intent);
				break;
			case 6: // wake
				intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", false);
				startService(intent);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenu(menu);
		return true;
	}
}
