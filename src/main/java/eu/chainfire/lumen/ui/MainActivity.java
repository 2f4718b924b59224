/*
 * Main settings screen. It records the latest touch so that screens it opens can scale up from the
 * touched point, and it offers an options menu for temporary overrides. dispatchTouchEvent and
 * copyTouchPoint share the touch time and position under the instance lock, and
 * startWithTransition reads them. The menu is rebuilt from BackgroundService status flags each
 * time it is shown, and a chosen item becomes an extra on an intent sent to that service.
 */
package eu.chainfire.lumen.ui;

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
import android.view.Window;
import android.view.WindowManager;

import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.services.BackgroundService;

public class MainActivity extends Activity {
    private long lastTouchTime = 0;
    private final PointF touchPoint = new PointF(0, 0);

    /**
     * Item ids 1 to 6 must match the cases in onOptionsItemSelected; ids 3 and 5 share one label,
     * and ids 4 and 6 share another. When no flag is set, a disabled item 99 is added, which would
     * fall into the default case there.
     */
    private void populateMenu(Menu menu) {
        menu.clear();

        if (BackgroundService.tempDisableAvailable) menu.add(0, 1, 0, getString(R.string.notification_button_disable));
        if (BackgroundService.tempDisableActive) menu.add(0, 2, 0, getString(R.string.notification_button_enable));


        if (BackgroundService.tempWakeActive) menu.add(0, 3, 0, getString(R.string.notification_button_sleep));
        if (BackgroundService.tempWakeAvailable) menu.add(0, 4, 0, getString(R.string.notification_button_wake));

        if (BackgroundService.tempSleepAvailable) menu.add(0, 5, 0, getString(R.string.notification_button_sleep));
        if (BackgroundService.tempSleepActive) menu.add(0, 6, 0, getString(R.string.notification_button_wake));

        if (menu.size() == 0) {
            menu.add(0, 99, 0, getString(R.string.notification_button_none)).setEnabled(false);
        }
    }

    /**
     * Synchronized with dispatchTouchEvent so the x, y and time returned all belong to the same
     * touch.
     */
    private synchronized long copyTouchPoint(PointF point) {
        point.x = touchPoint.x;
        point.y = touchPoint.y;
        return lastTouchTime;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A purchase request arriving by intent starts the purchase flow only when nothing has
        // been bought yet; super is then skipped.
        if ((intent != null) && intent.hasExtra("eu.chainfire.lumen.EXTRA_PURCHASE")) {
            if (!Settings2.getInstance(this).hasPurchase()) {
                SettingsFragment fragment = (SettingsFragment)getFragmentManager().findFragmentById(R.id.settings);
                fragment.startPurchase();
                return;
            }
        }
        super.onNewIntent(intent);
    }

    public static void startWithTransition(Context context, Intent intent) {
        if (context == null) return;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (context instanceof MainActivity)) {
            MainActivity activity = (MainActivity)context;
            View parent = activity.findViewById(android.R.id.content);
            PointF touch = new PointF(0, 0);
            long lastTouch = activity.copyTouchPoint(touch);
            // Animates only when the caller is this activity and the last touch was under 1000 ms
            // ago. For example, a tap 400 ms earlier scales up from that point, while one 1500 ms
            // earlier falls back to a plain start. The 1 x 1 start size makes the new screen grow
            // from the point.
            if (SystemClock.elapsedRealtime() - lastTouch < 1000) {
                context.startActivity(intent, ActivityOptions.makeScaleUpAnimation(parent, (int)touch.x, (int)touch.y, 1, 1).toBundle());
                return;
            }
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("InlinedApi")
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

        setContentView(R.layout.activity_main);
    }

    @Override
    public synchronized boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchTime = SystemClock.elapsedRealtime();
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed straight to the settings fragment, which must be present in the
        // layout.
        getFragmentManager().findFragmentById(R.id.settings).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        populateMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt here as well, so the items follow the service flags each time the menu opens.
        populateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, BackgroundService.class);

        switch (item.getItemId()) {
            case 1: intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", true); break;
            case 2: intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false); break;
            case 3: intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", false); break;
            case 4: intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", true); break;
            case 5: intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", true); break;
            case 6: intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", false); break;
            default: return false;
        }

        // Unknown ids return false above, so only ids 1 to 6 reach the service.
        startService(intent);
        return true;
    }
}
