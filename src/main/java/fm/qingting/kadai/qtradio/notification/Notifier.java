/*
 * Supplies the small play drawable as the icon for the app's notifications.
 */
package fm.qingting.kadai.qtradio.notification;

import fm.qingting.zaojiaozimu.qtradio.R;

/**
 * The app's notification look.
 */
public class Notifier {
    public static int getNotificationIcon() {
        return R.drawable.small_play;
    }
}
