package fm.qingting.kadai.qtradio.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fm.qingting.kadai.qtradio.QTRadioService;

/**
 * Hears the push notification's play button and hands the program to play ("setplaynode") to the
 * playback service, which plays it from the saved play list.
 */
public class InstantPlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent start = new Intent(context, QTRadioService.class);
        start.setAction("fm.qingting.kadai.qtradio.START_SERVICE");
        // Only this extra is passed on. If it is missing, the service gets null under the same
        // name.
        start.putExtra("setplaynode", intent.getStringExtra("setplaynode"));
        context.startService(start);
    }
}
