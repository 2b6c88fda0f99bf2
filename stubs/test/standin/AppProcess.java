package standin;

import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Android naming an app's main process after its package: a process whose whole
 * command line is that name, whose pid ShadowProcess then reports as this process's own.
 */
public final class AppProcess {
    private static Process process;

    public static void named(String name) throws Exception {
        if (process == null) {
            process = new ProcessBuilder("bash", "-c", "exec -a " + name + " cat").start();
            Path cmdline = Path.of("/proc/" + process.pid() + "/cmdline");
            while (!Files.readString(cmdline).trim().equals(name)) {
                Thread.sleep(5);
            }
        }
        ShadowProcess.setPid((int) process.pid());
    }
}
