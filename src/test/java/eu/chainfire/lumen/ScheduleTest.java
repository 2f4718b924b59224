package eu.chainfire.lumen;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.chainfire.lumen.services.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private Settings2 settings;
    private BackgroundService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        settings = Settings2.getInstance(app);
        settings.freeload.setValue(true);
        settings.locationHave.setValue(true);
        settings.sleepStart.setTime(22, 0);
        settings.sleepEnd.setTime(6, 0);
        eu.chainfire.librootjava.Logger.setDebugLogging(true);
        Shadows.shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Makes the local time hour:00 by choosing the time zone, and puts the place on the equator at
     * that zone's longitude, so the sun rises near 06:00 and sets near 18:00 local time.
     */
    private Settings2.FilterMode at(int hour) {
        long utcMinutes = (new Date().getTime() / 60000) % 1440;
        long offset = ((hour * 60 - utcMinutes) % 1440 + 1440) % 1440;
        if (offset >= 720) offset -= 1440;
        TimeZone.setDefault(new SimpleTimeZone((int)offset * 60000, "Test"));
        settings.locationLatitude.setValue(0f);
        settings.locationLongitude.setValue(offset / 4f);
        return evaluate(new Intent());
    }

    private Settings2.FilterMode evaluate(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        Start.settle();
        return settings.filterCurrentAuto.getValue().getMode();
    }

    /** The fade length of the last filter the service applied, from the app's log. */
    private static String lastFade() {
        String fade = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher m = Pattern.compile("^apply\\(.*fadeMS:(\\d+) reason:\\[evaluateFilter\\]").matcher(item.msg);
            if (m.find()) fade = m.group(1);
        }
        return fade;
    }

    @Test
    public void scheduleFollowsSunAndSleepHours() {
        assertEquals(Settings2.FilterMode.DISABLED, at(12));
        assertEquals("5000", lastFade());
        assertEquals(Settings2.FilterMode.KELVIN, at(20));
        assertEquals("300000", lastFade());
        assertEquals(Settings2.FilterMode.RED, at(23));
        assertEquals("30000", lastFade());
        assertEquals(Settings2.FilterMode.RED, at(3));
        // the schedule's next evaluation goes with the service
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        service.onDestroy();
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void sensorAlarmAndTempStatesOverrideSchedule() {
        settings.brightDay.setValue(true);
        assertEquals(Settings2.FilterMode.RED, at(23));
        // an alarm clock ends the sleep stage for the rest of the window
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        Start.settle();
        assertEquals(Settings2.FilterMode.KELVIN, settings.filterCurrentAuto.getValue().getMode());
        // a bright reading outranks sundown
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] { 5000f }).build());
        Start.settle();
        assertEquals(Settings2.FilterMode.DISABLED, settings.filterCurrentAuto.getValue().getMode());
        // temp disable skips the schedule
        evaluate(new Intent().putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", true));
        assertTrue(BackgroundService.tempDisableActive);
        evaluate(new Intent().putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false));
        assertFalse(BackgroundService.tempDisableActive);
    }
}
