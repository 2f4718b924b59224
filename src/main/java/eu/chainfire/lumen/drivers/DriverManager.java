package eu.chainfire.lumen.drivers;

import android.content.Context;
import eu.chainfire.libsuperuser.Shell;

public class DriverManager {
    private static DriverManager instance = null;

    private final LumenInstaller installer;
    private final CflumenInjector injector;

    private DriverManager(Context context, Shell.Interactive shell) {
        installer = new LumenInstaller(context);
        injector = CflumenInjector.getInstance(context, shell);
    }

    /**
     * This is not synchronized. The first call's context and shell are kept, and later arguments
     * are ignored.
     */
    public static DriverManager getInstance(Context context, Shell.Interactive shell) {
        if (instance == null) {
            instance = new DriverManager(context, shell);
        }
        return instance;
    }

    public boolean isOldDriverInstalled() {
        return installer.isInstalled();
    }

    public boolean supportsFeature() {
        return false;
    }

    public boolean isInjectedOutdated() {
        return injector.isOutdated();
    }
    public void uninstallOldDriver(Context context, boolean recovery) {
        // With a null context, uninstall is called instead, still passing recovery.
        if (context != null) {
            installer.runUninstallTask(context, recovery);
        } else {
            installer.uninstall(recovery);
        }
    }


}
