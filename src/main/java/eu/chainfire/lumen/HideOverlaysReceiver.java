/*
 * Receives a broadcast carrying a boolean hide extra and hides or shows the overlays through the
 * OverlayManager singleton.
 */
package eu.chainfire.lumen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HideOverlaysReceiver extends BroadcastReceiver {
	public void setOverlaysHidden(Context context, boolean hidden) {
		OverlayManager instance = OverlayManager.getInstance(context);
		instance.setHidden(hidden);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Without the extra the broadcast is ignored, so the default false only matters in theory.
		if (intent.hasExtra("eu.chainfire.supersu.extra.HIDE")) {
			setOverlaysHidden(
					context,
					intent.getBooleanExtra("eu.chainfire.supersu.extra.HIDE", false)
			);
		}
	}
}
