/*
 * Stand-in for the root shell library's SELinux policy base (outside code that cannot be had here).
 * The rules go through the given shell as one policy-patch command; the patch tool is a phone's,
 * so here the command fails and the shell reports its exit code.
 */
package eu.chainfire.libsuperuser;

public abstract class Policy {
    protected abstract String[] getRules();

    public void apply(Shell.Interactive shell, boolean wait) {
        StringBuilder command = new StringBuilder("supolicy --live");
        for (String rule : getRules()) {
            command.append(" \"").append(rule).append('"');
        }
        shell.addCommand(command.toString());
        if (wait) shell.waitForIdle();
    }
}
