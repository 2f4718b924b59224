package eu.chainfire.lumen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import eu.chainfire.lumen.drivers.OverlayReceiver;
import eu.chainfire.lumen.services.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Test
    public void rootlessTintsScreenUntilOverlaysHidden() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        Settings2 settings = Settings2.getInstance(app);
        settings.freeload.setValue(true);
        settings.driver.setValue("rootless");
        settings.filterMode.setValue(new Settings2.FilterState(Settings2.FilterMode.RED));
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, new Intent()).create().startCommand(0, 1);
        // the 5 s fade steps on the fake clock
        Start.advance(10000);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl)Shadows.shadowOf((WindowManager)app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(2, windows.getViews().size());
        assertEquals(0xFFFF0000, ((ColorDrawable)windows.getViews().get(0).getBackground()).getColor() | 0xFF000000);

        app.sendBroadcast(new Intent("eu.chainfire.supersu.action.HIDE_OVERLAYS").putExtra("eu.chainfire.supersu.extra.HIDE", true));
        Start.settle();
        assertEquals(0, windows.getViews().size());

        // hidden overlays still watch the foreground app, until the service goes
        assertTrue(polling());
        service.destroy();
        for (int i = 0; (i < 50) && polling(); i++) Thread.sleep(100);
        assertFalse(polling());
    }

    /** Whether a thread runs the overlay's foreground-app poll. */
    private static boolean polling() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(OverlayReceiver.class.getName() + "$")) return true;
            }
        }
        return false;
    }
}
