package fm.qingting.kadai.qtradio.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fm.qingting.kadai.qtradio.QTRadioActivity;
import fm.qingting.kadai.qtradio.pushcontent.PushModule;
import fm.qingting.kadai.qtradio.pushcontent.QueryModule;
import fm.qingting.kadai.qtradio.pushcontent.SelectModule;

/**
 * Runs the channel-update push while the app's UI is gone: the query, select and push modules,
 * started once, on their own threads.
 */
public class NotificationService extends Service {
    private QueryModule mQueryModule;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start; the null check sets up the data layer and starts the modules
        // only once.
        if (mQueryModule == null) {
            QTRadioActivity.setUpDataLayer(this);
            mQueryModule = new QueryModule(new SelectModule(new PushModule(this)), this);
            mQueryModule.start();
        }
        // Sticky, so the system may restart the service with a null intent, which this method does
        // not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
