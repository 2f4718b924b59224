package eu.chainfire.lumen.drivers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import eu.chainfire.libsuperuser.Shell;

/**
 * Loads the cflumen library into the surfaceflinger process with the injector binary, both
 * extracted from assets, through the root shell.
 */
public class CflumenInjector {
    private static CflumenInjector instance = null;

    private final Context context;
    private Shell.Interactive shell;

    private CflumenInjector(Context context, Shell.Interactive shell) {
        this.context = context.getApplicationContext();
        this.shell = shell;
    }

    /**
     * The first call's context is kept. The shell is replaced on every call, so the checks use
     * the caller's open shell.
     */
    public static CflumenInjector getInstance(Context context, Shell.Interactive shell) {
        if (instance == null) {
            instance = new CflumenInjector(context, shell);
        }
        instance.shell = shell;
        return instance;
    }

    private List<String> run(Shell.Interactive shell, String command) {
        final List<String> result = new ArrayList<>();
        shell.addCommand(command, 0, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                if (output != null) result.addAll(output);
            }
        });
        shell.waitForIdle();
        return result;
    }

    // surfaceflinger's memory map lines that name a cflumen library
    private List<String> injectedLibraries() {
        List<String> ret = new ArrayList<>();
        for (String line : run(shell, "cat /proc/$(pidof surfaceflinger)/maps")) {
            if (line.contains("libcflumen.")) ret.add(line.trim());
        }
        return ret;
    }

    public boolean isInjected() {
        String library = RootServerDriver.getLibraryPath(context);
        if (library.isEmpty()) return false;
        for (String line : injectedLibraries()) {
            if (line.endsWith(library)) return true;
        }
        return false;
    }

    /**
     * True when an injected copy is not this app's current one.
     */
    public boolean isOutdated() {
        String library = RootServerDriver.getLibraryPath(context);
        for (String line : injectedLibraries()) {
            if (library.isEmpty() || !line.endsWith(library)) return true;
        }
        return false;
    }

    public boolean inject(Shell.Interactive shell) {
        String library = RootServerDriver.getLibraryPath(context);
        String injector = RootServerDriver.getInjectPath(context);
        if (library.isEmpty() || injector.isEmpty()) return false;
        run(shell, "chmod 0755 " + injector + " && " + injector + " $(pidof surfaceflinger) " + library);
        return isInjected();
    }
}
