package fm.qingting.kadai.qtradio.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the notification's play and next buttons and hands their command ("toggleplay",
 * "playnext") on as a play-info broadcast, which the service's play-list receiver acts on.
 */
public class MediaControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if (type != null) {
            Intent command = new Intent("android.intent.action.UPDATE_PLAY_INFO_");
            // The command travels as the extra's name with an empty value. Without "type", nothing
            // is sent.
            command.putExtra(type, "");
            context.sendOrderedBroadcast(command, null);
        }
    }
}
