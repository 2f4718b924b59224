/*
 * Stand-in for the root daemon library (outside code that cannot be had here). A phone's
 * app_process running as root is not here: getLaunchScript starts the given main class in this
 * process on a thread of its own, standing in for that process, and returns the launch lines for
 * the root shell. register hands the daemon's binder to the app's IPC receivers in a broadcast,
 * run serves until exit ends the daemon (only the daemon, not this process).
 */
package eu.chainfire.librootjavadaemon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import eu.chainfire.librootjava.IPCReceiver;

public class RootDaemon {
    private static final Object lock = new Object();
    private static Context appContext = null;
    private static String daemonPackage = null;
    private static boolean serving = false;
    private static int daemonCode = 0;

    /** Launch lines for the root shell; the given main class starts here on its own thread. */
    public static List<String> getLaunchScript(Context context, final Class<?> mainClass, String appPath, String libPath, final String[] params, String niceName) {
        appContext = context.getApplicationContext();
        Thread process = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainClass.getMethod("main", String[].class).invoke(null, (Object)(params == null ? new String[0] : params));
                } catch (Exception e) {
                    eu.chainfire.librootjava.Logger.ex(e);
                }
            }
        }, niceName);
        process.setDaemon(true);
        process.start();
        List<String> lines = new ArrayList<>();
        // The one returned line only echoes, whereas the library's script starts the class under
        // app_process, so running these lines in the root shell starts nothing further.
        lines.add("echo \"" + mainClass.getName() + " started in-process as " + niceName + "\"");
        return lines;
    }

    /** Cleans up what earlier launches left behind; the in-process launch leaves nothing. */
    public static void cleanup(Context context) {
    }

    /** Makes this process the package's daemon, ending one that is already serving. */
    public static void daemonize(String packageName, int code, boolean restartOnUpdate, Object options) {
        exit();
        synchronized (lock) {
            daemonPackage = packageName;
            serving = true;
        }
    }

    public static void register(String packageName, IBinder binder, int code) {
        daemonCode = code;
        broadcast(packageName, binder, code);
    }

    private static void broadcast(String packageName, IBinder binder, int code) {
        Bundle bundle = new Bundle();
        bundle.putBinder(IPCReceiver.EXTRA_BINDER, binder);
        Intent intent = new Intent(IPCReceiver.ACTION);
        intent.setPackage(packageName);
        intent.putExtra(IPCReceiver.EXTRA_CODE, code);
        intent.putExtra(IPCReceiver.EXTRA_BUNDLE, bundle);
        appContext.sendBroadcast(intent);
    }

    public static void run() {
        synchronized (lock) {
            while (serving) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static void exit() {
        String packageName;
        synchronized (lock) {
            if (!serving) return;
            serving = false;
            packageName = daemonPackage;
            lock.notifyAll();
        }
        broadcast(packageName, null, daemonCode);
    }
}
