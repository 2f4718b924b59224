/*
 * Stand-in for the root shell library's log switch (outside code that cannot be had here).
 * The Shell stand-in logs a command line or its output only when debugging is on and that log
 * type is enabled.
 */
package eu.chainfire.libsuperuser;

public class Debug {
    public static final int LOG_COMMAND = 0x0001;
    public static final int LOG_OUTPUT = 0x0002;

    private static boolean debug = false;
    private static int logTypes = 0xFFFF;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void setLogTypeEnabled(int type, boolean enable) {
        logTypes = enable ? (logTypes | type) : (logTypes & ~type);
    }

    public static boolean isLogging(int type) {
        return debug && ((logTypes & type) == type);
    }
}
