/*
 * Supplies SELinux allow rules to libsuperuser's Policy through getRules. They let servicemanager
 * inspect init and init look up the SurfaceFlinger service. surfaceflinger may search, read and
 * execute app data files, read system data symlinks, and send sigchld to the supersu and magisk
 * domains.
 */
package eu.chainfire.lumen.root;

import eu.chainfire.libsuperuser.Policy;

/** SELinux policy rules needed by the root side */
public class SepolicyRules extends Policy {
    @Override
    protected String[] getRules() {
        return new String[] {
            "allow servicemanager init dir search",
            "allow servicemanager init file { read open }",
            "allow servicemanager init process getattr",
            "allow init surfaceflinger_service service_manager find",
            "allow surfaceflinger app_data_file dir { search }",
            "allow surfaceflinger app_data_file file { open read execute getattr }",
            "allow surfaceflinger supersu process sigchld",
            "allow surfaceflinger magisk process sigchld",
            "allow surfaceflinger system_data_file lnk_file read"
        };
    }
}
