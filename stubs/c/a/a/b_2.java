/*
 * Stand-in for the root library's SELinux policy base (outside code that cannot be had here).
 * The rules go through the given shell as one policy-patch command; the patch tool is a phone's,
 * so here the command fails and the shell reports its exit code.
 */
package c.a.a;

import eu.chainfire.libsuperuser.Shell;

public abstract class b_2 {
    protected abstract String[] c();

    public void apply(Shell.Interactive shell, boolean wait) {
        StringBuilder command = new StringBuilder("supolicy --live");
        for (String rule : c()) {
            command.append(" \"").append(rule).append('"');
        }
        shell.addCommand(command.toString());
        if (wait) shell.waitForIdle();
    }
}
