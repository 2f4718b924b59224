package eu.chainfire.lumen.drivers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.services.BackgroundService;
import eu.chainfire.libsuperuser.Shell;

import java.io.FileInputStream;
import java.util.List;

/**
 * Singleton that sends filter states to the selected driver and steps fades on its own handler
 * thread.
 */
public class LumenController {
    private static LumenController instance = null;
    private final Handler handler;
    private final HandlerThread handlerThread;
    private Shell.Interactive driver;
    private String driverName;
    private final Context context;
    private int fadeFastMs;
    private int fadeNormalMs;
    private int fadeSlowMs;
    private int fadeSlowestMs;
    private final Object lock;
    private boolean tempMode;
    private volatile Settings2.FilterState currentMode;
    private volatile Settings2.FilterState pendingMode;
    private volatile boolean applying;
    private volatile long fadeStartMs;
    private volatile long fadeLengthMs;
    private volatile int fadeFromBrightness;
    private volatile int fadeToBrightness;
    private volatile long sequence;
    private volatile String lastApplied;
    private volatile String lastSettingsKey;
    private volatile Settings2 settings;

    private LumenController(Context context) {
        this.driverName = null;
        this.fadeFastMs = 0;
        this.fadeNormalMs = 0;
        this.fadeSlowMs = 0;
        this.fadeSlowestMs = 0;
        this.lock = new Object();
        this.driver = null;
        this.tempMode = false;
        this.currentMode = new Settings2.FilterState();
        this.pendingMode = null;
        this.applying = false;
        this.fadeStartMs = 0L;
        this.fadeLengthMs = 0L;
        // -3 means brightness is left untouched, as setScreenBrightness treats it.
        this.fadeFromBrightness = -3;
        this.fadeToBrightness = -3;
        this.sequence = 0L;
        this.lastApplied = null;
        this.lastSettingsKey = null;
        this.settings = null;
        this.settings = Settings2.getInstance(context);
        this.handlerThread = new HandlerThread("Acme.lumen Control Handler Thread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        // Keeps the application context, so the long-lived singleton does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        this.loadFadeDurations();
        // Must run last, because updateDriver starts a thread that uses lock, settings and
        // handler.
        this.updateDriver("new Controller()");
    }

    // returns true if the settings differ from the ones sent last
    private boolean updateIfChanged(String[] settingsFor) {
        // Clearing the key makes the next non-null list count as changed.
        if (settingsFor == null) {
            this.lastSettingsKey = null;
            return false;
        }
        // Joins entries with ';', so {"a", "b"} gives the key "a;b;".
        final StringBuilder builder = new StringBuilder();
        final String[] array;
        final int length = (array = settingsFor).length;
        int i = 0;
        while (i < length) {
            builder.append(array[i]);
            builder.append(';');
            ++i;
        }
        final String s = builder.toString();
        // Sending the same list twice in a row returns true, then false.
        boolean b = this.lastSettingsKey == null || !this.lastSettingsKey.equals(s);
        this.lastSettingsKey = s;
        return b;
    }

    private void ensureDriverConnected() {
        // The rootless driver needs no root shell, so none is opened. Until the driver thread has
        // set driverName, the stored choice tells.
        if ((this.driverName != null ? this.driverName : this.settings.driver.getValue()).equals("rootless")) {
            return;
        }
        // A shell that has stopped is dropped, and a new root shell is opened below.
        if (this.driver != null && !this.driver.isRunning()) {
            this.driver = null;
        }
        if (this.driver == null) {
            final Shell.Builder shellBuilder = new Shell.Builder();
            shellBuilder.useSU();
            shellBuilder.setAutoHandler(false);
            shellBuilder.setHandler(this.handler);
            this.driver = shellBuilder.open();
        }
    }

    public static LumenController getInstance(Context context) {
        // This is not synchronized. The first caller's context is kept and later contexts are
        // ignored.
        if (LumenController.instance == null) {
            LumenController.instance = new LumenController(context);
        }
        return LumenController.instance;
    }

    /**
     * Sends one step for pendingMode. Only one step is in flight, because applying stays true
     * until PendingFade.onFadeComplete clears it.
     */
    private void applyPending() {
        synchronized (this.lock) {
            // pendingMode stays set and is picked up when onFadeComplete calls applyPending again.
            if (this.applying) {
                return;
            }
            final Settings2.FilterState pendingMode = this.pendingMode;
            this.pendingMode = null;
            if (pendingMode != null) {
                this.ensureDriverConnected();
                this.applying = true;
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                // fade progress, 0 to 1000
                int calculated = 1000;
                // Progress is 1000 * elapsed / length, so 2500 ms into a 10000 ms fade gives 250.
                // Past the length, the fade ends at 1000.
                if (this.fadeStartMs > 0L) {
                    final long n = elapsedRealtime - this.fadeStartMs;
                    if (n > this.fadeLengthMs) {
                        this.fadeStartMs = 0L;
                        calculated = 1000;
                    }
                    else {
                        calculated = (int)(1000L * n / this.fadeLengthMs);
                    }
                    if (calculated > 1000) {
                        this.fadeStartMs = 0L;
                        calculated = 0;
                    }
                }
                boolean b = this.fadeStartMs > 0L;
                final long sequence = this.sequence;
                final BaseDriver driverFor = this.settings.currentDriver();
                final BaseDriver.State stateFor = driverFor.stateFor(pendingMode);
                BaseDriver.State state = driverFor.getState();
                // When the target equals the driver's current state and no brightness change is
                // planned, the fade is skipped and the target is sent at once.
                if (b && state != null && stateFor.equals(state) && this.fadeFromBrightness == this.fadeToBrightness) {
                    this.fadeStartMs = 0L;
                    Logger.d("next(%s) fade cancelled due to equality", pendingMode);
                    b = false;
                    calculated = 1000;
                }
                Logger.d("next(%s) fading:%d length:%d progress:%d", pendingMode, b ? 1 : 0, this.fadeLengthMs, calculated);
                String[] array;
                // While fading, setState is not called, so every step interpolates from the same
                // starting state. Only the final step stores the target.
                if (b) {
                    if (state == null) {
                        state = null;
                    }
                    array = driverFor.transitionSettings(state, stateFor, calculated);
                }
                else {
                    array = driverFor.settingsFor(stateFor);
                    driverFor.setState(stateFor);
                }
                if (b) {
                    // The switch to automatic brightness happens once, at the halfway point. After
                    // it, from and to are both -3, so later steps compute -3 and leave brightness
                    // alone.
                    if (this.fadeToBrightness == -1 && calculated >= 500) {
                        this.setScreenBrightness(-1);
                        this.fadeToBrightness = -3;
                    }
                    else {
                        // For example, from 40 to 200 at progress 250 gives 40 + 160 * 250 / 1000
                        // = 80.
                        this.setScreenBrightness(this.fadeFromBrightness + (int)((this.fadeToBrightness - this.fadeFromBrightness) * calculated / 1000L));
                    }
                }
                else if (pendingMode.getBrightness() != -3 && pendingMode.getBrightness() != -2) {
                    this.setScreenBrightness(pendingMode.getBrightness());
                }
                // Captures the sequence, so a later apply2, which bumps it, stops this fade's
                // follow-up steps.
                final PendingFade pendingFade = new PendingFade(sequence, pendingMode);
                // An unchanged list is not resent. If there is no running shell, completion is
                // simulated after 4 ms, so the step loop still advances.
                if (this.driver != null && this.driver.isRunning() && this.updateIfChanged(array)) {
                    this.driver.addCommand(array, 0, new Shell.OnCommandResultListener() {
                        @Override
                        public void onCommandResult(final int n, final int n2, final List<String> list) {
                            pendingFade.onFadeComplete();
                        }
                    });
                }
                else {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingFade.onFadeComplete();
                        }
                    }, 4L);
                }
            }
        }
    }

    /**
     * Reapplies the last permanent mode. apply2 ignores it if the same mode, fade and flags were
     * applied last.
     */
    public synchronized void restore(final long n) {
        this.apply2(this.currentMode, false, n, "restore");
    }

    // -3 and -2 leave the brightness untouched, -1 switches to automatic brightness
    public void setScreenBrightness(final int brightness) {
        if (brightness == -3) {
            return;
        }
        if (brightness == -2) {
            return;
        }
        if (brightness == -1) {
            Settings.System.putInt(this.context.getContentResolver(), "screen_brightness_mode", 1);
        }
        else {
            Settings.System.putInt(this.context.getContentResolver(), "screen_brightness_mode", 0);
            Settings.System.putInt(this.context.getContentResolver(), "screen_brightness", brightness);
        }
    }

    /**
     * Returns false for automatic mode without a location, or for disabled mode. It still returns
     * true in temp mode, or while the effective mode differs from filterLast, so the disabling
     * state can still be applied.
     */
    public boolean isEnabled() {
        boolean b = false;
        final boolean c = this.settings.locationHave.getValue();
        if (!c && this.settings.filterMode.getValue().getMode() == Settings2.FilterMode.AUTO) {
            Logger.d("Aborting: location not set, but automatic mode is set");
            b = true;
        }
        if (!b && this.settings.filterMode.getValue().getMode() == Settings2.FilterMode.DISABLED) {
            Logger.d("Aborting: master mode disabled");
            b = true;
        }
        if (b) {
            if (this.settings.tempMode.getValue()) {
                Logger.d("Aborting: cancelling abort, temp mode set");
                b = false;
            }
            else {
                Settings2.FilterState filterState = this.settings.filterMode.getValue();
                if (filterState.getMode() == Settings2.FilterMode.AUTO) {
                    filterState = this.settings.filterCurrentAuto.getValue();
                }
                if (!this.settings.filterLast.getValue().toString().equals(filterState.toString())) {
                    Logger.d("Aborting: cancelling abort, mode not applied yet");
                    b = false;
                    Logger.d("[%s] v [%s]", this.settings.filterLast.getValue().toString(), this.settings.filterMode.getValue().toString());
                }
            }
        }
        return !b;
    }

    public synchronized void updateDriver(final String s) {
        Logger.d("updateDriver: %s", s);
        final String c = this.settings.driver.getValue();
        // Only a change of driver name does any work. That work runs on a new thread, off the
        // caller's thread.
        if (this.driverName == null || !this.driverName.equals(c)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (LumenController.this.lock) {
                        // Clears a step left in flight by the old driver, which would otherwise
                        // block applyPending.
                        LumenController.this.applying = false;
                        final Settings2.FilterState currentMode = LumenController.this.currentMode;
                        if (LumenController.this.driverName != null) {
                            // reset the previous driver to a disabled state
                            final BaseDriver driverFor = LumenController.this.settings.driverFor(LumenController.this.driverName);
                            final Settings2.FilterState filterState = new Settings2.FilterState(Settings2.FilterMode.DISABLED);
                            filterState.setEnabled(true);
                            final String[] settingsFor = driverFor.settingsFor(driverFor.stateFor(filterState));
                            // This also stores the old driver's disable list as lastSettingsKey,
                            // so the new driver's first list is compared against it.
                            if (LumenController.this.updateIfChanged(settingsFor)) {
                                LumenController.this.ensureDriverConnected();
                                LumenController.this.driver.addCommand(settingsFor);
                            }
                        }
                        LumenController.this.driverName = c;
                        // Reapplies the current mode through the new driver.
                        LumenController.this.pendingMode = currentMode;
                    }
                    LumenController.this.applyPending();
                }
            }).start();
        }
    }

    public synchronized void loadFadeDurations() {
        synchronized (this.lock) {
            // Settings hold seconds. For example, 30 becomes 30000 ms.
            this.fadeFastMs = this.settings.fadeSunrise.getValue() * 1000;
            this.fadeNormalMs = this.settings.fadeSunset.getValue() * 1000;
            this.fadeSlowMs = this.settings.fadeSleep.getValue() * 1000;
            this.fadeSlowestMs = this.settings.fadeSensor.getValue() * 1000;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // quitSafely still runs messages that are already due, and drops delayed ones.
        this.handlerThread.quitSafely();
        super.finalize();
    }

    /**
     * b marks a temporary apply. n is the fade length in ms, 0 for instant, or -1 to -4 for a
     * configured duration. s is only logged. Returns false when the request equals the last one.
     */
    public synchronized boolean apply2(final Settings2.FilterState filterState, final boolean b, long n, final String s) {
        // negative fade lengths select one of the configured durations
        if (n == -1L) {
            n = this.fadeFastMs;
        }
        else if (n == -2L) {
            n = this.fadeNormalMs;
        }
        else if (n == -3L) {
            n = this.fadeSlowMs;
        }
        else if (n == -4L) {
            n = this.fadeSlowestMs;
        }
        Logger.d("apply(%s) temporary:%d fadeMS:%d reason:[%s]", filterState, b ? 1 : 0, n, s);
        // Builds a key such as "<state>:2000:temporary", used to drop repeated requests.
        final String string = filterState.toString() + ":" + String.valueOf(n) + (b ? ":temporary" : "") + (this.tempMode ? ":tempMode" : "");
        if (this.lastApplied != null && this.lastApplied.equals(string)) {
            return false;
        }
        this.lastApplied = string;
        // Temporary applies, and anything sent during temp mode, leave currentMode alone, so
        // restore returns to the last permanent mode.
        if (!b && !this.tempMode) {
            this.currentMode = filterState;
        }
        synchronized (this.lock) {
            if (n == 0L) {
                this.fadeStartMs = 0L;
                this.fadeLengthMs = 0L;
            }
            else {
                this.fadeStartMs = SystemClock.elapsedRealtime();
                this.fadeLengthMs = n;
                // The brightness plan has three cases. A concrete target that differs from the
                // current level fades linearly. -1 with manual brightness switches to automatic at
                // the halfway point. Otherwise brightness is not touched.
                final boolean autoBrightness = this.isAutoBrightness();
                final int brightness = this.readBrightness();
                this.fadeFromBrightness = -3;
                this.fadeToBrightness = -3;
                if (filterState.getBrightness() != -3 && filterState.getBrightness() != -2) {
                    if (filterState.getBrightness() != -1) {
                        if (filterState.getBrightness() != brightness) {
                            this.fadeFromBrightness = brightness;
                            this.fadeToBrightness = filterState.getBrightness();
                        }
                    }
                    else if (!autoBrightness) {
                        this.fadeFromBrightness = -3;
                        this.fadeToBrightness = -1;
                    }
                }
            }
            // Bumping the sequence invalidates follow-up steps scheduled by earlier fades.
            ++this.sequence;
            // In temp mode, only temporary requests reach the driver.
            if (b || !this.tempMode) {
                this.pendingMode = filterState;
                this.applyPending();
            }
        }
        return true;
    }

    public synchronized void enableTempMode() {
        this.tempMode = true;
        this.settings.tempMode.setValue(true);
        this.startService();
    }

    public synchronized void disableTempMode() {
        this.settings.tempMode.setValue(false);
        this.tempMode = false;
    }

    public void startService() {
        BackgroundService.start2(this.context);
    }

    /**
     * With automatic brightness, the backlight sysfs value is read. Otherwise, or on any failure,
     * the system setting is used, and 127 if that is missing.
     */
    public int readBrightness() {
        if (this.isAutoBrightness()) {
            try {
                final FileInputStream fileInputStream = new FileInputStream("/sys/class/leds/lcd-backlight/brightness");
                try {
                    final byte[] array = new byte[4096];
                    final int read = fileInputStream.read(array);
                    // Only the first read is parsed. Sysfs values end in a newline, which parseInt
                    // would reject.
                    if (read > 0) {
                        // the last byte read is dropped
                        return Integer.parseInt(new String(array, 0, read - 1, "US-ASCII"), 10);
                    }
                }
                finally {
                    fileInputStream.close();
                }
            }
            catch (Exception ex) {}
        }
        int int1 = 127;
        try {
            int1 = Settings.System.getInt(this.context.getContentResolver(), "screen_brightness");
        }
        catch (Settings.SettingNotFoundException ex2) {}
        return int1;
    }

    public boolean isAutoBrightness() {
        try {
            return Settings.System.getInt(this.context.getContentResolver(), "screen_brightness_mode") == 1;
        }
        catch (Settings.SettingNotFoundException ex) {
            return false;
        }
    }

    /**
     * Completion handler for one sent step. It records the finished mode and schedules the next
     * fade step.
     */
    private class PendingFade
    {
        private final long sequence;
        private final Settings2.FilterState mode;
        
        public PendingFade(final long sequence, final Settings2.FilterState mode) {
            this.sequence = sequence;
            this.mode = mode;
        }
        
        public void onFadeComplete() {
            synchronized (LumenController.this.lock) {
                LumenController.this.applying = false;
                // filterLast is only recorded once no fade is running, so it holds the mode
                // actually reached.
                if (LumenController.this.fadeStartMs == 0L) {
                    try {
                        LumenController.this.settings.filterLast.setValue(this.mode);
                    }
                    catch (Exception ex) {}
                }
                if (!LumenController.this.isEnabled()) {
                    BackgroundService.stop(LumenController.this.context);
                }
                else {
                    // schedule the next fade step while this fade is still current
                    if (LumenController.this.pendingMode == null && LumenController.this.fadeStartMs > 0L && LumenController.this.sequence == this.sequence) {
                        // Used as a delay in ms. A 10000 ms fade waits 10 ms between steps, and
                        // fades of 4999 ms or less queue the next step at once.
                        final long n = LumenController.this.fadeLengthMs / 1000L;
                        if (n <= 4L) {
                            LumenController.this.pendingMode = this.mode;
                        }
                        else {
                            LumenController.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked because another apply2 or step may have run during
                                    // the delay.
                                    if (LumenController.this.pendingMode == null && LumenController.this.fadeStartMs > 0L && LumenController.this.sequence == PendingFade.this.sequence) {
                                        LumenController.this.pendingMode = PendingFade.this.mode;
                                        LumenController.this.applyPending();
                                    }
                                }
                            }, n);
                        }
                    }
                    LumenController.this.applyPending();
                }
            }
        }
    }
}
