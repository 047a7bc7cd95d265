package fm.qingting.kadai.qtradio.manager;

/**
 * Hears the network change: "2G", "3G", "4G", "Wifi", or "NoNet".
 */
public interface INETEventListener {
    /**
     * Called on the main thread, from the connectivity broadcast receiver.
     */
    void onNetChanged(String netType);
}
