/*
 * Applies screen filter modes through the selected driver one round at a time, and fades in steps
 * when asked. apply records a request, sets the fade timing and brightness endpoints, and queues
 * the mode as pendingMode. applyPending then works out the fade progress under lock, asks the
 * driver for full or transition commands, and sends them to a root shell.
 * PendingFade.onFadeComplete clears applying, stores the finished mode and queues the next step
 * while the fade is still the newest by sequence. updateDriver switches drivers on its own thread,
 * first sending the old driver's disabled state.
 */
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

public class LumenController {
    /**
     * Created lazily by getInstance without synchronization, so the first caller's context is the
     * one kept.
     */
    private static LumenController instance = null;
    /**
     * Runs on handlerThread; shell results and delayed fade steps are delivered here, not on the
     * caller's thread.
     */
    private final Handler handler;
    private final HandlerThread handlerThread;
    private Shell.Interactive shell;
    private String driverName;
    private final Context context;
    private int fadeSunriseMs;
    private int fadeSunsetMs;
    private int fadeSleepMs;
    private int fadeSensorMs;
    /**
     * Guards pendingMode, applying, the fade fields and driver switching; it is a different
     * monitor from the one taken by the synchronized methods.
     */
    private final Object lock;
    /**
     * While set, non-temporary apply requests neither become currentMode nor get queued.
     */
    private boolean tempMode;
    /**
     * Last permanent mode; restore and a driver switch apply it again.
     */
    private volatile Settings2.FilterState currentMode;
    /**
     * Next mode to apply, or null when nothing is queued; applyPending takes it and clears it.
     */
    private volatile Settings2.FilterState pendingMode;
    /**
     * True from the moment commands are sent until onFadeComplete, so a second applyPending round
     * can't start in between.
     */
    private volatile boolean applying;
    /**
     * 0 means no fade is running; otherwise the elapsedRealtime at which the fade began.
     */
    private volatile long fadeStartMs;
    private volatile long fadeLengthMs;
    /**
     * -3 leaves brightness alone and -1 targets automatic brightness; any other value is a level
     * fade endpoint.
     */
    private volatile int fadeFromBrightness;
    private volatile int fadeToBrightness;
    /**
     * Raised by every accepted apply; a PendingFade whose captured value differs belongs to a
     * superseded fade.
     */
    private volatile long sequence;
    private volatile String lastApplied;
    /**
     * Commands joined with ';' as last sent; null makes the next set count as changed.
     */
    private volatile String lastSettingsKey;
    private volatile Settings2 settings;

