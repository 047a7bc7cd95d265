/*
 * Classifies the active connection as "NoNet", "Wifi" or a mobile generation, and pushes that
 * label to every listener when a connectivity broadcast arrives. The context is fetched from
 * InfoManager on each call. Until that context exists, getNetWorkType answers "NoNet" and
 * addListener registers no receiver. The receiver is registered on the first addListener call that
 * finds a context different from the one already watched.
 */
package fm.qingting.kadai.qtradio.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.model.InfoManager;

/**
 * The network the device is on, by generation ("2G", "3G", "4G"), "Wifi" or "NoNet", and who
 * hears it change.
 */
public class NetWorkManage {
    private static NetWorkManage sInstance;

    private final List<INETEventListener> mListeners = new ArrayList<INETEventListener>();
    /**
     * The context the receiver was registered with, compared by identity so the same context is
     * not registered twice.
     */
    private Context mWatched;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = getNetWorkType();
            // Iterates a copy, so a listener that adds another listener during its callback does
            // not break the loop.
            for (INETEventListener listener : new ArrayList<INETEventListener>(mListeners)) {
                listener.onNetChanged(type);
            }
        }
    };

    public static synchronized NetWorkManage getInstance() {
        if (sInstance == null) {
            sInstance = new NetWorkManage();
        }
        return sInstance;
    }

    /** Adds the listener and, once for the app, starts watching the connectivity changes. */
    public void addListener(INETEventListener listener) {
        mListeners.add(listener);
        Context context = InfoManager.getInstance().getContext();
        // Listeners added while the context was still null are kept, and they start hearing events
        // once a later call registers the receiver. A listener added twice hears each change
        // twice.
        if (context != null && mWatched != context) {
            mWatched = context;
            context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public String getNetWorkType() {
        Context context = InfoManager.getInstance().getContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null manager, no active network, or a network that is not yet connected all read as
        // "NoNet".
        if (info == null || !info.isConnected()) {
            return "NoNet";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi";
        }
        // Any non-Wi-Fi subtype not listed falls to "3G", for example HSPA or an unknown subtype
        // of 0; NR is grouped with LTE as "4G".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            default:
                return "3G";
        }
    }
}
