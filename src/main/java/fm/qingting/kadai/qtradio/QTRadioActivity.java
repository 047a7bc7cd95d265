/*
 * Starts the app in a fixed order: the data layer, InfoManager and its location lookup, then
 * PlayerAgent, which binds the playback service. A play-info receiver registered at priority 2
 * takes next and play/stop events away from lower-priority receivers and acts on them through
 * playNextOrToggle once the broadcast is done. The root view shows the splash first. Two seconds
 * later the channel screen for InfoManager's channel is pushed and the splash is removed.
 * onDestroy stops locating and unregisters the receiver.
 */
package fm.qingting.kadai.qtradio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.RootNode;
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
    /**
     * Milliseconds the splash stays before the channel screen replaces it.
     */
    private static final int SPLASH_MS = 2000;

    private MainView mMainView;

    /**
     * While the activity lives, takes the end of a program and the notification's next and
     * play/stop from the service's own receiver (priority 1), so that the screens and the service
     * agree.
     */
    private final BroadcastReceiver mPlayInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the presence of the extras counts, not their values, so end of stream and next
            // both advance.
            final boolean next = intent.hasExtra("eof") || intent.hasExtra("playnext");
            if (next || intent.hasExtra("toggleplay")) {
                // Registered at priority 2, this receiver gets the ordered broadcast first, and
                // aborting it keeps the receivers below from acting on the same event.
                abortBroadcast();
                // Played once this broadcast is done: playing sends play-info broadcasts of its own.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        playNextOrToggle(next);
                    }
                });
            }
        }
    };

    /** What the mini player's next, or its play/stop, does. */
    private static void playNextOrToggle(boolean next) {
        // With nothing playing, node is null: next then finds no sibling and play/stop does
        // nothing.
        Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
        Node sibling = node == null ? null : node.nextSibling;
        if (next) {
            // && binds tighter than ||, so the ProgramNode cast runs only for a ProgramNode. A
            // program with play status 2 is skipped and a channel sibling is never played; when
            // the sibling fails both tests, next does nothing.
            if (sibling instanceof OnDemandProgramNode
                    || sibling instanceof ProgramNode && ((ProgramNode) sibling).getCurrPlayStatus() != 2) {
                PlayerAgent.getInstance().play(sibling);
            }
        } else if (node != null) {
            // Any state but 0 counts as playing here, so paused (1) or buffering (4098) also leads
            // to stop.
            if (PlayerAgent.getInstance().getCurrentPlayStatus() != 0) {
                PlayerAgent.getInstance().stop();
            } else if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.REPLAY) {
                PlayerAgent.getInstance().replay(node);
            } else {
                PlayerAgent.getInstance().play(node);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDataLayer(this);
        InfoManager.getInstance().setContext(getApplicationContext());
        InfoManager.getInstance().initInfoTree();
        InfoManager.getInstance().init();
        InfoManager.getInstance().startLocate();
        PlayerAgent.getInstance().init(this);
        IntentFilter playInfo = new IntentFilter("android.intent.action.UPDATE_PLAY_INFO_");
        // Priority 2 puts this receiver ahead of the service's priority 1 receiver in the ordered
        // broadcast.
        playInfo.setPriority(2);
        // Only senders holding QTRadioService.PlayControlPermission reach this receiver.
        registerReceiver(mPlayInfoReceiver, playInfo, QTRadioService.PlayControlPermission, null);
        OtherVersionInfo.INSTANCE.loadOtherVersionList(this);
        mMainView = new MainView(this);
        final LaunchView splash = new LaunchView(this);
        // The splash is a child of the root view, so it covers the screens until it is removed.
        mMainView.addView(splash);
        setContentView(mMainView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChannelNode channel = InfoManager.getInstance().getChannelNode();
                // Set before setData so the channel screen sees the auto-play setting when it
                // takes the channel.
                channel.autoPlay = InfoManager.getInstance().getAutoPlayAfterStart();
                ChannelDetailViewTest channelScreen = new ChannelDetailViewTest(QTRadioActivity.this);
                channelScreen.update("setData", channel);
                mMainView.pushScreen(channelScreen);
                // Removed after the push so the screen underneath is never left empty.
                mMainView.removeView(splash);
            }
        }, SPLASH_MS);
    }

    /** The data layer the playback service sets up as well, whichever starts first. */
    public static void setUpDataLayer(Context context) {
        // Loads the per-type URLs that CommonDS and DataCentersDS look up.
        ServerConfig.getInstance().setServerConfig(context.getResources().openRawResource(R.raw.serverconfig));
        // DBManager.init returns at once for the same application, so the service's second call
        // opens nothing new.
        DBManager.getInstance().init(context);
        DataManager.getInstance().addDataSource(CommonDS.getInstance());
        DataManager.getInstance().addDataSource(PlayListDS.getInstance());
        DataManager.getInstance().addDataSource(DataCentersDS.getInstance());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The root view sees each key first, and the activity's default handling runs only when it
        // returns false.
        return mMainView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        InfoManager.getInstance().stopLocate();
        // Paired with the registration in onCreate.
        unregisterReceiver(mPlayInfoReceiver);
        super.onDestroy();
    }
}
