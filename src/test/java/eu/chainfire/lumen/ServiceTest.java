/*
 * Robolectric tests of BackgroundService. Each test calls Start.preparePhone before
 * Settings2.getInstance, because preparePhone drops the shared Settings2 singleton. Each then
 * writes the settings the case needs and starts the service, and uses Start.settle so that posted
 * work runs before the checks. The checks cover the foreground notification, the stored location
 * with the service start it triggers, and the value onStartCommand returns for a boot start.
 */
package eu.chainfire.lumen;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import eu.chainfire.lumen.services.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Test
    public void masterFilterPostsNotificationWithActions() {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        Settings2 settings = Settings2.getInstance(app);
        settings.freeload.setValue(true);
        // Full access through freeload, plus an active filter mode, is the state in which the test
        // expects a foreground notification carrying actions.
        settings.filterMode.setValue(new Settings2.FilterState(Settings2.FilterMode.RED));
        BackgroundService service = Robolectric.buildService(BackgroundService.class, new Intent()).create().startCommand(0, 1).get();
        // Each settle idles the main looper for about two seconds of wall time (20 rounds of 100
        // ms). Five rounds give the service's background work about ten seconds before the
        // notification is read.
        for (int i = 0; i < 5; i++) Start.settle();
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.notification_button_disable), notification.actions[0].title.toString());
        // tempDisableAvailable is a static flag on the service class, so it can be read without
        // the service instance.
        assertTrue(BackgroundService.tempDisableAvailable);
    }

    @Test
    public void followStoresNewLocationAndRestartsService() {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        // The shadow LocationManager hands simulated fixes to listeners, and the app's listeners
        // are only expected to be registered once these permissions are held.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings2 settings = Settings2.getInstance(app);
        settings.locationHave.setValue(true);
        settings.locationFollow.setValue(true);
        Robolectric.buildService(BackgroundService.class, new Intent()).create().startCommand(0, 1);
        Start.settle();
        // Forgetting the start caused by building the service means getNextStartedService below
        // can only see a start caused by the simulated fix.
        Shadows.shadowOf(app).clearStartedServices();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Start.settle();
        // The latitude is stored as a float, so it is compared with a tolerance rather than
        // exactly.
        assertEquals(48.85f, settings.locationLatitude.getValue(), 1e-4);
        assertNotNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartNeedsFullAccessAndLaunchAtBoot() {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        Settings2 settings = Settings2.getInstance(app);
        settings.locationHave.setValue(true);
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // The same intent is sent twice, so only the settings changed in between can account for
        // the different results.
        Intent boot = new Intent().putExtra("eu.chainfire.lumen.EXTRA_REASON", 1);
        // onStartCommand is called directly on the built service so that its return value can be
        // checked.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(boot, 0, 1));
        settings.freeload.setValue(true);
        // Both freeload and the override are set before launchAtBoot, which the test treats as the
        // full-access half of the condition.
        settings.setFreeloadOverride(true);
        settings.launchAtBoot.setValue(true);
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(boot, 0, 2));
    }
}
