package eu.chainfire.lumen.drivers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

import eu.chainfire.libsuperuser.Shell;
import eu.chainfire.lumen.R;

/**
 * The older, system-installed form of the driver, which must go before this version runs. It is
 * removed either from recovery or from the running system, both through the root shell, and the
 * device then reboots.
 */
public class LumenInstaller {
    private static final String[] FILES = new String[] {
            "/system/lib/libcflumen.so",
            "/system/lib64/libcflumen.so"
    };

    private final Context context;

    public LumenInstaller(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isInstalled() {
        List<String> output = Shell.SU.run("ls -1 " + TextUtils.join(" ", FILES));
        if (output != null) {
            for (String line : output) {
                for (String file : FILES) {
                    if (line.trim().equals(file)) return true;
                }
            }
        }
        return false;
    }

    public void runUninstallTask(final Context context, final boolean recovery) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progress = null;

            @Override
            protected void onPreExecute() {
                progress = new ProgressDialog(context);
                progress.setMessage(context.getString(R.string.uninstalling));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                uninstall(recovery);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progress.dismiss();
            }
        }.execute();
    }

    /**
     * With recovery, a recovery script removes the files at the next boot into recovery.
     * Otherwise /system is remounted writable and the files are removed now.
     */
    public void uninstall(boolean recovery) {
        String files = TextUtils.join(" ", FILES);
        if (recovery) {
            Shell.SU.run("[ -d /system/lib ] && mkdir -p /cache/recovery && echo \"mount /system\ncmd rm -f " + files + "\" > /cache/recovery/openrecoveryscript && reboot recovery");
        } else {
            Shell.SU.run("mount -o remount,rw /system && rm -f " + files + " && mount -o remount,ro /system && reboot");
        }
    }
}
