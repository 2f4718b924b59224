/*
 * Runs as a root daemon that applies screen color settings received over IPC. run finds
 * SurfaceFlinger and SystemProperties.set by reflection and registers an IPC.Stub. That stub's
 * update hands the mode and setting to a worker thread through lock-guarded holder arrays, and the
 * worker applies them through the set* methods. Each set* method remembers the last value sent and
 * when it was sent, and skips a repeat only while that record is younger than pollInterval.
 */
package eu.chainfire.lumen.root;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.librootjavadaemon.RootDaemon;
import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.drivers.ControlSetting;
import eu.chainfire.lumen.drivers.RootServerDriver;

import java.lang.reflect.Method;
import java.util.Locale;

/** Root side main class */
public class Runner {
    /**
     * Both fields stay null if their lookup in run fails, and all set* methods and setProp rely on
     * them afterwards.
     */
    private IBinder surfaceFlinger = null;
    private Method setPropMethod = null;

    // values to detect changes
    private Integer daltonizerMode = null;
    /**
     * Each *Time field holds the elapsedRealtime milliseconds of its last send, where 0 means no
     * valid record. The matching value field holds what was sent.
     */
    private long daltonizerTime = 0;
    /**
     * An empty array records that null (no transform) was sent, which is distinct from null
     * meaning nothing has been sent yet; injectMatrix follows the same rule.
     */
    private float[] colorMatrix = null;

    private boolean antiFlicker = false;

    private long colorMatrixTime = 0;
    private Boolean forceGpuCompositing = null;
    private long forceGpuTime = 0;

    private float[] injectMatrix = null;
    private long injectMatrixTime = 0;

    /**
     * Incremented before each anti-flicker send and written modulo 256, so the property value
     * changes on every such call.
     */
    private int antiFlickerCounter = 0;
    /**
     * Sets both the age limit of the change records and the worker's normal wait; the worker sets
     * it on each mode change.
     */
    private int pollInterval = 1000;
    private RootServerDriver.RenderMode driverMode = RootServerDriver.RenderMode.ANDROID;

    /**
     * Returns then while it is at most pollInterval old, and 0 otherwise. For example, with
     * pollInterval 1000, a value sent 400 ms ago keeps its stamp and may be skipped, while one
     * sent 1200 ms ago gets 0 and is sent again.
     */
    private long validTimestamp(long then) {
        if (then == 0) return 0;
        if (SystemClock.elapsedRealtime() - then > pollInterval) {
            return 0;
        } else {
            return then;
        }
    }

    private void resetTimestamps() {
        daltonizerTime = 0;
        colorMatrixTime = 0;
        forceGpuTime = 0;
        injectMatrixTime = 0;
    }

    /**
     * Sends a 4x4 matrix, or null to clear it, as SurfaceFlinger transaction 1015 and records what
     * was sent.
     */
    private void setColorTransform(float[] color, boolean antiFlicker) {
        // check time & value & whether we need to do anything
        colorMatrixTime = validTimestamp(colorMatrixTime);
        // Skips the send only when the record is recent, something was sent, and the anti-flicker
        // flag is unchanged. A change of the flag alone forces a resend.
        if (
            ((colorMatrixTime > 0) &&
             (this.colorMatrix != null) &&
             ((antiFlicker == this.antiFlicker)))
        ) {
            boolean same = true;
            if ((color == null) && (this.colorMatrix.length == 0)) return;
            if (color == null) same = false;
            if ((same) && (color.length != this.colorMatrix.length)) same = false;
            if (same) {
                for(int i = 0; i < color.length; i++) {
                    same &= (color[i] == this.colorMatrix[i]);
                    if (!same) {
                        break;
                    }
                }
                if (same) {
                    return;
                }
            }
        }
        Logger.dp("CLIENT", "--- setColorTransform(%s)", (color == null ? "null" : "matrix"));

        try {
            if (antiFlicker) {
                // Pre-increment makes the first value 1, and counter 256 wraps to 0.
                setProp(String.format(Locale.ENGLISH, "antiflicker:%d", (++antiFlickerCounter % 256)));
            }
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            // A leading 1 means 16 floats follow, so color must hold at least 16 entries; a lone 0
            // clears the transform.
            if (color != null) {
                data.writeInt(1);
                for(int i = 0; i < 16; i++) {
                    data.writeFloat(color[i]);
                }
            } else {
                data.writeInt(0);
            }
            surfaceFlinger.transact(1015, data, null, 0);
            data.recycle();
        } catch (RemoteException e) {
            Logger.ex(e);
        }

        // The caller's array is stored by reference. The record is updated even when transact
        // threw, so a failed send is not retried until the record expires.
        this.colorMatrix = (color == null ? new float[0] : color);
        this.antiFlicker = antiFlicker;
        this.colorMatrixTime = currentTime();
    }