    private LumenController(Context context) {
        this.driverName = null;
        this.fadeSunriseMs = 0;
        this.fadeSunsetMs = 0;
        this.fadeSleepMs = 0;
        this.fadeSensorMs = 0;
        this.lock = new Object();
        this.shell = null;
        this.tempMode = false;
        this.currentMode = new Settings2.FilterState();
        this.pendingMode = null;
        this.applying = false;
        this.fadeStartMs = 0L;
        this.fadeLengthMs = 0L;
        this.fadeFromBrightness = -3;
        this.fadeToBrightness = -3;
        this.sequence = 0L;
        this.lastApplied = null;
        this.lastSettingsKey = null;
        this.settings = Settings2.getInstance(context);
        // The thread must be started before its looper can back the handler.
        this.handlerThread = new HandlerThread("Acme.lumen Control Handler Thread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.context = context.getApplicationContext();
        this.loadFadeDurations();
        // Runs last, once settings and handler exist; since driverName is null it always starts
        // the driver thread, which applies currentMode, a default FilterState at this point.
        this.updateDriver("new Controller()");
    }

    // returns true if the settings differ from the ones sent last
    private boolean updateIfChanged(String[] commands) {
        if (commands == null) {
            this.lastSettingsKey = null;
            return false;
        }
        // Example: {"a","b"} gives key "a;b;", so the same commands in the same order compare
        // equal.
        final StringBuilder builder = new StringBuilder();
        final int length = commands.length;
        int i = 0;
        while (i < length) {
            builder.append(commands[i]);
            builder.append(';');
            ++i;
        }
        final String key = builder.toString();
        boolean changed = this.lastSettingsKey == null || !this.lastSettingsKey.equals(key);
        this.lastSettingsKey = key;
        return changed;
    }

    private void ensureDriverConnected() {
        // The rootless driver needs no root shell, so none is opened. Until the driver thread has
        // set driverName, the stored choice tells.
        if ((this.driverName != null ? this.driverName : this.settings.driver.getValue()).equals("rootless")) {
            return;
        }
        // A shell that has stopped is dropped so that a new one is opened below.
        if (this.shell != null && !this.shell.isRunning()) {
            this.shell = null;
        }
        if (this.shell == null) {
            final Shell.Builder shellBuilder = new Shell.Builder();
            shellBuilder.useSU();
            shellBuilder.setAutoHandler(false);
            // Results then arrive on the controller's handler thread, as the auto handler is off.
            shellBuilder.setHandler(this.handler);
            this.shell = shellBuilder.open();
        }
    }

    public static LumenController getInstance(Context context) {
        if (LumenController.instance == null) {
            LumenController.instance = new LumenController(context);
        }
        return LumenController.instance;
    }

    private void applyPending() {
        synchronized (this.lock) {
            // pendingMode stays in place here; the running round's onFadeComplete calls
            // applyPending again and picks it up.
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
                int progress = 1000;
                // Example: fadeLengthMs 2000 and 500 ms elapsed give progress 250; once the
                // elapsed time passes the length, the fade ends and progress is 1000.
                if (this.fadeStartMs > 0L) {
                    final long elapsed = elapsedRealtime - this.fadeStartMs;
                    if (elapsed > this.fadeLengthMs) {
                        this.fadeStartMs = 0L;
                        progress = 1000;
                    }
                    else {
                        progress = (int)(1000L * elapsed / this.fadeLengthMs);
                    }
                    if (progress > 1000) {
                        this.fadeStartMs = 0L;
                        progress = 0;
                    }
                }
                boolean fading = this.fadeStartMs > 0L;
                final long sequence = this.sequence;
                final BaseDriver driver = this.settings.currentDriver();
                final BaseDriver.State target = driver.stateFor(pendingMode);
                BaseDriver.State state = driver.getState();
                // If the driver already holds the target and brightness is not moving, the fade is
                // dropped and the full settings are sent at once.
                if (fading && state != null && target.equals(state) && this.fadeFromBrightness == this.fadeToBrightness) {
                    this.fadeStartMs = 0L;
                    Logger.d("next(%s) fade cancelled due to equality", pendingMode);
                    fading = false;
                    progress = 1000;
                }
                Logger.d("next(%s) fading:%d length:%d progress:%d", pendingMode, fading ? 1 : 0, this.fadeLengthMs, progress);
                String[] commands;
                // While fading, the driver's stored state stays the starting state, so every step
                // blends from the same origin; only a non-fading round records the target through
                // setState.
                if (fading) {
                    commands = driver.transitionSettings(state, target, progress);
                }
                else {
                    commands = driver.settingsFor(target);
                    driver.setState(target);
                }
                if (fading) {
                    // Switching to automatic can't be blended, so it happens once at the halfway
                    // point; resetting the target to -3 makes later steps compute -3 + 0, which
                    // setScreenBrightness ignores.
                    if (this.fadeToBrightness == -1 && progress >= 500) {
                        this.setScreenBrightness(-1);
                        this.fadeToBrightness = -3;
                    }
                    else {
                        // Example: from 100 to 200 at progress 250 gives 125. With both endpoints
                        // at -3 the result is -3, and nothing changes.
                        this.setScreenBrightness(this.fadeFromBrightness + (int)((this.fadeToBrightness - this.fadeFromBrightness) * progress / 1000L));
                    }
                }
                else if (pendingMode.getBrightness() != -3 && pendingMode.getBrightness() != -2) {
                    this.setScreenBrightness(pendingMode.getBrightness());
                }
                // Captures the sequence, so a later apply, which bumps it, stops this fade's
                // follow-up steps.
                final PendingFade pendingFade = new PendingFade(sequence, pendingMode);
                // Commands go out only if a shell is running and they differ from the last ones
                // sent. Otherwise, for example with no root shell or with unchanged commands,
                // completion is simulated 4 ms later on the handler, so the fade still advances.
                if (this.shell != null && this.shell.isRunning() && this.updateIfChanged(commands)) {
                    this.shell.addCommand(commands, 0, new Shell.OnCommandResultListener() {
                        @Override
                        public void onCommandResult(final int commandCode, final int exitCode, final List<String> output) {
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
     * Reapplies the last permanent mode. apply ignores it if the same mode, fade and flags were
     * applied last.
     */
    public synchronized void restore(final long fadeMs) {
        this.apply(this.currentMode, false, fadeMs, "restore");
    }

    // -3 and -2 leave the brightness untouched, -1 switches to automatic brightness
    public void setScreenBrightness(final int brightness) {
        if (brightness == -3) {
            return;
        }
        if (brightness == -2) {
            return;
        }
        // Any other value, including an out-of-range one, is written as is after switching to
        // manual mode.
        if (brightness == -1) {
            Settings.System.putInt(this.context.getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
        else {
            Settings.System.putInt(this.context.getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(this.context.getContentResolver(), "screen_brightness", brightness);
        }
    }

    /**
     * Returns false only when the filter is disabled, or set to automatic without a location, temp
     * mode is off, and the last stored state already matches the configured one (or the current
     * automatic one), compared by text. The service therefore keeps running until the off state
     * has actually been applied.
     */
    public boolean isEnabled() {
        boolean abort = false;
        final boolean locationHave = this.settings.locationHave.getValue();
        if (!locationHave && this.settings.filterMode.getValue().getMode() == Settings2.FilterMode.AUTO) {
            Logger.d("Aborting: location not set, but automatic mode is set");
            abort = true;
        }
        if (!abort && this.settings.filterMode.getValue().getMode() == Settings2.FilterMode.DISABLED) {
            Logger.d("Aborting: master mode disabled");
            abort = true;
        }
        if (abort) {
            if (this.settings.tempMode.getValue()) {
                Logger.d("Aborting: cancelling abort, temp mode set");
                abort = false;
            }
            else {
                Settings2.FilterState filterState = this.settings.filterMode.getValue();
                if (filterState.getMode() == Settings2.FilterMode.AUTO) {
                    filterState = this.settings.filterCurrentAuto.getValue();
                }
                if (!this.settings.filterLast.getValue().toString().equals(filterState.toString())) {
                    Logger.d("Aborting: cancelling abort, mode not applied yet");
                    abort = false;
                    Logger.d("[%s] v [%s]", this.settings.filterLast.getValue().toString(), this.settings.filterMode.getValue().toString());
                }
            }
        }
        return !abort;
    }

    /**
     * Acts only when the configured driver differs from the active one or none is active yet. The
     * worker thread does the switch under lock and calls applyPending only after it releases the
     * lock.
     */
    public synchronized void updateDriver(final String reason) {
        Logger.d("updateDriver: %s", reason);
        final String newDriverName = this.settings.driver.getValue();
        if (this.driverName == null || !this.driverName.equals(newDriverName)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (LumenController.this.lock) {
                        // Cleared so that a round still marked as running on the old driver does
                        // not make applyPending return early.
                        LumenController.this.applying = false;
                        final Settings2.FilterState currentMode = LumenController.this.currentMode;
                        if (LumenController.this.driverName != null) {
                            // reset the previous driver to a disabled state
                            final BaseDriver driver = LumenController.this.settings.driverFor(LumenController.this.driverName);
                            final Settings2.FilterState filterState = new Settings2.FilterState(Settings2.FilterMode.DISABLED);
                            filterState.setEnabled(true);
                            final String[] commands = driver.settingsFor(driver.stateFor(filterState));
                            // This also records the disabled commands as the last ones sent, so
                            // the new driver's first commands are compared against them.
                            if (LumenController.this.updateIfChanged(commands)) {
                                LumenController.this.ensureDriverConnected();
                                LumenController.this.shell.addCommand(commands);
                            }
                        }
                        LumenController.this.driverName = newDriverName;
                        // The permanent mode is queued again so that the new driver shows it.
                        LumenController.this.pendingMode = currentMode;
                    }
                    LumenController.this.applyPending();
                }
            }).start();
        }
    }

    public synchronized void loadFadeDurations() {
        synchronized (this.lock) {
            // The settings hold seconds, so 30 becomes 30000 ms; apply uses these cached values,
            // and a changed setting only counts after this runs again.
            this.fadeSunriseMs = this.settings.fadeSunrise.getValue() * 1000;
            this.fadeSunsetMs = this.settings.fadeSunset.getValue() * 1000;
            this.fadeSleepMs = this.settings.fadeSleep.getValue() * 1000;
            this.fadeSensorMs = this.settings.fadeSensor.getValue() * 1000;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // quitSafely lets messages that are already due run, then stops the looper; delayed fade
        // steps are dropped.
        this.handlerThread.quitSafely();
        super.finalize();
    }

    /**
     * fadeMs is the fade length in ms, 0 for instant, or -1 to -4 for a configured duration. reason
     * is only logged. Returns false when the request equals the last one.
     */
    public synchronized boolean apply(final Settings2.FilterState filterState, final boolean temporary, long fadeMs, final String reason) {
        // negative fade lengths select one of the configured durations
        if (fadeMs == -1L) {
            fadeMs = this.fadeSunriseMs;
        }
        else if (fadeMs == -2L) {
            fadeMs = this.fadeSunsetMs;
        }
        else if (fadeMs == -3L) {
            fadeMs = this.fadeSleepMs;
        }
        else if (fadeMs == -4L) {
            fadeMs = this.fadeSensorMs;
        }
        Logger.d("apply(%s) temporary:%d fadeMS:%d reason:[%s]", filterState, temporary ? 1 : 0, fadeMs, reason);
        // The key uses the resolved length, so -1 and an explicit length equal to the sunrise
        // duration give the same key, for example the state's text followed by ":2000:temporary".
        final String key = filterState.toString() + ":" + String.valueOf(fadeMs) + (temporary ? ":temporary" : "") + (this.tempMode ? ":tempMode" : "");
        if (this.lastApplied != null && this.lastApplied.equals(key)) {
            return false;
        }
        this.lastApplied = key;
        // Only permanent requests made outside temp mode become the mode that restore returns to.
        if (!temporary && !this.tempMode) {
            this.currentMode = filterState;
        }
        synchronized (this.lock) {
            if (fadeMs == 0L) {
                this.fadeStartMs = 0L;
                // The brightness endpoints are left as they are, since applyPending reads them
                // only while fading.
                this.fadeLengthMs = 0L;
            }
            else {
                this.fadeStartMs = SystemClock.elapsedRealtime();
                this.fadeLengthMs = fadeMs;
                final boolean autoBrightness = this.isAutoBrightness();
                final int brightness = this.readBrightness();
                this.fadeFromBrightness = -3;
                this.fadeToBrightness = -3;
                // -3 and -2 leave both endpoints at -3. A fixed level fades from the current
                // reading only if it differs. -1 fades to automatic only when automatic is not
                // already on.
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
            // Raised for every accepted request, even one not queued below, so pending steps of
            // the older fade stop.
            ++this.sequence;
            // In temp mode only temporary requests are queued; a permanent one updates only the
            // key, fade timing and sequence.
            if (temporary || !this.tempMode) {
                this.pendingMode = filterState;
                this.applyPending();
            }
        }
        return true;
    }

    public synchronized void enableTempMode() {
        // Both the field and the stored setting are set, and the background service is started so
        // that the temporary mode is kept.
        this.tempMode = true;
        this.settings.tempMode.setValue(true);
        this.startService();
    }

    public synchronized void disableTempMode() {
        // Only clears the flags; nothing is applied again here.
        this.settings.tempMode.setValue(false);
        this.tempMode = false;
    }

    public void startService() {
        BackgroundService.start(this.context);
    }

    public int readBrightness() {
        // In automatic mode the level is read from the backlight sysfs file. A failure or an empty
        // read falls back to the screen_brightness setting, and 127 is used if that is missing.
        if (this.isAutoBrightness()) {
            try {
                final FileInputStream fileInputStream = new FileInputStream("/sys/class/leds/lcd-backlight/brightness");
                try {
                    final byte[] buffer = new byte[4096];
                    final int read = fileInputStream.read(buffer);
                    if (read > 0) {
                        // the last byte read is dropped
                        return Integer.parseInt(new String(buffer, 0, read - 1, "US-ASCII"), 10);
                    }
                }
                finally {
                    fileInputStream.close();
                }
            }
            catch (Exception ex) {}
        }
        int brightness = 127;
        try {
            brightness = Settings.System.getInt(this.context.getContentResolver(), "screen_brightness");
        }
        catch (Settings.SettingNotFoundException ex) {}
        return brightness;
    }

    public boolean isAutoBrightness() {
        try {
            return Settings.System.getInt(this.context.getContentResolver(), "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
        catch (Settings.SettingNotFoundException ex) {
            return false;
        }
    }

    /**
     * Completion handler for one sent round, tied to the sequence value current when it was sent.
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
                // filterLast is stored only after the last step, once no fade is running; an
                // exception from storing it is ignored.
                if (LumenController.this.fadeStartMs == 0L) {
                    try {
                        LumenController.this.settings.filterLast.setValue(this.mode);
                    }
                    catch (Exception ex) {}
                }
                // When isEnabled reports the filter as off, the background service is stopped and
                // no further step is scheduled.
                if (!LumenController.this.isEnabled()) {
                    BackgroundService.stop(LumenController.this.context);
                }
                else {
                    // schedule the next fade step while this fade is still current
                    if (LumenController.this.pendingMode == null && LumenController.this.fadeStartMs > 0L && LumenController.this.sequence == this.sequence) {
                        // About 1000 steps per fade: a 10000 ms fade waits 10 ms between steps,
                        // and fades up to 4999 ms (delay at most 4) queue the next step at once.
                        final long delay = LumenController.this.fadeLengthMs / 1000L;
                        if (delay <= 4L) {
                            LumenController.this.pendingMode = this.mode;
                        }
                        else {
                            LumenController.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked because another apply or step may have run during
                                    // the delay.
                                    if (LumenController.this.pendingMode == null && LumenController.this.fadeStartMs > 0L && LumenController.this.sequence == PendingFade.this.sequence) {
                                        LumenController.this.pendingMode = PendingFade.this.mode;
                                        LumenController.this.applyPending();
                                    }
                                }
                            }, delay);
                        }
                    }
                    // Runs on every enabled path: it picks up a step queued just above, or any
                    // mode that was queued while applying was true, and it does nothing if
                    // pendingMode is null.
                    LumenController.this.applyPending();
                }
            }
        }
    }
}
