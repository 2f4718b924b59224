/*
 * Lets any intent set the filter mode directly and reports the outcome as an ordered-broadcast
 * result code. The code is -2 without full access and 0 once the mode is stored and the service
 * started. It is -1 when the MODE extra is missing or blank, or when storing it throws.
 */
package eu.chainfire.lumen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.services.BackgroundService;

/**
 * {@link BroadcastReceiver} to remote control Lumen with arbitrary {@link Intent}s
 */
public class RemoteControlRawReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.dp("RECEIVER", "RemoteControlRawReceiver");

        Settings2 settings = Settings2.getInstance(context);
        if (!settings.isFullAccess()) {
            setResultCode(-2);
            return;
        }

        String filterString = intent.getStringExtra("eu.chainfire.lumen.extra.MODE");
        // Whitespace-only strings count as missing, but the untrimmed original string is what gets
        // passed to FilterState.
        if ((filterString != null) && (!filterString.trim().equals(""))) {
            try {
                settings.filterMode.setValue(new Settings2.FilterState(filterString));
                BackgroundService.start(context);
                // Success is reported only after both the setting and the service start returned
                // without an exception.
                setResultCode(0);
                return;
            } catch (Exception e) {
            }
        }
        setResultCode(-1);
    }
}
