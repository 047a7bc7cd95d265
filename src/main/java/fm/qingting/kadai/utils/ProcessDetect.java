package fm.qingting.kadai.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whether a process of the given name runs: as the system lists the app's processes, or, without
 * a context, as /proc shows them.
 */
public class ProcessDetect {
    public static boolean processExists(String processName, Context context) {
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the processes that the system reports to this app are checked.
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (processName.equals(process.processName)) {
                    return true;
                }
            }
            return false;
        }
        // listFiles gives null when /proc can't be listed, and then nothing matches.
        File[] processes = new File("/proc").listFiles();
        for (int i = 0; processes != null && i < processes.length; i++) {
            try {
                // cmdline holds the arguments separated by NUL; the text before the first NUL is
                // the process name.
                String command = new String(Files.readAllBytes(new File(processes[i], "cmdline").toPath()),
                        StandardCharsets.UTF_8).split("\0", 2)[0];
                if (processName.equals(command)) {
                    return true;
                }
            } catch (Exception e) {
                // not a process, or gone
            }
        }
        return false;
    }
}
