package eu.chainfire.lumen.drivers;

import android.content.Context;
import eu.chainfire.libsuperuser.Shell;

public class DriverManager {
    private static DriverManager instance = null;

    private final LumenInstaller overlay;
    private final CflumenInjector colorFilter;

    private DriverManager(Context context, Shell.Interactive driver) {
        overlay = new LumenInstaller(context);
        colorFilter = CflumenInjector.getInstance(context, driver);
    }

    /**
     * This is not synchronized. The first call's context and driver are kept, and later arguments
     * are ignored.
     */
    public static DriverManager getInstance(Context context, Shell.Interactive driver) {
        if (instance == null) {
            instance = new DriverManager(context, driver);
        }
        return instance;
    }

    public boolean isOverlayActive() {
        return overlay.isInstalled();
    }

    public boolean supportsFeature() {
        return false;
    }

    public boolean isFilterActive() {
        return colorFilter.isOutdated();
    }
    public void setEnabled(Context context, boolean enable) {
        // With a null context, uninstall is called instead, still passing enable.
        if (context != null) {
            overlay.runInstallTask(context, enable);
        } else {
            overlay.uninstall(enable);
        }
    }


}
