/*
 * A one-shot thread that tries the media hosts in order, best first, sending each a HEAD request.
 * It logs the first host that returns a response code and stops there.
 */
package fm.qingting.kadai.qtradio.model;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Checks in the background which media host of the data centers answers, the best first, and
 * logs it.
 */
public class CheckMediaServer extends Thread {
    public CheckMediaServer(Context context) {
        super("CheckMediaServer");
    }

    @Override
    public void run() {
        List<String> hosts = InfoManager.getInstance().getBestDataCenterByName("media", "audio");
        // A null list means no media hosts are known, and the loop does nothing.
        for (int i = 0; hosts != null && i < hosts.size(); i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(hosts.get(i)).openConnection();
                // Each host gets a 3000 ms connect limit; a refused or timed-out connection
                // throws, and the loop moves on to the next host.
                connection.setConnectTimeout(3000);
                connection.setRequestMethod("HEAD");
                // Any status counts as an answer, including 404 or 500; only an exception marks a
                // host as not answering.
                connection.getResponseCode();
                connection.disconnect();
                Log.i("CheckMediaServer", "media host " + hosts.get(i) + " answers");
                return;
            } catch (Exception e) {
                Log.w("CheckMediaServer", "media host " + hosts.get(i) + " does not answer");
            }
        }
    }
}
