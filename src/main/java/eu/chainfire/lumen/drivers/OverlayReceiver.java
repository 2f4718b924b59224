/*
 * Draws a screen tint without root by stacking two views in a system overlay window: a colour view
 * and, above it, a black view whose alpha darkens the screen. It listens for its own broadcast,
 * which carries a colour, a darken amount or an overlay-allowed flag. Each change runs through
 * updateOverlay, which shows, recolours or removes the views. While a colour is set, the screen is
 * on and the API is at least M, a background thread polls usage stats for the most recently used
 * app and posts it back through the handler, so the overlay can be hidden over certain packages.
 * The owner must call destroy to unregister and stop polling.
 */
package eu.chainfire.lumen.drivers;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import eu.chainfire.librootjava.Logger;

@SuppressWarnings("deprecation")
public class OverlayReceiver extends BroadcastReceiver {
    /**
     * Action of the intent sent by RootlessDriver and matched by the filter registered in the
     * constructor; onReceive reads the three extras below.
     */
    static final String BROADCAST = "eu.chainfire.lumen.BROADCAST_ROOTLESS";
    static final String EXTRA_COLOR = "eu.chainfire.lumen.EXTRA_COLOR";
    static final String EXTRA_DARKEN = "eu.chainfire.lumen.EXTRA_DARKEN";
    static final String EXTRA_OVERLAY_ALLOWED = "eu.chainfire.lumen.EXTRA_OVERLAY_ALLOWED";

    private final Context context;
    /**
     * Bound to the looper of the thread that constructs this receiver; poll results are posted
     * here, so onForegroundChanged and the window calls run on that thread.
     */
    private final Handler handler;
    private final WindowManager windowManager;
    private final ImageView colorView;
    private final ImageView darkenView;
    private final int navigationBarWidth;
    private final int navigationBarHeight;
    private final int statusBarHeight;
    private WindowManager.LayoutParams layoutParams = null;
    private boolean overlayShown = false;
    /**
     * White RGB with zero alpha is the no-tint value: hasOverlayColor ignores alpha, so any colour
     * whose RGB is ffffff keeps the overlay removed.
     */
    private int overlayColor = 0x00ffffff;
    private float darkenAmount = 0.0f;
    private boolean overlayAllowed = true;
    private boolean foregroundAllowed = true;

    /**
     * Written by the handler's thread and read by the poll thread, hence volatile; a null value
     * tells the running loop to end after its current sleep.
     */
    private volatile Thread pollThread = null;
    private volatile boolean active = true;
    private volatile boolean destroyed = false;

    public OverlayReceiver(Context context) {
        this.context = context;

        // install
        this.handler = new Handler();
        // A system dimension that is not found yields 0 through getDimension, so the window size
        // just grows by less.
        this.statusBarHeight = getDimension("status_bar_height");
        this.navigationBarHeight = getDimension("navigation_bar_height");
        this.navigationBarWidth = getDimension("navigation_bar_width");
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.colorView = new ImageView(context);
        this.darkenView = new ImageView(context);
        // From here on, broadcasts reach onReceive; the overlay appears only once one arrives with
        // a real colour.
        context.registerReceiver(this, new IntentFilter(BROADCAST));
    }

    private void updateState() {
        // Polling runs only while the overlay could appear: screen on, a colour set and the
        // receiver alive. It keeps running while the overlay is hidden for a blocked foreground
        // app, so the overlay can return when that app leaves.
        if (active && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && hasOverlayColor() && !destroyed) {
            startPolling();
        } else {
            stopPolling();
        }
    }

    private void showOverlay() {
        if (overlayShown) return;
        Logger.d("Rootless: show [%s]", this);
        try {
            buildLayoutParams();
            // Both views share one set of params, and the darken view is added second so it lies
            // above the colour view; overlayShown is set only after both adds succeed.
            windowManager.addView(colorView, layoutParams);
            windowManager.addView(darkenView, layoutParams);
            overlayShown = true;
        } catch (Exception e) {
            Logger.d("Rootless: %s", e.getMessage());
        }
        // Runs even when adding failed, so the polling decision still follows the current state.
        updateState();
    }

    private void dismiss() {
        hideOverlay();
    }

    private boolean hasOverlayColor() {
        // Example: 0x65ff0000 has RGB ff0000 and counts as a colour; 0x00ffffff and 0x65ffffff do
        // not.
        return (overlayColor & 0x00ffffff) != 0x00ffffff;
    }

    private void updateOverlay() {
        // A blocked foreground app or a false overlay-allowed flag removes the views but keeps
        // overlayColor, so the next allowed update can show them again.
        if (!overlayAllowed || !foregroundAllowed || destroyed) {
            dismiss();
            return;
        }

        if (!hasOverlayColor()) {
            dismiss();
        } else {
            colorView.setBackgroundColor(overlayColor);
            if (darkenAmount > 0.0f) {
                // The darken view is black with alpha taken from the amount: 0.5 gives (int)127.5
                // = 127, shifted to 0x7f000000.
                darkenView.setBackgroundColor(((int)(darkenAmount * 255.0f)) << 24);
                darkenView.setVisibility(View.VISIBLE);
            } else {
                darkenView.setVisibility(View.GONE);
            }
            // If the overlay is already shown, show returns at once, and only the background
            // colours set above change.
            show();
        }
    }