    /** Main entry point */
    public static void main(final String[] args) {
        Application.configure("CF.lumen:Root");

        // The replacement handler logs the exception class name, then passes control to the
        // handler that was installed before, or exits with status 1 if there was none.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @SuppressWarnings("all")
            public void uncaughtException(Thread thread, Throwable e) {
                Logger.dp("EXCEPTION", "%s", e.getClass().getName());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                } else {
                    System.exit(1);
                }
            };
        });

        new Runner().run(args);
    }

    /**
     * Sends the mode as transaction 1014 unless the same mode was sent within pollInterval. The
     * worker only ever passes 0.
     */
    private void setDaltonizerMode(int daltonizerMode) {
        // check time & value & whether we need to do anything
        daltonizerTime = validTimestamp(daltonizerTime);
        if (
            ((daltonizerTime > 0) &&
             (this.daltonizerMode != null) &&
             (this.daltonizerMode == daltonizerMode))
        ) {
            return;
        }
        Logger.dp("CLIENT", "--- setDaltonizerMode(%d)", daltonizerMode);

        try {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(daltonizerMode);
            surfaceFlinger.transact(1014, data, null, 0);
            data.recycle();
        } catch (RemoteException e) {
            Logger.ex(e);
        }

        this.daltonizerMode = daltonizerMode;
        this.daltonizerTime = currentTime();
    }

    /**
     * force bypasses the change check; setInjectMatrix uses it so the compositing flag always
     * tracks the injection state.
     */
    private void setForceGpuCompositing(boolean compositing, boolean force) {
        // check time & value & whether we need to do anything
        if (!force) {
            forceGpuTime = validTimestamp(forceGpuTime);
            if (
                ((forceGpuTime > 0) &&
                 (forceGpuCompositing != null) &&
                 ((forceGpuCompositing.booleanValue() == compositing)))
            ) {
                return;
            }
        }
        Logger.dp("CLIENT", "--- setForceGPUCompositing(%s)", compositing? "true" : "false");

        try {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(compositing ? 1 : 0);
            surfaceFlinger.transact(1008, data, null, 0);
            data.recycle();
        } catch (RemoteException e) {
            Logger.ex(e);
        }

        this.forceGpuCompositing = Boolean.valueOf(compositing);
        this.forceGpuTime = currentTime();
    }

    /**
     * Publishes the matrix through the control property rather than a SurfaceFlinger transaction.
     * It uses the same recent-and-equal skip as setColorTransform, minus the anti-flicker flag.
     */
    private void setInjectMatrix(float[] matrix) {
        // check time & value & whether we need to do anything
        injectMatrixTime = validTimestamp(injectMatrixTime);
        if (
            ((injectMatrixTime > 0) &&
             (this.injectMatrix != null))
        ) {
            boolean same = true;
            if ((matrix == null) && (this.injectMatrix.length == 0)) return;
            if (matrix == null) same = false;
            if ((same) && (matrix.length != this.injectMatrix.length)) same = false;
            if (same) {
                for(int i = 0; i < matrix.length; i++) {
                    same &= (matrix[i] == this.injectMatrix[i]);
                    if (!same) {
                        break;
                    }
                }
                if (same) {
                    return;
                }
            }
        }
        Logger.dp("CLIENT", "--- setInjectMatrix(%s)", (matrix == null ? "null" : "matrix"));

        // Entries 3, 7, 11 and 12 to 15 are rounded to integers, and the rest get five decimals.
        // The identity matrix becomes
        // "1.00000:0.00000:0.00000:0:0.00000:1.00000:0.00000:0:0.00000:0.00000:1.00000:0:0:0:0:1".
        setProp(
                ((matrix == null) ? "disabled" : String.format(Locale.ENGLISH,"%.5f:%.5f:%.5f:%d:%.5f:%.5f:%.5f:%d:%.5f:%.5f:%.5f:%d:%d:%d:%d:%d",
                    matrix[ 0], matrix[ 1], matrix[ 2], Math.round(matrix[ 3]),
                    matrix[ 4], matrix[ 5], matrix[ 6], Math.round(matrix[ 7]),
                    matrix[ 8], matrix[ 9], matrix[10], Math.round(matrix[11]),
                    Math.round(matrix[12]), Math.round(matrix[13]), Math.round(matrix[14]), Math.round(matrix[15])
                ))
        );

        // Turns GPU compositing on while a matrix is injected and off when injection is disabled.
        setForceGpuCompositing(matrix != null, true);

        this.injectMatrix = (matrix == null ? new float[0] : matrix);
        this.injectMatrixTime = currentTime();
    }

    /**
     * Sets property cflumen.control.v4 through the static set method, so the receiver is null. If
     * the lookup failed, setPropMethod is null and the resulting exception is only logged.
     */
    private void setProp(String value) {
        try {
            Logger.d("setProp(%s, %s)", "cflumen.control.v4", value);
            setPropMethod.invoke(null, "cflumen.control.v4", value);
        } catch (Exception e) {
            Logger.ex(e);
        }
    }

    /**
     * elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes cannot disturb the
     * change records.
     */
    private long currentTime() {
        return SystemClock.elapsedRealtime();
    }

    /** Main entry point */
    @SuppressLint("PrivateApi")
    public void run(final String[] args) {
        RootDaemon.daemonize("eu.chainfire.lumen", 0, false, null);

        Class<?> serviceManagerClass = null;
        Method getServiceMethod = null;
        // A null result returns early. An exception, by contrast, is only logged, and run
        // continues with whichever fields were already assigned.
        try {
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            if(serviceManagerClass == null) {
                Logger.d("Could not get ServiceManager class");
                return;
            }
            getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            if(getServiceMethod == null) {
                Logger.d("Could not get getService method");
                return;
            }
            surfaceFlinger = (IBinder) getServiceMethod.invoke(null, "SurfaceFlinger");
            if(surfaceFlinger == null) {
                Logger.d("Could not get SurfaceFlinger interface");
                return;
            }

            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            if(serviceManagerClass == null) {
                Logger.d("Could not get SystemProperties class");
                return;
            }
            setPropMethod = systemPropertiesClass.getMethod("set", new Class<?>[] { String.class, String.class });
            if(setPropMethod == null) {
                Logger.d("Could not get set method");
                return;
            }
        } catch (Exception e) {
            Logger.ex(e);
        }

        // Single-element arrays serve as mutable cells shared by the binder thread and the worker,
        // always accessed under updateWaiter. counterHolder counts updates so the worker can tell
        // a real update from a plain wakeup.
        final RootServerDriver.RenderMode[] modeHolder = new RootServerDriver.RenderMode[] { RootServerDriver.RenderMode.ANDROID };
        final ControlSetting[] settingHolder = new ControlSetting[] { null };
        final long[] counterHolder = new long[] { 0 };
        final Object updateWaiter = new Object();

        RootDaemon.register("eu.chainfire.lumen", new IPC.Stub() {
            @Override
            public void terminate() throws RemoteException {
                RootDaemon.exit();
            }

            @Override
            public void update(byte modeCode, ControlSetting receivedSetting) throws RemoteException {
                synchronized (updateWaiter) {
                    // Only the latest mode and setting are kept. Updates that arrive faster than
                    // the worker consumes them overwrite each other, while the counter keeps
                    // growing.
                    modeHolder[0] = RootServerDriver.modeFromCode(modeCode);
                    settingHolder[0] = receivedSetting;
                    counterHolder[0]++;
                    updateWaiter.notifyAll();
                }
            }
        }, 0);

        // The single worker thread performs every SurfaceFlinger and property change, so the set*
        // state is touched by one thread only.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long counter = 0;
                RootServerDriver.RenderMode mode;
                ControlSetting received;
                ControlSetting setting = null;
                boolean timeout = false;
                boolean first = true;
                int interval = pollInterval;

                while (true) {
                    synchronized (updateWaiter) {
                        // An update that arrived while the worker was busy is taken at once
                        // without waiting.
                        if (counterHolder[0] > counter) {
                            // new stuff already waiting
                            counter = counterHolder[0];
                            timeout = false;
                        } else {
                            try {
                                updateWaiter.wait(interval);
                                // Whether a timeout happened is judged by an unchanged counter, so
                                // a spurious wakeup with no update also counts as a timeout.
                                if (counterHolder[0] == counter) {
                                    Logger.dp("CLIENT", "Timeout");
                                    timeout = true;
                                } else {
                                    Logger.dp("CLIENT", "Receive");
                                    timeout = false;
                                }
                                counter = counterHolder[0];
                            } catch (Exception e) {
                                Logger.ex(e);
                                timeout = false;
                            }
                        }
                        // Both values are read under one lock, so they always come from the same
                        // update.
                        mode = modeHolder[0];
                        received = settingHolder[0];
                    }

                    // On the first pass or a mode change, pollInterval becomes 1000 ms in ANDROID
                    // mode and 300000 ms otherwise, and all outputs are cleared. Timestamps are
                    // reset before the clearing so every clear is sent, and again after it so the
                    // next command is sent even if it equals a cleared value.
                    if ((mode != driverMode) || first) {
                        first = false;
                        // mode change or reset
                        pollInterval = ((mode == RootServerDriver.RenderMode.ANDROID) ? 1000: 300000);
                        interval = pollInterval;
                        resetTimestamps();

                        setProp("disabled");
                        setDaltonizerMode(0);
                        setColorTransform(null, false);
                        setForceGpuCompositing(false, false);
                        resetTimestamps();

                        driverMode = mode;
                    }

                    // After a real update, a default setting stretches the wait to 900000 ms and
                    // any other setting uses pollInterval. After a timeout the interval is left as
                    // it was.
                    if (!timeout && (received != null)) {
                        if (received.isDefault()) {
                            interval = 900000;
                        } else {
                            interval = pollInterval;
                        }
                    }

                    // on timeout without a new command, the last command is kept
                    if (received != null) {
                        // settingHolder is never cleared, so once any update has arrived, received
                        // holds the last setting on every pass, timeouts included.
                        Logger.dp("CLIENT", "Received command [%s]", mode);
                        setting = received;
                    } else if (timeout) {
                        Logger.dp("CLIENT", "Repeating last command [%s]", mode);
                    } else {
                        setting = null;
                    }

                    if (setting != null) {
                        // Forced settings and every timeout clear all records, so each value is
                        // sent again even if it is unchanged.
                        if (setting.isForced() || timeout) resetTimestamps();

                        if (setting.isDefault() && timeout) {
                            continue;
                        }

                        if (mode == RootServerDriver.RenderMode.INJECTED_RENDER) {
                            setInjectMatrix(setting.getAdjustedMatrix(mode));
                        } else {
                            boolean isAntiFlickerMode = (mode == RootServerDriver.RenderMode.ANDROID_AND_INJECTED_ANTI_FLICKER);

                            // Whether getMatrixCopy returns a matrix decides between sending the
                            // mode-adjusted matrix and clearing the transform. The daltonizer is
                            // reset to 0 first in both cases.
                            if (setting.getMatrixCopy() != null) {
                                setDaltonizerMode(0);
                                setColorTransform(setting.getAdjustedMatrix(mode), isAntiFlickerMode);
                            } else {
                                setDaltonizerMode(0);
                                setColorTransform(null, isAntiFlickerMode);
                            }
                            setForceGpuCompositing(false, false);
                        }
                    }
                }
            }
        }).start();

        RootDaemon.run();
    }

}
