/*
 * Reads the active network from ConnectivityManager; isNetWorkEnable is true only when
 * getNetWorkType finds a connected one.
 */
package fm.qingting.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network: its ConnectivityManager type, or -1 when there is none.
 */
public class MobileState {
    public static int getNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none and gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static boolean isNetWorkEnable(Context context) {
        return getNetWorkType(context) != -1;
    }
}
