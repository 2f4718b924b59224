/*
 * Stand-in for the root library's logger (outside code that cannot be had here): debug lines,
 * tagged lines and exceptions go to android.util.Log while logging is on.
 */
package eu.chainfire.librootjava;

import android.util.Log;

import java.util.Locale;

public class d {
    private static String tag = "librootjava";
    private static boolean enabled = true;

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
    }

    public static void a(String format, Object... args) {
        if (enabled) Log.d(tag, format(format, args));
    }

    public static void b(String subTag, String format, Object... args) {
        if (enabled) Log.d(tag, "[" + subTag + "] " + format(format, args));
    }

    public static void c(Throwable t) {
        if (enabled) Log.e(tag, Log.getStackTraceString(t));
    }

    public static void e(boolean enable) {
        enabled = enable;
    }

    public static void f(String logTag) {
        tag = logTag;
    }
}
