/*
 * Stand-in for the root shell library (outside code that cannot be had here). A real shell
 * process on this machine stands in for a phone's su: the system property "libsuperuser.su"
 * names the command, "sh" when unset. Commands run in order; each callback gets its code, the
 * exit code and the output lines (standard output only), on the set handler when there is one.
 */
package eu.chainfire.libsuperuser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;


public class Shell {
    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    private static String suCommand() {
        return System.getProperty("libsuperuser.su", "sh");
    }

    private static List<String> toList(Object commands) {
        if (commands instanceof String) return Arrays.asList((String)commands);
        if (commands instanceof String[]) return Arrays.asList((String[])commands);
        List<String> ret = new ArrayList<>();
        for (Object o : (List<?>)commands) ret.add(String.valueOf(o));
        return ret;
    }

    private static class Command {
        final List<String> lines;
        final int code;
        final OnCommandResultListener listener;

        Command(Object commands, int code, OnCommandResultListener listener) {
            this.lines = toList(commands);
            this.code = code;
            this.listener = listener;
        }
    }

    public static class Builder {
        private boolean autoHandler = true;
        private Handler handler = null;
        private final List<Command> commands = new ArrayList<>();

        /**
         * Does not switch the command: the shell is whatever suCommand names, whereas the
         * library's useSU selects su.
         */
        public Builder useSU() {
            return this;
        }

        public Builder setAutoHandler(boolean autoHandler) {
            this.autoHandler = autoHandler;
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder addCommand(Object commands, int code, OnCommandResultListener listener) {
            this.commands.add(new Command(commands, code, listener));
            return this;
        }

        public Interactive open() {
            Handler h = handler;
            if ((h == null) && autoHandler && (Looper.myLooper() != null)) h = new Handler(Looper.myLooper());
            Interactive shell = new Interactive(h);
            for (Command command : commands) shell.add(command);
            return shell;
        }
    }

    public static class Interactive {
        private final Handler handler;
        private final LinkedList<Command> queue = new LinkedList<>();
        private final String marker = UUID.randomUUID().toString();
        private Process process = null;
        private Writer stdin = null;
        private BufferedReader stdout = null;
        private volatile boolean running = false;
        private int busy = 0;

        private Interactive(Handler handler) {
            this.handler = handler;
            try {
                ProcessBuilder builder = new ProcessBuilder(suCommand());
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
                process = builder.start();
                stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                running = true;
                Thread worker = new Thread(this::work, "Shell.Interactive");
                worker.setDaemon(true);
                worker.start();
            } catch (Exception e) {
                running = false;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void addCommand(Object commands) {
            addCommand(commands, 0, null);
        }

        public void addCommand(Object commands, int code, OnCommandResultListener listener) {
            add(new Command(commands, code, listener));
        }

        private synchronized void add(Command command) {
            if (!running) return;
            queue.add(command);
            busy++;
            notifyAll();
        }

        private synchronized void done() {
            busy--;
            notifyAll();
        }

        /**
         * No main-thread check here, whereas the library throws ShellOnMainThreadException from
         * waitForIdle on the main thread when its sanity checks are on.
         */
        public synchronized boolean waitForIdle() {
            while (running && (busy > 0)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return running;
        }

        public void close() {
            waitForIdle();
            synchronized (this) {
                running = false;
                notifyAll();
            }
            if (process != null) process.destroy();
        }

        private void work() {
            while (true) {
                Command command;
                synchronized (this) {
                    while (running && queue.isEmpty()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!running) return;
                    command = queue.removeFirst();
                }
                final List<String> output = new ArrayList<>();
                // This stays -1 when the shell ends or a write fails, whereas the library reports
                // its own negative codes, such as one for a shell that died.
                int exitCode = -1;
                try {
                    for (String line : command.lines) {
                        if (Debug.isLogging(Debug.LOG_COMMAND)) Log.d("libsuperuser", "[SU+] " + line);
                        stdin.write(line + "\n");
                    }
                    stdin.write("echo " + marker + " $?\n");
                    stdin.flush();
                    String line;
                    while ((line = stdout.readLine()) != null) {
                        if (line.startsWith(marker + " ")) {
                            exitCode = Integer.parseInt(line.substring(marker.length() + 1).trim());
                            break;
                        }
                        if (Debug.isLogging(Debug.LOG_OUTPUT)) Log.d("libsuperuser", "[SU-] " + line);
                        output.add(line);
                    }
                    if (line == null) running = false;
                } catch (Exception e) {
                    running = false;
                }
                deliver(command, exitCode, output);
                if (!running) {
                    synchronized (this) {
                        notifyAll();
                    }
                    return;
                }
            }
        }

        private void deliver(final Command command, final int exitCode, final List<String> output) {
            if (command.listener == null) {
                done();
            } else if (handler == null) {
                command.listener.onCommandResult(command.code, exitCode, output);
                done();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        command.listener.onCommandResult(command.code, exitCode, output);
                        done();
                    }
                });
            }
        }
    }

    public static class SU {
        private static Boolean enforcing = null;
        private static String[] versions = new String[2];

        /** Output lines of the command, or null when the shell cannot run. */
        public static List<String> run(String command) {
            final List<String>[] result = new List[1];
            // No main-thread check here, unlike the library's run, which throws
            // ShellOnMainThreadException on the main thread when its sanity checks are on.
            Interactive shell = new Builder().useSU().setAutoHandler(false).open();
            shell.addCommand(command, 0, new OnCommandResultListener() {
                @Override
                public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                    result[0] = output;
                }
            });
            shell.close();
            return result[0];
        }

        public static synchronized boolean isSELinuxEnforcing() {
            if (enforcing == null) {
                try {
                    enforcing = new String(Files.readAllBytes(new File("/sys/fs/selinux/enforce").toPath()), StandardCharsets.US_ASCII).trim().equals("1");
                } catch (Exception e) {
                    enforcing = false;
                }
            }
            return enforcing;
        }

        /** The su binary's version (internal: its version code), or null without an answer. */
        public static synchronized String version(boolean internal) {
            int index = internal ? 1 : 0;
            if (versions[index] == null) {
                List<String> output = run(internal ? "su -V" : "su -v");
                if ((output != null) && !output.isEmpty() && !output.get(0).trim().isEmpty()) {
                    versions[index] = output.get(0).trim();
                }
            }
            return versions[index];
        }

        public static synchronized void clearCachedResults() {
            enforcing = null;
            versions = new String[2];
        }
    }
}
