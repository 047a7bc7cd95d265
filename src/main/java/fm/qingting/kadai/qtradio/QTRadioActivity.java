package fm.qingting.kadai.qtradio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.ServerConfig;
import fm.qingting.kadai.qtradio.data.CommonDS;
import fm.qingting.kadai.qtradio.data.DBManager;
import fm.qingting.kadai.qtradio.data.DataCentersDS;
import fm.qingting.kadai.qtradio.data.PlayListDS;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.view.LaunchView;
import fm.qingting.kadai.qtradio.view.MainView;
import fm.qingting.kadai.qtradio.view.OtherVersionInfo;
import fm.qingting.kadai.qtradio.view.virtualchannels.ChannelDetailViewTest;
import fm.qingting.zaojiaozimu.qtradio.R;

/**
 * The launcher activity: sets up the data layer and InfoManager, binds the playback service,
 * shows the splash, then the channel screen on the root view.
 */
public class QTRadioActivity extends Activity {
    private static final int SPLASH_MS = 2000;

    private MainView mMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDataLayer(this);
        InfoManager.getInstance().setContext(getApplicationContext());
        InfoManager.getInstance().initInfoTree();
        InfoManager.getInstance().init();
        InfoManager.getInstance().startLocate();
        PlayerAgent.getInstance().init(this);
        OtherVersionInfo.INSTANCE.loadOtherVersionList(this);
        mMainView = new MainView(this);
        final LaunchView splash = new LaunchView(this);
        mMainView.addView(splash);
        setContentView(mMainView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChannelNode channel = InfoManager.getInstance().getChannelNode();
                channel.autoPlay = InfoManager.getInstance().getAutoPlayAfterStart();
                ChannelDetailViewTest channelScreen = new ChannelDetailViewTest(QTRadioActivity.this);
                channelScreen.update("setData", channel);
                mMainView.pushScreen(channelScreen);
                mMainView.removeView(splash);
            }
        }, SPLASH_MS);
    }

    /** The data layer the playback service sets up as well, whichever starts first. */
    public static void setUpDataLayer(Context context) {
        ServerConfig.getInstance().setServerConfig(context.getResources().openRawResource(R.raw.serverconfig));
        DBManager.getInstance().init(context);
        DataManager.getInstance().addDataSource(CommonDS.getInstance());
        DataManager.getInstance().addDataSource(PlayListDS.getInstance());
        DataManager.getInstance().addDataSource(DataCentersDS.getInstance());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mMainView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        InfoManager.getInstance().stopLocate();
        super.onDestroy();
    }
}
