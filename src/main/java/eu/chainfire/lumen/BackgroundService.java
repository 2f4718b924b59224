package eu.chainfire.lumen;

import android.app.AlarmManager;
import android.app.Notification;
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

public class BackgroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    public static boolean isStarted = false;
    public static boolean isPaused = false;
    public static boolean isForeground = false;
    public static boolean isBoosted = false;
    public static boolean isLocked = false;
    public static boolean isSuspended = false;

    // alarm actions for AlarmReceiver
    private static final String[] alarmActions = new String[] {
            "com.android.deskclock.ALARM_ALERT",            // AOSP
            "com.android.deskclock.ALARM_SNOOZE",
            "com.android.deskclock.ALARM_DISMISS",
            "com.android.deskclock.ALARM_DONE",
            "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",       // Samsung
            "com.htc.android.worldclock.ALARM_ALERT",       // HTC
            "com.htc.android.ALARM_ALERT",
            "com.sonyericsson.alarm.ALARM_ALERT",           // Sony
            "zte.com.cn.alarmclock.ALARM_ALERT",            // ZTE
            "com.motorola.blur.alarmclock.ALARM_ALERT",     // Motorola
            "com.lge.alarm.alarmclocknew",                  // LGE
            "com.mobitobi.android.gentlealarm.ALARM_INFO",
            "com.urbandroid.sleep.alarmclock.ALARM_ALERT",
            "com.splunchy.android.alarmclock.ALARM_ALERT"
    };

    private final int startFlags = Service.START_STICKY;

    private HandlerThread handlerThread = null;
    Handler handler = null;
    LumenController configManager = null;

    LumenSettings preferenceStore = null;

    Notification notification = null;

    volatile boolean screenOn = true;             // current screen status
    volatile long screenOnTime = 0;               // elapsed time when the screen was last turned on

    volatile boolean sleepAllowed = false;        // sleep mode allowed

    AlarmManager alarmManager = null;
    PendingIntent alarmIntent = null;

    boolean aborted = false;

    SensorManager sensorManager = null;
    Sensor lightSensor = null;
    volatile boolean sensorRegistered = false;

    volatile BrightnessLevel brightnessLevel = BrightnessLevel.NONE;
    private volatile float lastLux = -1f;

    volatile ScreenMode screenMode = ScreenMode.NONE; // currently active screen mode
    private volatile int transitionDelay = 0;

    volatile boolean fromBoot = false;

    volatile MasterMode masterMode = MasterMode.MASTER;  // current master mode
    volatile FilterConfig scheduler = new FilterConfig();

    volatile long tempDisableUntil = 0;
    volatile long tempSleepUntil = 0;
    volatile long tempWakeUntil = 0;
    private volatile boolean tempWakeActive = false;

    private volatile float darkLux = 0f;
    private volatile float wakeLux = 10f;
    private volatile float brightLux = 250f;

    volatile Boolean pendingState = null;

    private volatile OverlayController overlayController = null;

    Runnable brightnessTask = new BrightnessUpdateTask(this);
    Runnable updateTask = new UpdateTask(this);
    Runnable modeTask = new ModeCheckTask(this);
    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
    public BroadcastReceiver alarmReceiver = new AlarmReceiver(this);

    // delay to use when the screen mode changes from previous to next
    private int computeDelay(ScreenMode previous, ScreenMode next) {
        // Same mode keeps the delay stored at the last change; transitionDelay only changes when
        // the mode does.
        int delay = 500;

        if (previous == next) {
            delay = transitionDelay;
        } else {
            // temp modes keep the default delay and clear the temp wake flag
            if ((previous == ScreenMode.USER_TEMP_DISABLE) ||
                (previous == ScreenMode.USER_TEMP_SLEEP) ||
                (next == ScreenMode.USER_TEMP_DISABLE) ||
                (next == ScreenMode.USER_TEMP_SLEEP) ||
                (tempWakeActive)) {
                tempWakeActive = false;
            } else if ((previous == ScreenMode.SENSOR_DAY) ||
                       (previous == ScreenMode.SENSOR_SUNDOWN) ||
                       (previous == ScreenMode.SENSOR_SLEEP) ||
                       (next == ScreenMode.SENSOR_DAY) ||
                       (next == ScreenMode.SENSOR_SUNDOWN) ||
                       (next == ScreenMode.SENSOR_SLEEP)) {
                // Example: SENSOR_DAY to DAY within 2000 ms of the screen turning on gives 0; any
                // later gives -4.
                if (SystemClock.elapsedRealtime() - screenOnTime < 2000) {
                    // screen was turned on only just now
                    delay = 0;
                } else {
                    delay = -4;
                }
            } else if (((previous == ScreenMode.DAY) && ((next == ScreenMode.SUNDOWN) || (next == ScreenMode.SLEEP))) ||
                       (((previous == ScreenMode.SUNDOWN) || ((previous == ScreenMode.SLEEP) && !sleepAllowed)) && (next == ScreenMode.DAY))) {
                if (next == ScreenMode.DAY) {
                    delay = -1;
                } else {
                    delay = -2;
                }

            } else if (((previous == ScreenMode.SLEEP) && ((next == ScreenMode.SUNDOWN) || (next == ScreenMode.DAY))) ||
                       (((previous == ScreenMode.SUNDOWN) || (previous == ScreenMode.DAY)) && (next == ScreenMode.SLEEP))) {
                // Leaving SLEEP while sleepAllowed is true skips this and keeps the default 500.
                if ((previous != ScreenMode.SLEEP) || !sleepAllowed) {
                    delay = -3;
                }
            } else {
                delay = 5000;
            }
            // Every branch stores its result, so a repeat of the same mode returns it.
            transitionDelay = delay;
        }

        return delay;
    }

    /**
     * from and to are minutes of the day. Example: from 1380 (23:00), to 60 (01:00): (60 - 1380) *
     * 60000 = -79,200,000, plus 86,400,000 gives 7,200,000 ms, two hours after now.
     */
    private long computeAlarmTime(int from, int to) {
        long toMS = 0;
        // to == from falls to the next-day branch and gives a full 24 hours, never zero. The int
        // products stay below 86,400,000 for minutes under 1440.
        if (to > from) {
            // same day
            toMS = SystemClock.elapsedRealtime() + (to - from) * 60 * 1000;
        } else {
            // next day
            toMS = SystemClock.elapsedRealtime() + (to - from) * 60 * 1000 + (24 * 60 * 60 * 1000);
        }
        return toMS;
    }

    private void onLuxChanged(float lux) {
        // Negative readings are ignored. lastLux starts at -1, so re-checking after a threshold
        // change does nothing until a real reading arrives.
        if (lux < 0) return;

        lastLux = lux;
            
        // check the new level
        BrightnessLevel newLevel = BrightnessLevel.NONE;
        // Dark is tested first, so it wins if thresholds overlap. With 0/10/250: 0 is DARK, 5 is
        // NONE, 10 is WAKE, 250 is BRIGHT.
        if (lux <= darkLux) newLevel = BrightnessLevel.DARK;
        else if (lux >= brightLux) newLevel = BrightnessLevel.BRIGHT;
        else if (lux >= wakeLux) newLevel = BrightnessLevel.WAKE;

        // run if the level changed
        if (newLevel != brightnessLevel) {
            brightnessLevel = newLevel;
            runOnMainThread(brightnessTask);
        }
    }

    public static void startService(final Context context, boolean fromBoot) {
        Intent serviceIntent = new Intent(context, BackgroundService.class);
        serviceIntent.putExtra("eu.chainfire.lumen.EXTRA_FROM_BOOT", fromBoot);
        context.startService(serviceIntent);
    }

    // from the main thread the runnable is posted to the handler thread, otherwise it runs directly
    private void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            // Off the main thread, for example on the handler thread, the task runs inline before
            // this returns.
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    // logging is disabled
    private void log(String format, Object... args) {
    }

    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    final BackgroundService getService() {
        return this;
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

        if (overlayController != null) overlayController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        log("Service created");
        super.onCreate();

        // Created first: the screen receiver and every posted task run on this thread.
        handlerThread = new HandlerThread("CF.lumen BackgroundService Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        configManager = LumenController.getInstance(this);
        preferenceStore = new LumenSettings(this);
        preferenceStore.getPreferences().registerOnSharedPreferenceChangeListener(this);

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Fires this service with no extras, so onStartCommand only re-runs the brightness task.
        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, BackgroundService.class), 0);

        darkLux = preferenceStore.darkLuxSetting.get();
        wakeLux = preferenceStore.wakeLuxSetting.get();
        brightLux = preferenceStore.brightLuxSetting.get();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter, null, handler);
        // screenOnTime stays 0 if the service starts with the screen off.
        screenOn = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn();
        if (screenOn) {
            screenOnTime = SystemClock.elapsedRealtime();
        }

        IntentFilter alarmFilter = new IntentFilter();
        for (String alarmAction : alarmActions) {
            alarmFilter.addAction(alarmAction);
        }
        registerReceiver(alarmReceiver, alarmFilter);

        overlayController = new OverlayController(this);

        aborted = false;

        // Aborting still registers everything above and still posts StartupTask below. stopSelf
        // does not destroy at once, so onStartCommand checks aborted.
        if (!preferenceStore.locationSetting.get()) {
            log("Aborting: location not set");
            aborted = true;
            stopSelf();
        } else if (preferenceStore.masterSetting.get().getMode() == FilterMode.DISABLED) {
            log("Aborting: master mode disabled");
            aborted = true;
            stopSelf();
        }

        // onCreate is on the main thread, so this is posted to the handler thread.
        runOnMainThread(new StartupTask(this));
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so failures are ignored.
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        // A pending evaluation alarm would start the service again.
        alarmManager.cancel(alarmIntent);

        if (sensorRegistered) {
            sensorManager.unregisterListener(this);
        }

        preferenceStore.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Tasks posted after this point never run.
        handlerThread.quitSafely();

        stopForeground(true);

        overlayController.destroy();
        // Cleared so onConfigurationChanged skips the overlay after destroy.
        overlayController = null;

        log("Service destroyed");
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        onLuxChanged(event.values[0]);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Main-thread callbacks are re-dispatched to the handler thread as a PreferenceChangeTask.
        // Off the main thread the keys are handled here.
        if (!isMainThread()) {
            if ((key != null) && (key.equals(preferenceStore.modeSetting.key))) {
                preferenceStore.reload();
            }
            if ((key != null) && (key.equals(preferenceStore.enabledSetting.key))) {
                preferenceStore.apply(false);
            }
            // A new threshold re-classifies the last reading, so the level can change without a
            // new sensor event.
            if ((key != null) && (key.equals(preferenceStore.darkLuxSetting.key))) {
                darkLux = preferenceStore.darkLuxSetting.get();
                onLuxChanged(lastLux);
            }
            if ((key != null) && (key.equals(preferenceStore.wakeLuxSetting.key))) {
                wakeLux = preferenceStore.wakeLuxSetting.get();
                onLuxChanged(lastLux);
            }
            if ((key != null) && (key.equals(preferenceStore.brightLuxSetting.key))) {
                brightLux = preferenceStore.brightLuxSetting.get();
                onLuxChanged(lastLux);
            }
            if ((key != null) && (key.equals(preferenceStore.sleepSetting.key) ||
                                  key.equals(preferenceStore.sunSetting.key) ||
                                  key.equals(preferenceStore.daySetting.key) ||
                                  key.equals(preferenceStore.nightSetting.key)
                    )) configManager.refresh(getService());
            if ((key != null) && (key.equals(preferenceStore.tempSetting.key))) {
                configManager.refreshMode(getService());
            }
            // Runs for every callback, including a null key.
            runOnMainThread(brightnessTask);
            return;
        }
        runOnMainThread(new PreferenceChangeTask(this, key));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An aborted service ignores all extras.
        if (aborted) return startFlags;
        log("onStartCommand");
        if (intent != null) {
            if (intent.hasExtra("eu.chainfire.lumen.EXTRA_FROM_BOOT")) {
                // Only a boot start can be refused here. The extra's value sets fromBoot.
                if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_FROM_BOOT", false) &&
                    (!preferenceStore.isStartAllowed(getService()) || !preferenceStore.bootSetting.get())) {
                    // abort starting the service, because user preferences do not allow for it
                    stopSelf();
                    return START_NOT_STICKY;
                }
                fromBoot = intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_FROM_BOOT", false);
            }
            if (intent.hasExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE")) {
                if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false)) {
                    // 60 * 60 * 1000 = 3,600,000 ms: one hour from now, measured on the
                    // elapsedRealtime clock.
                    tempDisableUntil = SystemClock.elapsedRealtime() + 60 * 60 * 1000;
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_temp_disable), Toast.LENGTH_LONG).show();
                } else {
                    tempDisableUntil = 0;
                }
            }
            if (intent.hasExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE")) {
                if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_WAKE", false)) {
                    tempWakeUntil = SystemClock.elapsedRealtime() + 60 * 60 * 1000;
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_temp_wake), Toast.LENGTH_LONG).show();
                } else {
                    tempWakeUntil = 0;
                }
                // Set whether the wake was turned on or off, so the next mode change keeps the
                // default delay.
                tempWakeActive = true;
            }
            if (intent.hasExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP")) {
                if (intent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_SLEEP", false)) {
                    tempSleepUntil = SystemClock.elapsedRealtime() + 60 * 60 * 1000;
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_temp_sleep), Toast.LENGTH_LONG).show();
                } else {
                    tempSleepUntil = 0;
                }
            }
        }

        runOnMainThread(brightnessTask);
        if (fromBoot) {
            // Runs on every start command once fromBoot is set, not just the first.
            runOnMainThread(new BootTask(this));
        }
        return startFlags;
    }
}
