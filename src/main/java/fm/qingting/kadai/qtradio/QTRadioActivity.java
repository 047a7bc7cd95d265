package fm.qingting.kadai.qtradio;

import android.app.Activity;
import android.os.Bundle;

import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.ServerConfig;
import fm.qingting.kadai.qtradio.data.CommonDS;
import fm.qingting.kadai.qtradio.data.DBManager;
import fm.qingting.kadai.qtradio.data.DataCentersDS;
import fm.qingting.kadai.qtradio.data.PlayListDS;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.view.LaunchView;
import fm.qingting.zaojiaozimu.qtradio.R;

/**
 * The launcher activity: sets up the data layer and InfoManager, binds the playback service and
 * shows the splash.
 */
public class QTRadioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same data layer the playback service sets up, whichever of the two starts first.
        ServerConfig.getInstance().setServerConfig(getResources().openRawResource(R.raw.serverconfig));
        DBManager.getInstance().init(this);
        DataManager.getInstance().addDataSource(CommonDS.getInstance());
        DataManager.getInstance().addDataSource(PlayListDS.getInstance());
        DataManager.getInstance().addDataSource(DataCentersDS.getInstance());
        InfoManager.getInstance().setContext(getApplicationContext());
        InfoManager.getInstance().initInfoTree();
        InfoManager.getInstance().init();
        InfoManager.getInstance().startLocate();
        PlayerAgent.getInstance().init(this);
        setContentView(new LaunchView(this));
    }

    @Override
    protected void onDestroy() {
        InfoManager.getInstance().stopLocate();
        super.onDestroy();
    }
}
