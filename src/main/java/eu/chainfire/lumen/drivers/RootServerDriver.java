/*
 * Drives a colour filter through a root-side daemon that it launches and then reaches over IPC,
 * rather than through shell commands. settingsFor stores a ControlSetting in pendingSetting and
 * wakes serverLoop, which waits for an IPC binder and then for pending settings, sends each one
 * with the current render-mode code and keeps it as lastSetting. setupServer lazily builds the
 * handler thread, the broadcast receiver, the server thread and an su shell, and may inject into
 * the render path before queueing the daemon's launch script. refresh and scheduleRefresh re-send
 * lastSetting after screen, package or accessibility events. A bypass setting terminates the
 * daemon and ends the server thread.
 */
package eu.chainfire.lumen.drivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.librootjava.IPCReceiver;
import eu.chainfire.libsuperuser.Shell;
import eu.chainfire.librootjavadaemon.RootDaemon;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.root.IPC;
import eu.chainfire.lumen.root.Runner;
import eu.chainfire.lumen.root.SepolicyRules;

import java.util.Locale;

/**
 * A single instance per process, obtained through getInstance; the constructor is private.
 */
public class RootServerDriver extends BaseDriver {
    /**
     * Each constant maps to a byte code from 1 to 3, which serverLoop sends to the daemon with
     * every setting.
     */
    public enum RenderMode {
        ANDROID,
        ANDROID_AND_INJECTED_ANTI_FLICKER,
        INJECTED_RENDER,
    };

    /**
     * Any unknown code falls back to ANDROID, so both 0 and 7 give ANDROID.
     */
    public static RenderMode modeFromCode(byte code) {
        switch (code) {
            case 1: return RenderMode.ANDROID;
            case 2: return RenderMode.ANDROID_AND_INJECTED_ANTI_FLICKER;
            case 3: return RenderMode.INJECTED_RENDER;
        }

        return RenderMode.ANDROID;
    }

    /**
     * Inverse of modeFromCode for the three constants: ANDROID gives 1, INJECTED_RENDER gives 3.
     */
    public static byte modeToCode(RenderMode mode) {
        switch(mode) {
            case ANDROID: return 1;
            case ANDROID_AND_INJECTED_ANTI_FLICKER: return 2;
            case INJECTED_RENDER: return 3;
        }

        return 0;
    }

    /**
     * These statics are set lazily on first use and kept for the life of the process.
     */
    private static RootServerDriver instance = null;
    private static String libraryPath = null;
    private static String injectPath = null;

    /**
     * Extracts the inject binary named after the lowercased cpuArch() value; a null result is not
     * cached, so the next call tries again.
     */
    public static String getInjectPath(Context context) {
        if (injectPath == null) {
            injectPath = FileExtractor.extractAsset(context, String.format(Locale.ENGLISH, "inject.%s.bin", Settings2.cpuArch().toString().toLowerCase()));
        }
        return injectPath;
    }

    /**
     * The first caller's context creates the instance, and the constructor keeps only its
     * application context.
     */
    public static RootServerDriver getInstance(Context context) {
        if (instance == null) {
            instance = new RootServerDriver(context);
        }
        return instance;
    }

    public static String getLibraryPath(Context context) {
        if (libraryPath == null) {
            libraryPath = FileExtractor.extractAsset(context, String.format(Locale.ENGLISH, "libcflumen.%s.bin", Settings2.cpuArch().toString().toLowerCase()));
        }
        return libraryPath;
    }

    /**
     * True for the five listed architectures only; any other value gives false.
     */
    public static boolean isSupportedArchitecture() {
        Settings2.CpuArch arch = Settings2.cpuArch();
        return (arch == Settings2.CpuArch.ARM) || (arch == Settings2.CpuArch.ARMV7) || (arch == Settings2.CpuArch.ARM64) || (arch == Settings2.CpuArch.X86) || (arch == Settings2.CpuArch.X64);
    }

