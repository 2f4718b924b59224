/*
 * Stand-in for the root library's logger (outside code that cannot be had here): debug lines,
 * prefixed lines and exceptions go to android.util.Log while debug logging is on.
 */
package eu.chainfire.librootjava;

import android.util.Log;

import java.util.Locale;

public class Logger {
    private static String tag = "librootjava";
    private static boolean enabled = true;

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
    }

    public static void d(String format, Object... args) {
        if (enabled) Log.d(tag, format(format, args));
    }

    public static void dp(String prefix, String format, Object... args) {
        if (enabled) Log.d(tag, "[" + prefix + "] " + format(format, args));
    }

    public static void ex(Throwable t) {
        if (enabled) Log.e(tag, Log.getStackTraceString(t));
    }

    public static void setDebugLogging(boolean enable) {
        enabled = enable;
    }

    public static void setLogTag(String logTag) {
        tag = logTag;
    }
}
