/*
 * Applies filters sent by a remote-control host. Each broadcast is checked for pro status and a
 * set location, the filter string is stored as the remote filter in LumenSettings, and the
 * background service is started.
 */
package eu.chainfire.lumen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class RemoteControlFireReceiver extends BroadcastReceiver {
	/**
	 * Returns null when there are no extras, no host bundle, or no filter key.
	 * FilterSelectFragment also uses this in standalone mode.
	 */
	public static String getFilterFromIntent(Intent intent) {
		String result = null;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Bundle fragmentBundle = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
			if (fragmentBundle != null) {
				return fragmentBundle.getString("eu.chainfire.lumen.EXTRA_REMOTE_CONTROL_FILTER");
			}
		}
		return result;
	}

	/**
	 * Pro is checked before location, and only the first failing check is shown as a toast.
	 */
	public static boolean checkPrerequisites(Context context) {
		LumenSettings settings = new LumenSettings(context);
		if (!settings.isPro(context)) {
			Toast.makeText(context, R.string.remote_control_error_not_pro, Toast.LENGTH_LONG).show();
		} else if (!settings.locationSet.get()) {
			Toast.makeText(context, R.string.remote_control_error_location_not_set, Toast.LENGTH_LONG).show();
		} else {
			return true;
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (checkPrerequisites(context)) {
			String filter = getFilterFromIntent(intent);
			if (filter != null) {
				// The filter is stored in settings instead of being applied directly, and the
				// service is then started to act on it.
				new LumenSettings(context).remoteFilter.set(new FilterConfig(filter));
				BackgroundService.startService(context, false);
			}
		}
	}
}
