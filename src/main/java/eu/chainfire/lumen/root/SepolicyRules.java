package eu.chainfire.lumen.root;

import c.a.a.b_2;

/** SELinux policy rules needed by the root side */
public class SepolicyRules extends b_2 {
    @Override
    protected String[] c() {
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
