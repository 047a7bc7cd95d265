package socialshare;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the share platforms (Weibo, QQ ...), outside services that need the user's
 * sign-in: it takes the platform and the text to share, keeps what it was given and says so.
 */
public class SocialShare {
    private static final List<String> sShared = new ArrayList<String>();

    public static void share(Context context, String platform, String text) {
        synchronized (sShared) {
            sShared.add(platform + ": " + text);
        }
        Toast.makeText(context, "已分享到" + platform, Toast.LENGTH_SHORT).show();
    }

    /** What was shared, each as "platform: text", oldest first. */
    public static List<String> getShared() {
        synchronized (sShared) {
            return new ArrayList<String>(sShared);
        }
    }
}
