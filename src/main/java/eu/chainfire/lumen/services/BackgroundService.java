/*
 * Keeps a screen colour filter matched to a schedule while the service runs, deciding which filter
 * settings apply now and handing them to LumenController with a transition delay. Start commands,
 * preference changes, screen on/off and alarm-clock broadcasts, light-sensor readings and
 * self-scheduled AlarmManager wakeups all lead to evaluateRunnable on one background handler
 * thread. That runnable picks a FilterStage from temporary overrides, the master mode, sunrise and
 * sunset, the sleep window and the ambient light band, schedules its next wakeup, then refreshes
 * the sensor registration and the foreground notification before applying the filter. The
 * notification's buttons start this service again with extras that open or close one-hour
 * temporary disable, wake or sleep windows. State is shared across threads through volatile
 * fields, and public static flags expose which temporary actions the last notification offered.
 */
package eu.chainfire.lumen.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import eu.chainfire.libsuperuser.Shell;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.librootjavadaemon.RootDaemon;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.drivers.DriverManager;
import eu.chainfire.lumen.drivers.LumenController;
import eu.chainfire.lumen.drivers.OverlayReceiver;
import eu.chainfire.lumen.solar.SunTimes;
import eu.chainfire.lumen.ui.MainActivity;

import java.util.Date;