    /**
     * Guards the handoff of pendingSetting and lastSetting between settingsFor or refresh and
     * serverLoop, which waits on this lock.
     */
    private final Object settingLock = new Object();
    private volatile HandlerThread handlerThread = null;
    private volatile Handler handler = null;
    private volatile BroadcastReceiver screenReceiver = null;
    private volatile IntentFilter screenFilter = null;
    private volatile IntentFilter packageFilter = null;
    /**
     * Null when nothing is waiting to be sent; serverLoop clears it after each send.
     */
    private volatile ControlSetting pendingSetting = null;
    /**
     * The most recently sent setting; refresh re-queues this same object.
     */
    private volatile ControlSetting lastSetting = null;
    private volatile Thread serverThread = null;
    private volatile Shell.Interactive session = null;
    private volatile boolean running = false;
    private volatile IPC ipc = null;
    /**
     * elapsedRealtime of the last daemon launch; it limits launches to one every 10 seconds, and
     * kill resets it to 0 so the next setupServer can launch again.
     */
    private volatile long lastLaunchTime = 0L;
    private final Object ipcLock = new Object();
    /**
     * onConnect publishes the binder under ipcLock and wakes serverLoop, then re-queues
     * lastSetting so the connected side receives the current setting.
     */
    private final IPCReceiver<IPC> ipcConnection = new IPCReceiver<IPC>(null, 0) {
        @Override
        public void onConnect(IPC binder) {
            Logger.dp("IPC", "onConnect");
            synchronized(ipcLock) {
                ipc = binder;
                ipcLock.notifyAll();
            }
            refresh();
        }

        @Override
        public void onDisconnect(IPC binder) {
            Logger.dp("IPC", "onDisconnect");
            synchronized(ipcLock) {
                ipc = null;
                ipcLock.notifyAll();
            }
            if (running) {
                // running is still true only if kill has not been called, so an unexpected
                // disconnect triggers a relaunch, subject to the 10-second throttle.
                setupServer();
            }
        }
    };