    private void hideOverlay() {
        if (!overlayShown) return;
        Logger.d("Rootless: hide [%s]", this);
        try {
            windowManager.removeView(colorView);
            windowManager.removeView(darkenView);
            overlayShown = false;
        } catch (Exception e) {
            Logger.d("Rootless: %s", e.getMessage());
        }
        updateState();
    }

    private void show() {
        showOverlay();
    }

    private void startPolling() {
        // A call while a thread already exists does nothing, so this method starts at most one
        // poll thread.
        if (pollThread == null) {
            pollThread = new Thread(pollTask);
            pollThread.start();
        }
    }

    private void stopPolling() {
        if (pollThread != null) {
            // The interrupt wakes the sleep so the thread returns at once; clearing the field lets
            // a later startPolling create a new thread.
            pollThread.interrupt();
            pollThread = null;
        }
    }

    private int getDimension(String resName) {
        // Looks the name up among the platform's dimension resources; an unknown name gives id 0
        // and a result of 0 pixels.
        int resID = context.getResources().getIdentifier(resName, "dimen", "android");
        return ((resID > 0) ? context.getResources().getDimensionPixelSize(resID) : 0);
    }

    private Runnable pollTask = new Runnable() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        @Override
        public void run() {
            try {
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                do {
                    try {
                        long time = System.currentTimeMillis();
                        // Asks for usage records covering the last 60 000 ms; an empty or null
                        // list posts nothing, and the loop just sleeps.
                        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60, time);
                        final String packageName;
                        if (appList != null && appList.size() > 0) {
                            // Keyed by last-used time, so lastKey gives the most recently used
                            // package; entries with equal times overwrite each other, and the
                            // later one in the list wins.
                            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                            for (UsageStats usageStats : appList) {
                                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if (!mySortedMap.isEmpty()) {
                                packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                            } else {
                                packageName = null;
                            }
                        } else {
                            packageName = null;
                        }
                        if (packageName != null) {
                            // The name is handed to the handler's thread, so foregroundAllowed and
                            // the views are only touched there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onForegroundChanged(packageName);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Polls every 2.5 s; any query failure above is swallowed, so one bad poll
                        // does not end the loop.
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (pollThread != null);
            } finally {
                // A restarted poll has its own thread, which this one must not clear.
                if (pollThread == Thread.currentThread()) pollThread = null;
            }
        }
    };

    private void buildLayoutParams() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // The display size excludes the system bars, so their sizes are added to let the window
        // reach past them; e.g. a 1080x1794 display with status 63, nav height 126 and nav width
        // 126 gives 1206x1983.
        size.x += this.navigationBarWidth;
        size.y += (this.statusBarHeight + this.navigationBarHeight);

        int type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // Not focusable and not touchable, so input passes through to the apps below.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

        layoutParams = new WindowManager.LayoutParams(
                size.x, size.y,
                0, this.navigationBarHeight / 2,
                type,
                flags,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.setTitle("CF.lumen");
    }

    private void updateOverlayLayout() {
        // Only a shown overlay is laid out again; a hidden one gets fresh params in showOverlay.
        if (!overlayShown) return;
        Logger.d("Rootless: update [%s]", this);
        try {
            buildLayoutParams();
            windowManager.updateViewLayout(colorView, layoutParams);
            windowManager.updateViewLayout(darkenView, layoutParams);
        } catch (Exception e) {
            Logger.d("Rootless: %s", e.getMessage());
        }
    }

    public void destroy() {
        // Set first so updateState sees the receiver as dead and stops polling. Unregistering
        // comes before the views are removed, so no later broadcast can show them again. Call this
        // only once, because unregisterReceiver throws for a receiver that is not registered.
        destroyed = true;
        context.unregisterReceiver(this);
        dismiss();
        // A hidden overlay returns from dismiss early, so polling is stopped here.
        updateState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation or size change needs new params, because the window size comes from the
        // display size at build time.
        updateOverlayLayout();
    }

    public void onScreenOff() {
        // Turning the screen off stops polling but leaves the overlay as it is.
        this.active = false;
        updateState();
    }

    public void onScreenOn() {
        this.active = true;
        updateState();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Colour and darken take priority: an intent carrying them is applied, and any allowed
        // flag it also carries is ignored. An intent with none of the extras changes nothing.
        if (intent.hasExtra(EXTRA_COLOR) || intent.hasExtra(EXTRA_DARKEN)) {
            if (intent.hasExtra(EXTRA_COLOR)) overlayColor = intent.getIntExtra(EXTRA_COLOR, 0);
            if (intent.hasExtra(EXTRA_DARKEN)) darkenAmount = intent.getFloatExtra(EXTRA_DARKEN, 0.0f);
        } else if (intent.hasExtra(EXTRA_OVERLAY_ALLOWED)) {
            overlayAllowed = intent.getBooleanExtra(EXTRA_OVERLAY_ALLOWED, true);
        } else {
            return;
        }
        updateOverlay();
    }

    public void onForegroundChanged(String packageName) {
        Logger.d("foreground: [%s]", packageName);
        // Stays false until the poll reports a package outside these three, and the overlay stays
        // removed while one of them is in front.
        foregroundAllowed =
                !packageName.equals("eu.chainfire.supersu") &&
                !packageName.equals("com.google.android.packageinstaller") &&
                !packageName.equals("com.android.settings");
        updateOverlay();
    }

    @Override
    public String toString() {
        String ret = super.toString();
        // Keeps only the @hash part of Object.toString for the log lines above.
        int at = ret.indexOf('@');
        if (at > -1) ret = ret.substring(at);
        return ret;
    }
}