public class BackgroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    /**
     * Picks which stored filter settings and notification text apply; MASTER is used both for a
     * non-AUTO master mode and for a running temporary disable.
     */
    private enum ScheduleMode { MASTER, DAY, SUNDOWN, SLEEP };
    /**
     * Light bands produced by onLightLevel; NONE covers both "sensor not listening" and a reading
     * between the dark and wake thresholds.
     */
    private enum AmbientLight { NONE, DARK, WAKE, BRIGHT };
    /**
     * Finer than ScheduleMode: records how a mode was reached (user override, schedule or sensor)
     * so selectFilterDelay can choose a transition delay from the previous and the new stage.
     */
    private enum FilterStage {
        NONE, USER_TEMP_DISABLE, USER_TEMP_SLEEP, MASTER, DAY, SUNDOWN, SLEEP,
        SENSOR_DAY, SENSOR_SUNDOWN, SENSOR_SLEEP
    }

    /**
     * Written only by notificationRunnable, which resets all six to false on each build and then
     * sets the ones that apply, so they describe the last built notification.
     */
    public static boolean tempDisableActive = false;
    public static boolean tempDisableAvailable = false;
    public static boolean tempWakeActive = false;
    public static boolean tempWakeAvailable = false;
    public static boolean tempSleepAvailable = false;
    public static boolean tempSleepActive = false;

    // alarm clock broadcast actions
    private static final String[] alarmActions = new String[] {
        "com.android.deskclock.ALARM_ALERT",
        "com.android.deskclock.ALARM_SNOOZE",
        "com.android.deskclock.ALARM_DISMISS",
        "com.android.deskclock.ALARM_DONE",
        "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
        "com.htc.android.worldclock.ALARM_ALERT",
        "com.htc.android.ALARM_ALERT",
        "com.sonyericsson.alarm.ALARM_ALERT",
        "zte.com.cn.alarmclock.ALARM_ALERT",
        "com.motorola.blur.alarmclock.ALARM_ALERT",
        "com.lge.alarm.alarmclocknew",
        "com.mobitobi.android.gentlealarm.ALARM_INFO",
        "com.urbandroid.sleep.alarmclock.ALARM_ALERT",
        "com.splunchy.android.alarmclock.ALARM_ALERT",
    };

    /**
     * Evaluation, sensor callbacks and screen broadcasts run on this thread's looper; mainHandler
     * is created in onCreate on the main thread and so posts there.
     */
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private Handler mainHandler = null;
    private LumenController controller = null;
    private Settings2 settings = null;
    private NotificationChannel updateChannel = null;
    private NotificationChannel serviceChannel = null;
    private NotificationChannel serviceLowChannel = null;

    /**
     * Gates the light sensor: sensorRunnable only listens while this is true.
     */
    private volatile boolean screenOn = true;
    /**
     * elapsedRealtime of the last screen-on, 0 while the screen is off; selectFilterDelay compares
     * against it.
     */
    private volatile long screenOnTime = 0;
    /**
     * Set by alarmReceiver and cleared only when an evaluation finds the current time outside the
     * sleep window; while set, the sleep schedule is ignored for the rest of that period.
     */
    private volatile boolean alarmFired = false;
    private AlarmManager alarmManager = null;
    /**
     * Targets this service with no extras, so a wakeup arrives as a plain onStartCommand that just
     * evaluates. Every schedule call reuses this same PendingIntent, so each new alarm replaces
     * the previous one.
     */
    private PendingIntent alarmIntent = null;
    /**
     * Once true, onStartCommand skips all work; set when the controller is disabled at creation or
     * when a driver update is needed.
     */
    private boolean aborted = false;;

    private SensorManager sensorManager = null;
    private Sensor lightSensor = null;
    /**
     * Mirrors whether this service is registered with the sensor manager; also required by every
     * sensor-based stage in evaluateRunnable.
     */
    private volatile boolean sensorListening = false;
    private volatile AmbientLight ambientLight = AmbientLight.NONE;
    /**
     * Last raw reading, -1 until the first one arrives; onLightLevel ignores negatives, so
     * threshold changes before any reading trigger nothing.
     */
    private volatile float lightLux = -1f;
    /**
     * Stage chosen by the last evaluation; the next evaluation passes it as "from" to
     * selectFilterDelay.
     */
    private volatile FilterStage filterStage = FilterStage.NONE;
    /**
     * Returned again when an evaluation lands on the same stage, so repeated evaluations keep the
     * delay that stage was entered with.
     */
    private volatile int lastDelay = 0;
    /**
     * While true, any nonzero transition delay becomes 500 ms; onStartCommand sets it and queues
     * its reset behind the evaluation it triggers.
     */
    private volatile boolean reasonPending = false;

    private volatile ScheduleMode scheduleMode = ScheduleMode.MASTER;
    private volatile Settings2.FilterState filterSettings = new Settings2.FilterState();
    /**
     * elapsedRealtime deadlines for the one-hour temporary windows; 0 means inactive, and
     * evaluation zeroes each one once it has passed.
     */
    private volatile long tempDisableUntil = 0;
    private volatile long tempSleepUntil = 0;
    private volatile long tempWakeUntil = 0;
    /**
     * Set only when a temporary wake is toggled; selectFilterDelay consumes it to force 500 ms on
     * the next stage change.
     */
    private volatile boolean tempStateChanged = false;

    /**
     * Defaults only; onCreate loads the stored thresholds and preference changes keep them
     * current.
     */
    private volatile float darkThreshold = 0f;
    private volatile float wakeThreshold = 10f;
    private volatile float brightThreshold = 250f;

    /**
     * Icon visibility used for the last visible notification, null before the first; a change
     * forces a stop and restart of the foreground state.
     */
    private volatile Boolean lastNotifyVisible = null;
    /**
     * Signature of everything the last notification showed; an identical signature skips the
     * startForeground call.
     */
    private volatile String lastNotificationText = null;
    /**
     * True after the placeholder notification on Android O and later, forcing the next visible
     * build to call startForeground.
     */
    private volatile boolean foregroundStarted = false;

    private volatile OverlayReceiver overlayReceiver = null;
    private volatile LocationFollower locationFollower = null;

    /**
     * Maps a stage change to a transition delay passed to controller.apply; checks run in order
     * and the first match wins. For example NONE to DAY on the first evaluation matches none of
     * the specific cases and gets 5000. The result is remembered in lastDelay.
     */
    private int selectFilterDelay(FilterStage from, FilterStage to) {
        // No change of stage: reuse the delay the current stage was entered with, and leave
        // tempStateChanged untouched.
        if (from == to) return lastDelay;

        int delay = 0;

        // Entering or leaving a temporary disable or sleep, or the first stage change after a
        // temporary wake toggle, which clears the flag so it only affects one change.
        if (from == FilterStage.USER_TEMP_DISABLE || from == FilterStage.USER_TEMP_SLEEP ||
                to == FilterStage.USER_TEMP_DISABLE || to == FilterStage.USER_TEMP_SLEEP ||
                tempStateChanged) {
            // temp disable / wake / sleep
            tempStateChanged = false;
            delay = 500;
        } else if (from == FilterStage.SENSOR_DAY || from == FilterStage.SENSOR_SUNDOWN || from == FilterStage.SENSOR_SLEEP || to == FilterStage.SENSOR_DAY || to == FilterStage.SENSOR_SUNDOWN || to == FilterStage.SENSOR_SLEEP) {
            // sensor activated / deactivated, except within 2 seconds of the screen turning on
            if (SystemClock.elapsedRealtime() - screenOnTime >= 2000) {
                // Within 2 s of screen on, sensor transitions keep delay 0. The negative values
                // are distinct per transition kind (-1 to day, -2 day to sundown or sleep, -3
                // sleep edges, -4 sensor) and are passed unchanged to apply.
                delay = -4;
            }
        } else if ((from == FilterStage.DAY && (to == FilterStage.SUNDOWN || to == FilterStage.SLEEP)) || ((from == FilterStage.SUNDOWN || (from == FilterStage.SLEEP && !alarmFired)) && to == FilterStage.DAY)) {
            // day <-> sundown / sleep
            if (to == FilterStage.DAY) {
                delay = -1;
            } else {
                delay = -2;
            }
        } else if ((from == FilterStage.SLEEP && (to == FilterStage.SUNDOWN || to == FilterStage.DAY)) || ((from == FilterStage.SUNDOWN || from == FilterStage.DAY) && to == FilterStage.SLEEP)) {
            // sundown <-> sleep
            if (from == FilterStage.SLEEP && alarmFired) {
                // SLEEP to DAY after an alarm: the previous branch excludes it because alarmFired
                // is set, so it lands here with 500; without an alarm it took -1 above.
                delay = 500;
            } else {
                delay = -3;
            }
        } else {
            // Covers every change to or from MASTER or NONE, and any other pair not matched above.
            delay = 5000;
        }

        lastDelay = delay;
        return delay;
    }

    /**
     * Core decision step, run posted to the handler thread or inline on a non-main caller. It
     * refreshes location following, expires temporary windows, chooses a stage and filter,
     * schedules the next wakeup, computes the delay, updates sensor and notification, and finally
     * applies the filter.
     */
    private final Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            // with temp level we don't do any checks
            if (settings.tempMode.getValue()) {
                // In temporary mode nothing below runs: no filter is applied, no alarm is
                // scheduled and the notification is not rebuilt.
                return;
            }

            // start (or stop) following current location if necessary
            if (settings.locationFollow.getValue()) {
                locationFollower.startUpdates();
            } else {
                locationFollower.stopUpdates();
            }

            Settings2.FilterState master = settings.filterMode.getValue();
            long now = SystemClock.elapsedRealtime();

            // Zeroing expired deadlines lets the "== 0" and "> 0" tests here and in
            // notificationRunnable treat them as off.
            if (now >= tempDisableUntil) tempDisableUntil = 0;
            if (now >= tempWakeUntil) tempWakeUntil = 0;
            if (now >= tempSleepUntil) tempSleepUntil = 0;

            FilterStage to = filterStage;
            // Temporary disable outranks temporary sleep, which outranks the schedule. The wakeup
            // is set one second after the deadline so the next evaluation sees the window as
            // expired.
            if (now < tempDisableUntil) {
                scheduleMode = ScheduleMode.MASTER;
                filterSettings = new Settings2.FilterState(Settings2.FilterMode.DISABLED);
                to = FilterStage.USER_TEMP_DISABLE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, tempDisableUntil + 1000, alarmIntent);
                } else {
                    // Before Android M an inexact window is used, so the wakeup may arrive up to
                    // three minutes after the requested time.
                    alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, tempDisableUntil + 1000, 3 * 60 * 1000, alarmIntent);
                }
            } else if (now < tempSleepUntil) {
                scheduleMode = ScheduleMode.SLEEP;
                filterSettings = settings.filterSleep.getValue();
                to = FilterStage.USER_TEMP_SLEEP;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, tempSleepUntil + 1000, alarmIntent);
                } else {
                    alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, tempSleepUntil + 1000, 3 * 60 * 1000, alarmIntent);
                }
            } else {
                // A fixed master mode is applied as is and no wakeup is scheduled from this
                // branch.
                if (master.getMode() != Settings2.FilterMode.AUTO) {
                    // main level doesn't use auto
                    scheduleMode = ScheduleMode.MASTER;
                    filterSettings = master;
                    to = FilterStage.MASTER;
                } else {
                    scheduleMode = ScheduleMode.DAY;
                    boolean sensorLevel = false;

                    final float latitude = settings.locationLatitude.getValue();
                    final float longitude = settings.locationLongitude.getValue();
                    final Date date = new Date();
                    // Minutes since local midnight, 0 to 1439; for example 21:30 gives 21*60+30 =
                    // 1290. The sunrise, sunset and sleep times are reduced the same way.
                    final int minutesNow = date.getHours() * 60 + date.getMinutes();

                    // Candidate wakeups: sun change, sleep boundary and the 30-minute fallback,
                    // each an elapsedRealtime timestamp or 0 when unknown.
                    final long next[] = new long[ ] { 0, 0, 0 };
                    boolean sunDown = false;
                    boolean sleepTime = false;

                    // calculate sunrise/sunset and check if it is currently day or sundown
                    // also fill alarm if it is not yet time to switch
                    SunTimes times = new SunTimes(latitude, longitude);
                    // Polar day leaves sunDown false and polar night sets it true; neither case
                    // schedules a sun wakeup, so the 30-minute fallback covers them.
                    if (!times.isPolarDay()) {
                        if (times.isPolarNight()) {
                            sunDown = true;
                        } else {
                            final Date sunrise = times.getSunrise();
                            final Date sunset = times.getSunset();
                            // An unknown sunrise or sunset leaves sunDown false and next[0] at 0.
                            if ((sunrise == null) || (sunset == null)) {
                                // no sunrise or sunset known, treat as day
                            } else {
                                final int minutesSunrise = sunrise.getHours() * 60 + sunrise.getMinutes();
                                final int minutesSunset = sunset.getHours() * 60 + sunset.getMinutes();
                                // Assumes sunrise is before sunset in local minutes. Example:
                                // sunrise 06:30 (390), sunset 20:15 (1215), now 21:00 (1260) is
                                // outside, so sundown, and next[0] is (390-1260)+1440 = 570
                                // minutes ahead.
                                if ((minutesNow >= minutesSunrise) && (minutesNow < minutesSunset)) {
                                    sunDown = false;
                                    next[0] = millisUntil(minutesNow, minutesSunset);
                                } else {
                                    sunDown = true;
                                    next[0] = millisUntil(minutesNow, minutesSunrise);
                                }
                            }
                        }
                    }

                    // check if it is currently within the sleep time, or skip if the alarm fired
                    // check if it is dark and we should use the light sensor for sleep
                    if (tempWakeUntil == 0) {
                        // During a temporary wake this whole block is skipped, leaving sleepTime
                        // and sensorLevel false and next[1] at 0.
                        Settings2.TimePreference sleepStartP = settings.sleepStart;
                        Settings2.TimePreference sleepEndP = settings.sleepEnd;

                        final int minutesSleepStart = sleepStartP.getHour() * 60 + sleepStartP.getMinute();
                        final int minutesSleepEnd = sleepEndP.getHour() * 60 + sleepEndP.getMinute();

                        // Equal start and end match neither branch, so there is no sleep time and
                        // no sleep wakeup. Crossing midnight, start 23:00 (1380) and end 07:00
                        // (420) at now 01:00 (60): 60 < 420 so it is sleep time, ending 360
                        // minutes later.
                        if (minutesSleepStart < minutesSleepEnd) {
                            // normal (starts and end on same day)
                            if ((minutesNow >= minutesSleepStart) && (minutesNow < minutesSleepEnd)) {
                                sleepTime = true;
                                next[1] = millisUntil(minutesNow, minutesSleepEnd);
                            } else {
                                sleepTime = false;
                                // Leaving the window clears the alarm latch, so an alarm only
                                // cancels the sleep period it fired in.
                                alarmFired = false;
                                next[1] = millisUntil(minutesNow, minutesSleepStart);
                            }
                        } else if (minutesSleepStart > minutesSleepEnd) {
                            // odd (crosses midnight)
                            if ((minutesNow >= minutesSleepStart) || (minutesNow < minutesSleepEnd)) {
                                sleepTime = true;
                                next[1] = millisUntil(minutesNow, minutesSleepEnd);
                            } else {
                                sleepTime = false;
                                alarmFired = false;
                                next[1] = millisUntil(minutesNow, minutesSleepStart);
                            }
                        }

                        // next[1] still points at the sleep end, so the evaluation at that time
                        // runs outside the window and clears alarmFired.
                        if (alarmFired) {
                            sleepTime = false;
                        }

                        // Dark-sensor sleep needs the sensor listening, a DARK reading and
                        // darkSleep; with darkSleepSundownOnly set it applies only after sundown.
                        if (sensorListening && (ambientLight == AmbientLight.DARK) && settings.darkSleep.getValue() && ((sunDown) || (!sunDown && !settings.darkSleepSundownOnly.getValue()))) {
                            sensorLevel = true;
                        }
                    }

                    // A disabled sleep filter overrides both the sleep window and the dark sensor
                    // and drops the sleep wakeup.
                    if (settings.filterSleep.getValue().getMode() == Settings2.FilterMode.DISABLED) {
                        sleepTime = false;
                        sensorLevel = false;
                        next[1] = 0;
                    }

                    boolean brightLevel = false;
                    // Bright light lifts to the day filter at any hour, ahead of every other
                    // schedule rule.
                    if (sensorListening && (ambientLight == AmbientLight.BRIGHT) && settings.brightDay.getValue()) {
                        brightLevel = true;
                    }

                    boolean nightLevel = false;
                    // Wake light only matters during sleep time; a BRIGHT reading counts here too
                    // when brightDay is off, lifting to sundown or day by the sun state.
                    if (sensorListening && ((ambientLight == AmbientLight.WAKE) || ((ambientLight == AmbientLight.BRIGHT) && !brightLevel)) && settings.wakeSundown.getValue() && sleepTime) {
                        nightLevel = true;
                    }

                    // order of precedence: bright sensor, wake sensor, dark sensor, sleep time, sundown, day
                    if (brightLevel) {
                        scheduleMode = ScheduleMode.DAY;
                        to = FilterStage.SENSOR_DAY;
                    } else if (nightLevel) {
                        // wake sensor
                        if (sunDown) {
                            scheduleMode = ScheduleMode.SUNDOWN;
                            to = FilterStage.SENSOR_SUNDOWN;
                        } else {
                            scheduleMode = ScheduleMode.DAY;
                            to = FilterStage.SENSOR_DAY;
                        }
                    } else if (sensorLevel) {
                        // dark sensor
                        scheduleMode = ScheduleMode.SLEEP;
                        to = FilterStage.SENSOR_SLEEP;
                    } else if (sleepTime) {
                        // sleep
                        scheduleMode = ScheduleMode.SLEEP;
                        to = FilterStage.SLEEP;
                    } else if (sunDown) {
                        // sundown
                        scheduleMode = ScheduleMode.SUNDOWN;
                        to = FilterStage.SUNDOWN;
                    } else {
                        // daytime
                        scheduleMode = ScheduleMode.DAY;
                        to = FilterStage.DAY;
                    }

                    // This branch only assigns DAY, SUNDOWN or SLEEP, so the three cases cover
                    // every outcome.
                    switch (scheduleMode) {
                        case DAY:
                            filterSettings = settings.filterDay.getValue();
                            break;

                        case SUNDOWN:
                            filterSettings = settings.filterSundown.getValue();
                            break;

                        case SLEEP:
                            filterSettings = settings.filterSleep.getValue();
                            break;
                    }

                    // Publishes the automatically chosen filter through settings for other
                    // readers.
                    settings.filterCurrentAuto.setValue(filterSettings);

                    // re-evaluate at least every 30 minutes
                    next[2] = SystemClock.elapsedRealtime() + (30 * 60 * 1000);
                    // Keeps the earliest positive candidate plus two minutes of margin. Example:
                    // sunset 90 minutes ahead, no sleep wakeup, fallback 30 minutes ahead: i=0
                    // gives now+92, i=1 is skipped, i=2 gives now+30 < now+92 so now+32.
                    long nextAlarm = -1;
                    for (int i = 0; i < 3; i++) {
                        if ((next[i] > 0) && ((next[i] < nextAlarm) || (nextAlarm == -1))) {
                            nextAlarm = next[i];
                            if (i <= 2) nextAlarm += 2 * 60 * 1000;
                        }
                    }

                    // next[2] is always positive, so this branch always schedules a wakeup,
                    // replacing any earlier one.
                    if (nextAlarm > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Logger.d("Scheduling eval for %d +- %d minutes", (nextAlarm - SystemClock.elapsedRealtime()) / (60 * 1000), 15);
                            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, nextAlarm, alarmIntent);
                        } else {
                            Logger.d("Scheduling eval for %d +- %d minutes", (nextAlarm - SystemClock.elapsedRealtime()) / (60 * 1000), 3);
                            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, nextAlarm, 3 * 60 * 1000, alarmIntent);
                        }
                    }
                }
            }

            // The delay is computed from the previous stage before filterStage is overwritten.
            int delay = selectFilterDelay(filterStage, to);
            filterStage = to;

            // A pending start reason turns every nonzero delay, negative ones included, into 500
            // ms; a delay of 0 stays 0.
            if ((delay != 0) && reasonPending) {
                delay = 500;
            }

            // On the handler thread these run inline, so the sensor and notification are updated
            // before the filter is applied.
            runOnHandler(sensorRunnable);
            runOnHandler(notificationRunnable);

            controller.apply(filterSettings, false, delay, "evaluateFilter");
        }
    };

    /**
     * Listens to the light sensor only while the screen is on and at least one of darkSleep,
     * wakeSundown or brightDay is enabled. Stopping resets ambientLight to NONE, so sensor-based
     * stages drop out on the next evaluation.
     */
    private final Runnable sensorRunnable = new Runnable() {
        @Override
        public void run() {
            boolean useSensor = screenOn && (settings.darkSleep.getValue() || settings.wakeSundown.getValue() || settings.brightDay.getValue());

            if (!useSensor) {
                if (sensorListening) {
                    sensorManager.unregisterListener(asService());
                }
                sensorListening = false;
                ambientLight = AmbientLight.NONE;
            } else {
                if (!sensorListening) {
                    // Registered with the handler so onSensorChanged arrives on the handler
                    // thread, where onLightLevel then evaluates inline.
                    sensorManager.registerListener(asService(), lightSensor, SensorManager.SENSOR_DELAY_NORMAL, 0, handler);
                }
                sensorListening = true;
            }
        }
    };

    /**
     * Builds the foreground notification from scheduleMode, filterSettings and the temporary
     * deadlines. Locking on the runnable itself serialises builds, since runOnHandler runs it
     * inline on whichever non-main thread calls it.
     */
    private final Runnable notificationRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            synchronized (notificationRunnable) {
                // "always" shows the notification, "demand" only while a filter or temporary
                // disable is active, any other mode hides it; without full access it is always
                // shown.
                boolean visibleNeeded = false;
                boolean fullAccess = settings.isFullAccess();
                boolean full = settings.hasPurchase();

                {
                    final String mode = settings.notificationMode.getValue();
                    if (mode.equals("always")) {
                        visibleNeeded = true;
                    } else if (
                            (mode.equals("demand") && (filterSettings.getMode() != Settings2.FilterMode.DISABLED || tempDisableUntil > 0)) ||
                            (!fullAccess)
                    ) {
                        visibleNeeded = true;
                    }
                }

                boolean iconNeeded = false;
                {
                    final String iconMode = settings.notificationIconMode.getValue();
                    if (iconMode.equals("always")) {
                        iconNeeded = true;
                    } else if (
                            (iconMode.equals("demand") && (filterSettings.getMode() != Settings2.FilterMode.DISABLED || tempDisableUntil > 0)) ||
                            (!fullAccess)
                    ) {
                        iconNeeded = true;
                    }
                }

                String title = null;
                String text = "";
                PendingIntent onClick = null;

                String action1text = null;
                PendingIntent action1onClick = null;

                String action2text = null;
                PendingIntent action2onClick = null;

                String action3text = null;
                PendingIntent action3onClick = null;

                // Mode text for the body; a running temporary disable overrides it just below.
                switch (scheduleMode) {
                    case DAY:
                        text = getString(R.string.notification_day);
                        break;

                    case SUNDOWN:
                        text = getString(R.string.notification_sundown);
                        break;

                    case SLEEP:
                        text = getString(R.string.notification_sleep);
                        break;

                    case MASTER:
                        text = getString(R.string.notification_master);
                        break;
                }

                // Default tap opens MainActivity; with full access it is replaced by whichever
                // toggle lands in the first action slot.
                onClick = PendingIntent.getActivity(asService(), 0, new Intent(asService(), MainActivity.class), 0);

                // Reset so the static flags only reflect what this build offers.
                tempSleepAvailable = false;
                tempSleepActive = false;
                tempWakeActive = false;
                tempWakeAvailable = false;
                tempDisableActive = false;
                tempDisableAvailable = false;
                if (tempDisableUntil > 0) {
                    text = getString(R.string.notification_disabled);
                }

                // The disable/enable toggle is offered while a filter is active or a temporary
                // disable is running; it fills the first slot.
                if ((filterSettings.getMode() != Settings2.FilterMode.DISABLED) || (tempDisableUntil > 0)) {
                    boolean done = tempDisableUntil == 0;

                    if (fullAccess) {
                        title = getString(R.string.notification_drag_options);
                        if (done) {
                            action1text = getString(R.string.notification_button_disable);
                            Intent intent = new Intent(asService(), BackgroundService.class);
                            intent.setAction("eu.chainfire.lumen.EXTRA_TEMP_DISABLE_ON");
                            intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", true);
                            // All service PendingIntents use request code 0 and no flags;
                            // PendingIntent matching ignores extras, so the distinct actions are
                            // what keep the disable, wake and sleep intents from resolving to one
                            // shared PendingIntent.
                            action1onClick = PendingIntent.getService(asService(), 0, intent, 0);
                            onClick = action1onClick;
                        } else {
                            action1text = getString(R.string.notification_button_enable);
                            Intent intent = new Intent(asService(), BackgroundService.class);
                            intent.setAction("eu.chainfire.lumen.EXTRA_TEMP_DISABLE_OFF");
                            intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false);
                            action1onClick = PendingIntent.getService(asService(), 0, intent, 0);
                            onClick = action1onClick;
                        }
                    }

                    if (done) {
                        tempDisableAvailable = true;
                    } else {
                        tempDisableActive = true;
                    }
                }

                // Wake is offered during sleep time or a running temporary wake, outside master
                // mode, with no temporary disable or sleep and a sleep filter that is not
                // disabled.
                if ((scheduleMode.equals(ScheduleMode.SLEEP) || (tempWakeUntil > 0)) && !scheduleMode.equals(ScheduleMode.MASTER) && (tempDisableUntil == 0) && (tempSleepUntil == 0) && (settings.filterSleep.getValue().getMode() != Settings2.FilterMode.DISABLED)) {
                    boolean done = tempWakeUntil == 0;

                    if (fullAccess) {
                        title = getString(R.string.notification_drag_options);
                        String wakeText;
                        Intent intent = new Intent(asService(), BackgroundService.class);
                        if (done) {
                            wakeText = getString(R.string.notification_button_wake);
                            intent.setAction("eu.chainfire.lumen.EXTRA_TEMP_WAKE_ON");
                            intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", true);
                        } else {
                            wakeText = getString(R.string.notification_button_sleep);
                            intent.setAction("eu.chainfire.lumen.EXTRA_TEMP_WAKE_OFF");
                            intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", false);
                        }
                        // the wake/sleep action takes the first slot, the previous first action moves to the second
                        action2text = action1text;
                        action2onClick = action1onClick;
                        action1text = wakeText;
                        action1onClick = PendingIntent.getService(asService(), 0, intent, 0);
                        onClick = action1onClick;
                    }

                    if (done) {
                        tempWakeAvailable = true;
                    } else {
                        tempWakeActive = true;
                    }
                } else if ((!scheduleMode.equals(ScheduleMode.SLEEP) || (tempSleepUntil > 0)) && !scheduleMode.equals(ScheduleMode.MASTER) && (tempDisableUntil == 0) && (settings.filterSleep.getValue().getMode() != Settings2.FilterMode.DISABLED)) {
                    boolean done = tempSleepUntil == 0;

                    if (fullAccess) {
                        title = getString(R.string.notification_drag_options);
                        if (done) {
                            action2text = getString(R.string.notification_button_sleep);
                            Intent intent = new Intent(asService(), BackgroundService.class);
                            intent.setAction("eu.chainfire.lumen.EXTRA_TEMP_SLEEP_ON");
                            intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", true);
                            action2onClick = PendingIntent.getService(asService(), 0, intent, 0);
                        } else {
                            action2text = getString(R.string.notification_button_wake);
                            Intent intent = new Intent(asService(), BackgroundService.class);
                            intent.setAction("eu.chainfire.lumen.EXTRA_TEMP_SLEEP_OFF");
                            intent.putExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", false);
                            action2onClick = PendingIntent.getService(asService(), 0, intent, 0);
                        }
                    }

                    if (done) {
                        tempSleepAvailable = true;
                    } else {
                        tempSleepActive = true;
                    }
                }

                // Full access adds an options action in the third slot; without it the first slot
                // becomes a purchase action and the title a purchase prompt.
                if (fullAccess) {
                    action3text = getString(R.string.notification_button_options);
                    action3onClick = PendingIntent.getActivity(asService(), 0, new Intent(asService(), MainActivity.class), 0);

                    if (!full) {
                        title = getString(R.string.notification_consider_purchase);
                    }
                } else {
                    title = getString(R.string.notification_consider_purchase);
                    action1text = getString(R.string.notification_button_purchase);
                    Intent intent = new Intent(asService(), MainActivity.class);
                    intent.setAction("eu.chainfire.lumen.EXTRA_PURCHASE");
                    intent.putExtra("eu.chainfire.lumen.EXTRA_PURCHASE", true);
                    action1onClick = PendingIntent.getActivity(asService(), 0, intent, 0);
                }

                // When a title was chosen, the mode text moves into the title after the app name
                // and the chosen title becomes the body; for example title "drag options" and text
                // "sleep" become "<app>: sleep" over "drag options".
                if (title == null) {
                    title = getString(R.string.app_name);
                } else {
                    String subtitle = title;
                    title = getString(R.string.app_name) + ": " + text;
                    text = subtitle;
                }

                // The signature captures everything shown; a hidden notification reduces to just
                // "invisible".
                StringBuilder notifyText = new StringBuilder();
                notifyText.append(visibleNeeded ? "visible" : "invisible");
                if (visibleNeeded) {
                    notifyText.append(':').append(iconNeeded ? "visible" : "invisible");
                    notifyText.append(':').append(title);
                    notifyText.append(':').append(text != null ? text : "null");
                    notifyText.append(':').append(action1text != null ? action1text : "null");
                    notifyText.append(':').append(action2text != null ? action2text : "null");
                    notifyText.append(':').append(action3text != null ? action3text : "null");

                }

                if (foregroundStarted) {
                    stopForeground(true);
                }
                // A change of icon visibility removes the foreground notification first, so it is
                // posted again below on the other channel.
                if (visibleNeeded) {
                    // restart foreground when the icon visibility changes
                    if ((lastNotifyVisible == null) || (lastNotifyVisible != iconNeeded)) {
                        Logger.dp("NOTIFICATION", "stopForeground() TEMP");
                        stopForeground(true);
                        lastNotifyVisible = iconNeeded;
                    }

                    Notification.Builder n = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android O the channel sets the importance: "service" is default and
                        // "service_low" is low, both created in onCreate.
                        n = new Notification.Builder(asService(), iconNeeded ? "service" : "service_low");
                    } else {
                        n = new Notification.Builder(asService());
                    }
                    n.setSmallIcon(R.drawable.ic_status);
                    n.setContentTitle(title);
                    n.setContentText(text);
                    n.setShowWhen(false);
                    n.setOngoing(true);
                    n.setAutoCancel(false);
                    n.setPriority(iconNeeded ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN);
                    n.setContentIntent(onClick);
                    if (action1text != null) {
                        n.addAction(R.drawable.invisible, action1text, action1onClick);
                    }
                    if (action2text != null) {
                        n.addAction(R.drawable.invisible, action2text, action2onClick);
                    }
                    if (action3text != null) {
                        n.addAction(R.drawable.invisible, action3text, action3onClick);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        n.setCategory(Notification.CATEGORY_SERVICE);
                        n.setVisibility(Notification.VISIBILITY_PUBLIC);
                        n.setLocalOnly(true);
                    }

                    // Id 2 is shared with the placeholder, so this replaces it; a pending
                    // placeholder forces the call even when the signature is unchanged.
                    if (!notifyText.toString().equals(lastNotificationText) || foregroundStarted) {
                        Logger.dp("NOTIFICATION", "startForeground()");
                        startForeground(2, n.build());
                        foregroundStarted = false;
                    }
                } else {
                    // Hidden mode removes the foreground notification once, when the signature
                    // changes.
                    if (!notifyText.toString().equals(lastNotificationText)) {
                        Logger.dp("NOTIFICATION", "stopForeground()");
                        stopForeground(true);
                    }
                }
                // Recorded in every case so the next build compares against what was just decided.
                lastNotificationText = notifyText.toString();
            }
        }
    };

    /**
     * Registered in onCreate with the handler, so onReceive already runs on the handler thread and
     * the work is queued behind any pending evaluation there.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Logger.dp("RECEIVER", "BackgroundService$screenReceiver");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy clears the receiver while tasks already queued may still run.
                    OverlayReceiver overlayReceiver = BackgroundService.this.overlayReceiver;
                    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        screenOn = true;
                        screenOnTime = SystemClock.elapsedRealtime();

                        runOnHandler(sensorRunnable);

                        // give the light sensor a second before evaluating
                        if (sensorListening) {
                            // Sensor registration already ran inline above; only the evaluation
                            // waits a second so a fresh light reading can arrive first.
                            handler.postDelayed(evaluateRunnable, 1000);
                        } else {
                            runOnHandlerLogged(evaluateRunnable, "evaluateFilter: screenReceiver");
                        }

                        if (overlayReceiver != null) overlayReceiver.onScreenOn();
                    } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        screenOn = false;
                        screenOnTime = 0;

                        runOnHandlerLogged(evaluateRunnable, "evaluateFilter: screenReceiver");
                        if (overlayReceiver != null) overlayReceiver.onScreenOff();
                    }
                }
            });
        }
    };

    /**
     * Registered without a handler, so it runs on the main thread and the evaluation is posted.
     * Only the first alarm broadcast per sleep period counts, and only when sleepWakeAlarm is
     * enabled.
     */
    public final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!alarmFired && settings.sleepWakeAlarm.getValue()) {
                alarmFired = true;
                runOnHandlerLogged(evaluateRunnable, "evaluateFilter: alarmReceiver");
            }
        }
    };

    private static Intent createIntent(Context context) {
        return new Intent(context, BackgroundService.class);
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Reason 0 is accepted by onStartCommand and sets reasonPending.
     */
    public static void start(Context context) {
        startWithReason(context, 0);
    }

    /**
     * On Android O and later startForegroundService requires the service to call startForeground
     * soon, which the placeholder notification in onCreate provides.
     */
    public static void startWithReason(Context context, int reason) {
        Intent i = createIntent(context);
        i.putExtra("eu.chainfire.lumen.EXTRA_REASON", reason);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * On Android O and later this only drops the foreground state and its notification, via the
     * main thread; older versions stop the service itself.
     */
    private void stopSafely() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            });
        } else {
            stopSelf();
        }
    }

    /**
     * Returns an elapsedRealtime timestamp, not a duration. Example: now 22:00 (1320), target
     * 07:00 (420): (420-1320) minutes is -900, plus 24 hours gives 540 minutes, 9 hours ahead. The
     * products stay within int range, at most 86,400,000.
     */
    private long millisUntil(int minuteNow, int minuteAlarm) {
        long now = SystemClock.elapsedRealtime();

        if (minuteAlarm > minuteNow) {
            // normal
            now += (minuteAlarm - minuteNow) * 60 * 1000;
        } else {
            // add 24 hours, remove difference
            now += (minuteAlarm - minuteNow) * 60 * 1000;
            // A target equal to the current minute lands here and resolves to 24 hours ahead.
            now += 24 * 60 * 60 * 1000;
        }

        return now;
    }

    /**
     * Only Android O and later; it satisfies the startForeground requirement of
     * startForegroundService before the real notification is built, on the "service" channel.
     */
    private void showPlaceholderNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(2,
                    new Notification.Builder(asService(), "service")
                    .setSmallIcon(R.drawable.ic_status)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name))
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setLocalOnly(true)
                    .build()
            );
            foregroundStarted = true;
        }
    }

    public static void stop(Context context) {
        context.stopService(createIntent(context));
    }

    private void runOnHandler(Runnable runnable) {
        runOnHandlerLogged(runnable, null);
    }

    /**
     * From the main thread the runnable is posted to the handler thread; from any other thread it
     * runs synchronously on the caller, so callers on the handler thread get immediate effect.
     */
    private void runOnHandlerLogged(Runnable runnable, String logLine) {
        if (logLine != null) {
            Logger.d(logLine);
        }

        // post to the handler thread when called from the main thread, otherwise run directly
        if (isMainThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Maps a reading to a light band; only a change of band triggers evaluation, so small lux
     * changes within a band cost nothing.
     */
    private void onLightLevel(float lux) {
        if (lux < 0) {
            return;
        }

        lightLux = lux;

        // With thresholds 0, 10 and 250: 300 lux is BRIGHT, 40 is WAKE, 5 falls between dark and
        // wake and stays NONE, 0 is DARK.
        AmbientLight state = AmbientLight.NONE;
        if (lux >= brightThreshold) {
            state = AmbientLight.BRIGHT;
        } else if (lux >= wakeThreshold) {
            state = AmbientLight.WAKE;
        } else if (lux <= darkThreshold) {
            state = AmbientLight.DARK;
        }

        if (state != ambientLight) {
            Logger.dp("LIGHT", state.toString());
            ambientLight = state;
            runOnHandlerLogged(evaluateRunnable, "evaluateFilter: updateSensor");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (overlayReceiver != null) {
            overlayReceiver.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Returns the outer service from inside anonymous classes, where "this" is the inner object.
     */
    private BackgroundService asService() {
        return this;
    }

    /**
     * Order matters: the handler thread and settings must exist before receivers, listeners and
     * posted work use them, and the channels before the placeholder notification that needs one.
     */
    @Override
    public void onCreate() {
        Logger.d("Service created");
        super.onCreate();

        handlerThread = new HandlerThread("Demo.lumen BackgroundService Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler();
        controller = LumenController.getInstance(this);
        settings = Settings2.getInstance(this);
        // Preference changes arrive from here on, on the main thread, and are re-posted to the
        // handler thread.
        settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Same target and flags as BackgroundService.start without extras; onStartCommand treats
        // it as a plain re-evaluation.
        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, BackgroundService.class), 0);

        darkThreshold = settings.thresholdDark.getValue();
        wakeThreshold = settings.thresholdWake.getValue();
        brightThreshold = settings.thresholdBright.getValue();

        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Broadcast delivery uses the handler, so screen callbacks run on the handler thread.
            registerReceiver(screenReceiver, intentFilter, null, handler);
            // Initial screen state, since no broadcast arrives until the next change; it also
            // seeds screenOnTime.
            screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
            if (screenOn) {
                screenOnTime = SystemClock.elapsedRealtime();
            }
        }

        {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : alarmActions) {
                intentFilter.addAction(action);
            }
            // Every listed alarm action feeds the same receiver.
            registerReceiver(alarmReceiver, intentFilter);
        }

        // The overlay receiver is told the current screen state once at creation; later changes
        // come from screenReceiver.
        overlayReceiver = new OverlayReceiver(this);
        if (screenOn) {
            overlayReceiver.onScreenOn();
        } else {
            overlayReceiver.onScreenOff();
        }

        locationFollower = new LocationFollower(this);

        // Three channels on Android O and later: "update" for the driver notice, "service" and
        // "service_low" for the two icon states of the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                updateChannel = new NotificationChannel("update", getString(R.string.channel_update), NotificationManager.IMPORTANCE_HIGH);
                updateChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                updateChannel.setBypassDnd(false);
                updateChannel.setSound(null, null);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(updateChannel);

            }
            {
                serviceChannel = new NotificationChannel("service", getString(R.string.channel_service), NotificationManager.IMPORTANCE_DEFAULT);
                serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                serviceChannel.setBypassDnd(true);
                serviceChannel.setSound(null, null);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(serviceChannel);
            }
            {
                serviceLowChannel = new NotificationChannel("service_low", getString(R.string.channel_service_low), NotificationManager.IMPORTANCE_LOW);
                serviceLowChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                serviceLowChannel.setBypassDnd(true);
                serviceLowChannel.setSound(null, null);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(serviceLowChannel);
            }
        }

        // Must follow channel creation, as the placeholder posts to the "service" channel.
        showPlaceholderNotification();

        // The assignment inside the condition records the abort so later start commands do
        // nothing.
        if (aborted = !controller.isEnabled()) {
            stopSafely();
        }

        // check on the handler thread whether a driver update is needed
        runOnHandler(new Runnable() {
            @Override
            @SuppressLint("InlinedApi")
            public void run() {
                // Only the "cflumen" driver is checked; a root shell is opened, and if an update
                // is needed a notification with id 1 is posted and the service aborts.
                if (settings.driver.getValue().equals("cflumen")) {
                    Shell.Builder builder = new Shell.Builder();
                    builder.useSU();
                    builder.setAutoHandler(false);
                    Shell.Interactive shell = builder.open();
                    DriverManager driverManager = DriverManager.getInstance(BackgroundService.this, shell);
                    boolean updateNeeded = (driverManager.isOldDriverInstalled() || driverManager.supportsFeature() || driverManager.isInjectedOutdated());

                    if (updateNeeded) {
                        Notification.Builder n = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            n = new Notification.Builder(asService(), "update");
                        } else {
                            n = new Notification.Builder(asService());
                        }
                        n.setSmallIcon(R.drawable.ic_status);
                        n.setContentTitle(getString(R.string.app_name));
                        n.setTicker(getString(R.string.driver_update_needed));
                        n.setContentText(getString(R.string.driver_update_needed));
                        n.setShowWhen(false);
                        n.setOngoing(false);
                        n.setAutoCancel(false);
                        n.setContentIntent(PendingIntent.getActivity(asService(), 0, new Intent(asService(), MainActivity.class), 0));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            n.setCategory(Notification.CATEGORY_SERVICE);
                            n.setVisibility(Notification.VISIBILITY_SECRET);
                            n.setLocalOnly(true);
                        }
                        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1, n.build());

                        // abort flow in service
                        Logger.d("Aborting: update needed");
                        aborted = true;
                        stopSafely();
                    }
                    // The shell is closed whether or not an update was needed.
                    shell.close();
                }
                // Runs for every driver choice, after the optional check.
                RootDaemon.cleanup(BackgroundService.this);
            }
        });
    }

    /**
     * Unregistering is wrapped because it throws when a receiver is not registered; the exceptions
     * are swallowed so teardown continues.
     */
    @Override
    public void onDestroy() {
        try { unregisterReceiver(alarmReceiver); } catch (Exception e) { }
        try { unregisterReceiver(screenReceiver); } catch (Exception e) { }
        // A pending evaluation alarm would start the service again.
        alarmManager.cancel(alarmIntent);

        if (sensorListening) {
            sensorManager.unregisterListener(this);
        }

        settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // quitSafely delivers work already due and drops delayed posts, such as a pending
        // one-second evaluation.
        handlerThread.quitSafely();

        overlayReceiver.destroy();
        // Cleared so a later onConfigurationChanged skips it.
        overlayReceiver = null;

        locationFollower.stopUpdates();

        // Removes the foreground notification along with the foreground state.
        stopForeground(true);

        Logger.d("Service destroyed");
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a light sensor the first value is the ambient level in lux.
        onLightLevel(event.values[0]);
    }

    /**
     * The listener is called on the main thread; the change is re-dispatched to the handler thread
     * with fresh preferences, so everything below, including onLightLevel and the evaluation, runs
     * there inline.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        if (isMainThread()) {
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(settings.getPreferences(), key);
                }
            });
            return;
        }

        if ((key != null) && key.equals(settings.purchased.key)) {
            settings.markPurchased();
        }

        if ((key != null) && key.equals(settings.freeload.key)) {
            settings.setFreeloadOverride(false);
        }

        // A new threshold re-bands the last reading; for example raising the dark threshold from 0
        // to 10 with a last reading of 5 moves NONE to DARK and triggers evaluation.
        if ((key != null) && key.equals(settings.thresholdDark.key)) {
            darkThreshold = settings.thresholdDark.getValue();
            onLightLevel(lightLux);
        }

        if ((key != null) && key.equals(settings.thresholdWake.key)) {
            wakeThreshold = settings.thresholdWake.getValue();
            onLightLevel(lightLux);
        }

        if ((key != null) && key.equals(settings.thresholdBright.key)) {
            brightThreshold = settings.thresholdBright.getValue();
            onLightLevel(lightLux);
        }

        if ((key != null) && (key.equals(settings.fadeSunrise.key) || key.equals(settings.fadeSunset.key) || key.equals(settings.fadeSleep.key) || key.equals(settings.fadeSensor.key))) {
            controller.loadFadeDurations();
        }

        if ((key != null) && key.equals(settings.driver.key)) {
            controller.updateDriver("onSharedPreferencesChanged");
        }

        // A null key also enters this branch, so a change without a key still re-syncs location
        // following.
        if ((key == null) || key.equals(settings.locationHave.key) || key.equals(settings.locationLatitude.key) || key.equals(settings.locationLongitude.key) || key.equals(settings.locationFollow.key)) {
            if (settings.locationFollow.getValue()) {
                locationFollower.startUpdates();
            } else {
                locationFollower.stopUpdates();
            }
        }

        // Every preference change ends either by stopping through stopSafely or by a full
        // evaluation.
        if (!controller.isEnabled()) {
            stopSafely();
        } else {
            runOnHandlerLogged(evaluateRunnable, "evaluateFilter: onSharedPreferencesChanged");
        }
    }

    /**
     * Runs on the main thread: extras are applied to the shared fields first, then the evaluation
     * is posted to the handler thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!aborted) {
            Logger.d("onStartCommand");

            if (intent != null) {
                boolean extraStartReason = intent.hasExtra("eu.chainfire.lumen.EXTRA_REASON");
                int startReason = intent.getIntExtra("eu.chainfire.lumen.EXTRA_REASON", 0);
                if (extraStartReason) {
                    // Start reason 1 is accepted only with full access and launchAtBoot enabled;
                    // otherwise the service stops and asks not to be restarted.
                    if ((startReason != 1) || (settings.isFullAccess() && settings.launchAtBoot.getValue())) {
                        reasonPending = true;
                    } else {
                        stopSafely();
                        return START_NOT_STICKY;
                    }
                }
                // True opens a one-hour window from now and shows a toast; false clears it at
                // once. The notification buttons send these extras.
                if (intent.hasExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE")) {
                    if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false)) {
                        tempDisableUntil = SystemClock.elapsedRealtime() + (60 * 60 * 1000);
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_temp_disable), Toast.LENGTH_LONG).show();
                    } else {
                        tempDisableUntil = 0;
                    }
                }
                if (intent.hasExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE")) {
                    if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", false)) {
                        tempWakeUntil = SystemClock.elapsedRealtime() + (60 * 60 * 1000);
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_temp_wake), Toast.LENGTH_LONG).show();
                    } else {
                        tempWakeUntil = 0;
                    }
                    // Only the wake toggle marks the change, so the next stage change uses 500 ms
                    // even when it is not to or from a temporary stage.
                    tempStateChanged = true;
                }
                if (intent.hasExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP")) {
                    if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", false)) {
                        tempSleepUntil = SystemClock.elapsedRealtime() + (60 * 60 * 1000);
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_temp_sleep), Toast.LENGTH_LONG).show();
                    } else {
                        tempSleepUntil = 0;
                    }
                }
            }

            // Posted, because this method runs on the main thread.
            runOnHandlerLogged(evaluateRunnable, "evaluateFilter: onStartCommand");

            // The handler queue is first-in first-out, so this reset runs after the evaluation
            // posted just above, which still sees reasonPending set.
            if (reasonPending) {
                runOnHandler(new Runnable() {
                    @Override
                    public void run() {
                        reasonPending = false;
                    }
                });
            }
        }
        // Sticky in every case except the refused start reason, including when aborted.
        return START_STICKY;
    }
}
