package fm.qingting.kadai.qtradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fm.qingting.kadai.qtradio.view.OtherVersionInfo;

/**
 * Hears apps being installed and removed, so that the recommended apps show the right state:
 * open, install or download.
 */
public class AppInstallReceiver extends BroadcastReceiver {
    public interface OnPackageChangeListener {
        void onPackageChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read: every broadcast that reaches this receiver sets the same flag,
        // whatever action or package it names.
        OtherVersionInfo.INSTANCE.setVersionPackageState(true);
    }
}
