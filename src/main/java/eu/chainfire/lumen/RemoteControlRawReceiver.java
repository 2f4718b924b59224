/*
 * Applies a raw filter string from a broadcast straight through LumenController and reports the
 * outcome as the broadcast result code.
 */
package eu.chainfire.lumen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteControlRawReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!(new LumenSettings(context)).isPro(context)) {
			// -2: not available, -1: invalid mode, 0: applied
			setResultCode(-2);
		} else {
			String filter = intent.getStringExtra("eu.chainfire.lumen.extra.MODE");
			// A blank or whitespace-only mode is rejected without trying to parse it.
			if ((filter == null) || filter.trim().equals("")) {
				setResultCode(-1);
			} else {
				// Any exception while parsing or applying gives -1. Otherwise the filter is
				// applied with a 0 ms fade.
				try {
					FilterConfig config = new FilterConfig(filter);
					LumenController.getInstance(context).setFilter(config, false, 0);
					setResultCode(0);
				} catch (Exception e) {
					setResultCode(-1);
				}
			}
		}
	}
}
