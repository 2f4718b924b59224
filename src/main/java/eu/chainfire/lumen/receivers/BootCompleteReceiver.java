/*
 * Starts the background service whenever any broadcast reaches this receiver. The intent's action
 * and extras are never read; the only other step is a debug log.
 */
package eu.chainfire.lumen.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.services.BackgroundService;

/**
 * {@link BroadcastReceiver} that starts the background service after boot.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        Logger.dp("RECEIVER", "BootCompleteReceiver");

        // Every delivery starts the service with reason code 1, so repeated broadcasts lead to
        // repeated start calls.
        BackgroundService.startWithReason(context, 1);
    }
}
