package fm.qingting.kadai.qtradio.controller;

import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.playlist.PlayListManager;
import fm.qingting.kadai.qtradio.view.MainView;
import fm.qingting.kadai.qtradio.view.playingview.PlayView;
import fm.qingting.kadai.qtradio.view.scheduleview.BatchDownloadView;

/**
 * Opens the app's screens on the root view.
 */
public class ControllerManager {
    private static ControllerManager sInstance;

    private MainView mMainView;
    /** The play screen, one for the app's life, so that it hears every status and tick. */
    private PlayView mPlayView;

    public static synchronized ControllerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ControllerManager();
        }
        return sInstance;
    }

    public void setMainView(MainView mainView) {
        mMainView = mainView;
        // setMainView must run before any redirect. Each call builds a new PlayView.
        mPlayView = new PlayView(mainView.getContext());
    }

    /** Opens the play screen on the node, which plays unless it is playing already. */
    public void redirectToPlayViewByNode(Node node) {
        // The same PlayView instance is reused and only updated with the node.
        mPlayView.update("setData", node);
        mMainView.pushScreen(mPlayView);
    }

    /** Opens the batch-download screen on the channel. */
    public void redirectToBatchDownloadView(Node node) {
        // The node must be a ChannelNode; any other type throws ClassCastException.
        mMainView.pushScreen(new BatchDownloadView(mMainView.getContext(), (ChannelNode) node));
    }

    /** True when a channel was played before: its play list is kept. */
    public boolean playedLastChannel() {
        // Reads the database again on every call, so it sees whatever the service or push pipeline
        // last saved.
        PlayListManager.getInstance().restoreFromDB();
        return !PlayListManager.getInstance().getPlayList().isEmpty();
    }
}