    /**
     * Keeps more than one repeating refresh runnable from running at once.
     */
    private volatile boolean refreshing = false;
    /**
     * Only in ANDROID mode, posts a runnable on handler that calls refresh every 16 ms until delay
     * ms have passed or delay/16 runs are done; for example 500 gives at most 31 runs and 2000 at
     * most 125. handler must already exist, which setupServer ensures.
     */
    private void scheduleRefresh(final long delay) {
        synchronized (modeLock) {
            if ((mode != RenderMode.ANDROID) || refreshing) {
                return;
            }
            refreshing = true;
        }

        handler.post(new Runnable() {
            // Captured when the runnable is created, that is when the refresh is scheduled.
            private long startTime = SystemClock.elapsedRealtime();
            private long runCount = 0;

            @Override
            public void run() {
                refresh();

                runCount++;
                // Either bound ends the loop; clearing refreshing under modeLock lets a later
                // event schedule a new burst.
                if (((SystemClock.elapsedRealtime() - startTime) >= delay) || (runCount >= (delay / 16))) {
                    synchronized (modeLock) {
                        refreshing = false;
                    }
                } else {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    private final AccessibilityWatcher accessibilityWatcher;
    private final Object modeLock = new Object();
    private volatile RenderMode mode = RenderMode.ANDROID;
    private final Context appContext;

    private RootServerDriver(Context context) {
        super();

        appContext = context.getApplicationContext();
        // The IPC receiver needs a context before the daemon can connect to it.
        ipcConnection.setContext(appContext);

        accessibilityWatcher = new AccessibilityWatcher(appContext, new AccessibilityWatcher.Callback() {
            @Override
            public void onChanged() {
                scheduleRefresh(500);
            }
        });

        // Any other value, such as "compatibility", keeps the ANDROID default; the local name
        // shadows the field, hence this.mode.
        String mode = Settings2.getInstance(context).driverCflumenMode.getValue();
        if (mode.equals("anti_flicker")) this.mode = RenderMode.ANDROID_AND_INJECTED_ANTI_FLICKER;
        if (mode.equals("performance")) this.mode = RenderMode.INJECTED_RENDER;
    }

    /**
     * The new code reaches the daemon on the next send; refresh re-queues lastSetting so that
     * happens without a new setting.
     */
    public void setMode(RenderMode mode) {
        this.mode = mode;
        refresh();
    }

    @Override
    public boolean isModeSupported(Settings2.FilterMode mode) {
        switch (mode) {
            case KELVIN:
            case RGBA:
            case DISABLED:
            case AUTO:
            case RED:
            case GREEN:
            case BLUE:
            case AMBER:
            case SALMON:
            case GRAY:
            case INVERT:
                return true;
        }

        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        kill();
        ipcConnection.release();
        super.finalize();
    }

    @Override
    public boolean acceptsMode(Settings2.FilterMode mode) {
        switch (mode) {
            case RED:
            case GREEN:
            case BLUE:
            case AMBER:
            case SALMON:
            case GRAY:
            case INVERT:
            case KELVIN:
            case RGBA:
                return true;
        }

        return false;
    }

    @Override
    public State stateFor(Settings2.FilterState filterState) {
        ControlSetting setting;
        switch (filterState.getMode()) {
            case KELVIN: setting = ControlSetting.createFromTemperature(filterState.getKelvin()); break;
            case RGBA: setting = ControlSetting.createRgbMatrix8(filterState.getRed(), filterState.getGreen(), filterState.getBlue(), filterState.getAlpha()); break;
            case RED: setting = ControlSetting.createRgbScale(1.0f, 0.0f, 0.0f); break;
            case GREEN: setting = ControlSetting.createRgbScale(0.0f, 1.0f, 0.0f); break;
            case BLUE: setting = ControlSetting.createRgbScale(0.0f, 0.0f, 1.0f); break;
            case AMBER: setting = ControlSetting.createRgbScale(1.0f, 0.75f, 0.0f); break;
            case SALMON: setting = ControlSetting.createRgbScale(1.0f, 0.5f, 0.5f); break;
            case GRAY: setting = ControlSetting.createBlend(filterState.getGray()); break;
            case INVERT: setting = ControlSetting.createInvert(); break;
            default: return ControlSetting.createBypass(filterState.isEnabled());
        }

        // Ambient runs from 0 to 255 and maps to a darken fraction, so 128 gives about 0.502 and
        // 255 gives 1.0.
        setting.setDarken(((float)filterState.getAmbient()) / 255.0f);
        return setting;
    }

    private void kill() {
        Logger.dp("SERVER", "Kill");

        // running is cleared before terminate so that onDisconnect does not relaunch the daemon.
        running = false;
        lastLaunchTime = 0;

        synchronized(ipcLock) {
            if (ipc != null) {
                try {
                    ipc.terminate();
                } catch(Exception e) {
                    Logger.ex(e);
                }
            }
        }
    }

    /**
     * Acts only when nothing is pending, so a newer setting is never replaced; the reused
     * lastSetting is marked forced before serverLoop is woken.
     */
    private void refresh() {
        Logger.dp("SERVER", "REFRESH");
        synchronized(settingLock) {
            if (pendingSetting == null) {
                pendingSetting = lastSetting;
                if (pendingSetting != null) {
                    pendingSetting.setForced(true);
                    settingLock.notify();
                }
            }
        }
    }

    /**
     * Synchronized and repeatable: each resource is created only if it is still null, so later
     * calls only reapply the rules, retry injection and possibly relaunch the daemon.
     */
    private synchronized void setupServer() {
        Logger.dp("SERVER", "Setup");

        boolean isRooted = false;
        boolean isInjecting = false;

        running = true;

        try {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("CF.lumen Handler Thread");
                handlerThread.start();
            }

            if (handler == null) {
                handler = new Handler(handlerThread.getLooper());
            }

            // Registered once with both filters, and its callbacks run on the handler thread.
            if (screenReceiver == null) {
                screenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        try {
                            Logger.dp("RECEIVER", "Driver$serverReceiver");
                            Logger.dp("SERVER", "Received [%s]", intent.getAction());
                            scheduleRefresh(2000);
                        } catch (Exception e) {
                            Logger.ex(e);
                        }
                    }
                };

                if (screenFilter == null) {
                    screenFilter = new IntentFilter();
                    screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                    screenFilter.addAction(Intent.ACTION_USER_PRESENT);
                    screenFilter.addAction(Intent.ACTION_USER_FOREGROUND);
                    screenFilter.setPriority(999);
                }

                if (packageFilter == null) {
                    packageFilter = new IntentFilter();
                    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    // Package broadcasts carry package: URIs, so this filter matches only with
                    // that data scheme.
                    packageFilter.addDataScheme("package");
                    packageFilter.setPriority(999);
                }

                appContext.registerReceiver(screenReceiver, screenFilter, null, handler);
                appContext.registerReceiver(screenReceiver, packageFilter, null, handler);
            }

            if (serverThread == null) {
                serverThread = new Thread(serverLoop);
                serverThread.start();
            }

            if (session == null) {
                // The shell's callbacks are delivered on the same handler thread.
                Shell.Builder builder = new Shell.Builder();
                builder.useSU();
                builder.setAutoHandler(false);
                builder.setHandler(handler);
                session = builder.open();
                // isRooted is true only in the call that created the session. Later calls
                // depend on session.isRunning() alone.
                isRooted = true;
            }

            if (session.isRunning() || isRooted) {
                // Rules are applied on every call while the shell is alive, not only the first
                // time.
                SepolicyRules rules = new SepolicyRules();
                rules.apply(session, false);

                if (mode != RenderMode.ANDROID) {
                    CflumenInjector injector = CflumenInjector.getInstance(appContext, session);
                    if (!injector.isInjected()) {
                        // an injection attempt is made, whether or not it succeeds
                        isInjecting = true;
                        if (!injector.inject(session)) {
                            // When injection fails, "compatibility" is stored and the mode falls
                            // back to ANDROID; the constructor maps that stored value to ANDROID
                            // on the next start.
                            Settings2.getInstance(appContext).driverCflumenMode.setValue("compatibility");
                            mode = RenderMode.ANDROID;
                        }
                    }
                }
            }

            // Launches only with no binder, a usable shell and more than 10 seconds since the last
            // launch; a disconnect 4 seconds after a launch waits for a later call.
            if ((ipc == null) && (session.isRunning() || isRooted || isInjecting) && ((SystemClock.elapsedRealtime() - lastLaunchTime) > 10000)) {
                Logger.dp("SERVER", "Launching root service");
                lastLaunchTime = SystemClock.elapsedRealtime();
                // The launch script for Runner is queued on the su shell, not run synchronously.
                session.addCommand(RootDaemon.getLaunchScript(appContext, Runner.class, null, null, null, "eu.chainfire.lumen:root"));
            }
        } catch(Exception e) {
            Logger.ex(e);
        }
    }

    /**
     * The outer loop waits in 5-second slices for a binder, then the inner loop waits in 60-second
     * slices for settings and sends each one. A bypass setting breaks both loops after kill.
     * serverThread is cleared at the end so that setupServer can start a new thread.
     */
    private final Runnable serverLoop = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    Logger.dp("SERVER", "IPC-WAIT");
                    while (true) {
                        synchronized(ipcLock) {
                            if (ipc != null) {
                                break;
                            }

                            try {
                                ipcLock.wait(5000);
                            } catch(Exception e) {
                                Logger.ex(e);
                            }
                        }
                    }
                    Logger.dp("SERVER", "/IPC-WAIT");

                    try {
                        while (true) {
                            synchronized (settingLock) {
                                Logger.dp("SERVER", "SETTING-WAIT");
                                while (pendingSetting == null) {
                                    try {
                                        settingLock.wait(60 * 1000);
                                    } catch (InterruptedException ignored) {
                                        break;
                                    }
                                }
                                Logger.dp("SERVER", "/SETTING-WAIT");

                                if (pendingSetting != null) {
                                    Logger.dp("SERVER", "Sending command");
                                    Logger.d(pendingSetting.toString());

                                    try {
                                        // The mode code is read at send time, so a setMode call
                                        // takes effect here.
                                        ipc.update(modeToCode(mode), pendingSetting);
                                    } catch (Exception e) {
                                        Logger.ex(e);
                                    }

                                    // Recorded even if update threw, so refresh can still re-send
                                    // it later.
                                    lastSetting = pendingSetting;
                                    pendingSetting = null;

                                    if ((lastSetting != null) && lastSetting.isBypass()) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        Logger.ex(e);
                    }

                    // Outside the settingLock block, this terminates the daemon and ends the
                    // thread after a bypass setting has been sent.
                    if ((lastSetting != null) && lastSetting.isBypass()) {
                        kill();
                        break;
                    }
                }
            } catch (Exception e) {
                kill();
                Logger.ex(e);
            }
            serverThread = null;
        }
    };

    @Override
    public synchronized String[] settingsFor(State state) {
        Logger.dp("SERVER", "SET-DRIVER");

        ControlSetting setting = (ControlSetting)state;
        if (!setting.isDefault()) {
            setupServer();
            accessibilityWatcher.setEnabledWithHandler(true, handler);
        } else {
            accessibilityWatcher.setEnabled(false);
        }

        synchronized(settingLock) {
            pendingSetting = setting;
            settingLock.notify();
        }

        return null;
    }

    @Override
    public String[] transitionSettings(State of, State to, int step) {
        // Step 1000 or above is treated as the final step and applies the target state as it is.
        if (step >= 1000) return settingsFor(to);

        // A null source counts as the default setting.
        ControlSetting setting = (of == null ? ControlSetting.createDefault() : (ControlSetting)of);
        ControlSetting settingTo = (ControlSetting)to;

        // not actually transitioning, just apply the new state
        if ((setting.matrix == null) && (settingTo.matrix == null)) {
            return settingsFor(to);
        }

        // transition
        ControlSetting result = new ControlSetting();

        // A setting without a matrix uses the default setting's matrix, so the daemon can fade
        // between a filter and no filter.
        if (setting.matrix == null) setting = ControlSetting.createDefault();
        if (settingTo.matrix == null) settingTo  = ControlSetting.createDefault();

        result.matrix = new float[16];
        for (int i = 0; i < 16; i++) {
            // Each of the 16 matrix entries, and darken below, is interpolated separately by step.
            result.matrix[i] = interpolate(setting.matrix[i], settingTo.matrix[i], step);
        }
        result.darken = interpolate(setting.darken, settingTo.darken, step);

        return settingsFor(result);
    }
}
