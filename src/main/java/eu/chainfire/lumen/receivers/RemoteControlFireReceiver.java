/*
 * Applies a filter mode delivered by a Locale plugin fire intent. onReceive first checks
 * isRemoteControlAllowed. It then pulls the filter string out of the nested plugin bundle with
 * getRemoteControlFilter, stores it as the filter mode setting and starts the background service.
 * If either the check or the extraction fails, it returns before any setting changes.
 */
package eu.chainfire.lumen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.services.BackgroundService;

/**
 * {@link BroadcastReceiver} handling fire-setting intents of the Locale app
 */
public class RemoteControlFireReceiver extends BroadcastReceiver {
    /**
     * Requires full access first and a stored location second. Each failure shows its own long
     * toast and returns at once, so at most one toast appears per call.
     */
    public static boolean isRemoteControlAllowed(Context context) {
        Settings2 settings = Settings2.getInstance(context);
        if (!settings.isFullAccess()) {
            Toast.makeText(context, R.string.remote_control_error_not_pro, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!settings.locationHave.getValue()) {
            Toast.makeText(context, R.string.remote_control_error_location_not_set, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Returns null when the intent has no extras, no plugin bundle, or no filter entry inside that
     * bundle, so callers need only a single null check.
     */
    public static String getRemoteControlFilter(Intent i) {
        Bundle extras = i.getExtras();
        if (extras != null) {
            Bundle b = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (b != null) {
                return b.getString("eu.chainfire.lumen.EXTRA_REMOTE_CONTROL_FILTER");
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.dp("RECEIVER", "RemoteControlFireReceiver");

        if (!isRemoteControlAllowed(context)) return;

        String filterString = getRemoteControlFilter(intent);
        if (filterString == null) return;

        Settings2 settings = Settings2.getInstance(context);
        // The string goes straight into a FilterState. An exception thrown there is not caught in
        // this method, and the service is then not started.
        settings.filterMode.setValue(new Settings2.FilterState(filterString));

        BackgroundService.start(context);
    }

}
