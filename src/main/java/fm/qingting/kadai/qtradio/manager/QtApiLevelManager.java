package fm.qingting.kadai.qtradio.manager;

import android.os.Build;

/**
 * Whether the device's Android offers an API level.
 */
public class QtApiLevelManager {
    public static boolean isApiLevelSupported(int level) {
        // True at the given level and above. For example, asking for 21 on a device at 23 gives
        // true.
        return Build.VERSION.SDK_INT >= level;
    }
}
