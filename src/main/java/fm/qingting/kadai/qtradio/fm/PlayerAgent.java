package fm.qingting.kadai.qtradio.fm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.QTRadioService;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.RootNode;
import fm.qingting.kadai.qtradio.playlist.PlayListManager;

/**
 * The app's side of playback: binds the playback service, gives it what to play, and passes the
 * states it broadcasts on to the listeners (on the main thread, where broadcasts arrive).
 */
public class PlayerAgent {
    /** The state before anything has played. */
    private static final int NEVER_PLAYED = 30583;
    private static PlayerAgent sInstance;

    private final List<IMediaEventListener> mListeners = new ArrayList<IMediaEventListener>();
    private Context mContext;
    private IServiceControl mService;
    /**
     * Stays NEVER_PLAYED until the first dispatch, so isPlaying is false and getCurrentPlayStatus
     * is not 0.
     */
    private int mState = NEVER_PLAYED;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until the service is bound, calls to it are skipped. start still updates the root,
            // the play list and the listeners.
            mService = IServiceControl.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayStatus status = intent.getParcelableExtra("playstatus");
            // Seek done and play issued are the service's own steps, not states to show.
            if (status != null && status.state != 4113 && status.state != 4116) {
                dispatch(status.state);
            }
        }
    };

    public static synchronized PlayerAgent getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerAgent();
        }
        return sInstance;
    }

    /** Binds the playback service and starts hearing its states, once for an application. */
    public void init(Context context) {
        // Runs once per application: it registers the status receiver and binds the service. A
        // different application context resets the state first.
        if (mContext == context.getApplicationContext()) {
            return;
        }
        mContext = context.getApplicationContext();
        mService = null;
        mState = NEVER_PLAYED;
        mContext.registerReceiver(mStatusReceiver, new IntentFilter("android.intent.action.UPDATE_PLAY_STATUS_"));
        mContext.bindService(new Intent(mContext, QTRadioService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void dispatch(int state) {
        // mState is set before any listener runs, so listeners that query the state see the new
        // one.
        mState = state;
        PlayStatus status = new PlayStatus(state);
        // Iterates over a copy so a listener can remove itself from within its callback.
        for (IMediaEventListener listener : new ArrayList<IMediaEventListener>(mListeners)) {
            listener.onPlayStatusUpdated(status);
        }
    }

    public void addMediaEventListener(IMediaEventListener listener) {
        // Adding the same listener twice has no effect; it hears each state once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMediaEventListener(IMediaEventListener listener) {
        mListeners.remove(listener);
    }

    public int getCurrentPlayStatus() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == 4096;
    }

    /** Tells the listeners of the FM tuner's state; the service plays nothing then. */
    public void dispatchPlayStateInFM(int state) {
        // Goes straight to the listeners; the service is not called.
        dispatch(state);
    }

    /**
     * Plays the node as the service would: a channel's stream, a program live while it airs or
     * from its recording once aired, an on-demand program's file. A program not yet aired is not
     * played.
     */
    public void play(Node node) {
        String urls = null;
        if (node instanceof ChannelNode) {
            urls = ((ChannelNode) node).getSourceUrls();
        } else if (node instanceof ProgramNode) {
            int status = ((ProgramNode) node).getCurrPlayStatus();
            // Status 3 takes the recording and status 1 the live stream. Any other status gives
            // null, and start then does nothing.
            urls = status == 3 ? ((ProgramNode) node).getReplayUrls()
                    : status == 1 ? ((ProgramNode) node).getSourceUrls() : null;
        } else if (node instanceof OnDemandProgramNode) {
            urls = ((OnDemandProgramNode) node).getSourceUrls();
        }
        // A recording plays back: a virtual channel's program, or a live one that has aired.
        start(node, urls, urls != null && node instanceof ProgramNode && ((ProgramNode) node).getCurrPlayStatus() == 3
                ? RootNode.PlayMode.REPLAY : RootNode.PlayMode.NORMALPLAY);
    }

    /** Plays a live program from its recording. */
    public void replay(Node node) {
        if (node instanceof ProgramNode) {
            start(node, ((ProgramNode) node).getReplayUrls(), RootNode.PlayMode.REPLAY);
        }
    }

    private void start(Node node, String urls, RootNode.PlayMode mode) {
        // With no URL nothing changes at all: no service call, no playing node, no dispatch.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        String id = idOf(node);
        // The node must be a ProgramNode, OnDemandProgramNode or ChannelNode. Any other type
        // throws ClassCastException here or in idOf.
        String title = node instanceof ProgramNode ? ((ProgramNode) node).title
                : node instanceof OnDemandProgramNode ? ((OnDemandProgramNode) node).title
                : ((ChannelNode) node).name;
        // A program reports its parent channel's id. A channel, or a node outside a channel,
        // reports its own id.
        String channelId = node.parent instanceof ChannelNode ? ((ChannelNode) node.parent).channelId : id;
        int duration = node instanceof ProgramNode ? ((ProgramNode) node).getDuration()
                : node instanceof OnDemandProgramNode ? ((OnDemandProgramNode) node).getDuration() : 0;
        try {
            if (mService != null) {
                // The second argument is 0 for a channel and 1 for anything else.
                mService.setPlayingChannel(0, node instanceof ChannelNode ? 0 : 1, title, "", urls, "",
                        channelId, "", id, title, duration, 0, "", "", true);
                mService.setSource(urls);
                mService.play();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Set even when the service is unbound or the call failed, so the screens show the node as
        // playing.
        InfoManager.getInstance().root().setPlayingNode(node, mode);
        // The service plays on through the saved list and names the playing item in its
        // notification.
        PlayListManager.getInstance().setPlayList(siblings(node), channelId, true);
        InfoManager.getInstance().sendPlayList("playlistupdate", "");
        InfoManager.getInstance().sendPlayList("playid", id);
        // Connecting (4101) is announced here at once, before the service's own broadcasts arrive.
        dispatch(4101);
    }

    private static String idOf(Node node) {
        return node instanceof ProgramNode ? ((ProgramNode) node).programId
                : node instanceof OnDemandProgramNode ? ((OnDemandProgramNode) node).programId
                : ((ChannelNode) node).channelId;
    }

    /** The node with its siblings, first to last. */
    private static List<Node> siblings(Node node) {
        Node first = node;
        // Walks back to the first sibling; the returned list includes the node itself.
        while (first.prevSibling != null) {
            first = first.prevSibling;
        }
        List<Node> list = new ArrayList<Node>();
        for (Node n = first; n != null; n = n.nextSibling) {
            list.add(n);
        }
        return list;
    }

    /** Stops what plays; the listeners hear it at once. */
    public void stop() {
        try {
            if (mService != null) {
                mService.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 0 (stopped) goes to the listeners even when the service is unbound or the call failed.
        dispatch(0);
    }

    /** Moves the recording playing to the millisecond. */
    public void seek(int ms) {
        try {
            if (mService != null) {
                // Skipped while the service is unbound; nothing is dispatched.
                mService.seek(ms);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startQuitTimer() {
        try {
            if (mService != null) {
                mService.startQuitTimer();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopQuitTimer() {
        try {
            if (mService != null) {
                mService.stopQuitTimer();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
