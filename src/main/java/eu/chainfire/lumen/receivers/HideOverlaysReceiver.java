/*
 * Lets a broadcast hide or show the color overlays drawn without root. onReceive reads a boolean
 * HIDE extra, and setOverlaysHidden turns it into the opposite "allowed" flag on the
 * RootlessDriver instance.
 */
package eu.chainfire.lumen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.drivers.RootlessDriver;

/**
 * {@link BroadcastReceiver} handling to hide the color overlays
 * for SuperSU
 */
public class HideOverlaysReceiver extends BroadcastReceiver {
    public void setOverlaysHidden(Context context, boolean hidden) {
        try {
            // When hidden is true, overlays are disallowed. Any exception from the driver is
            // dropped without logging, so the sender never learns of a failure.
            RootlessDriver.getInstance(context).setOverlayAllowed(!hidden);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.dp("RECEIVER", "HideOverlaysReceiver");

        // Without the extra nothing happens. The false default only applies if the extra is
        // present but is not a boolean.
        if (intent.hasExtra("eu.chainfire.supersu.extra.HIDE")) {
            setOverlaysHidden(context, intent.getBooleanExtra("eu.chainfire.supersu.extra.HIDE", false));
        }
    }
}
