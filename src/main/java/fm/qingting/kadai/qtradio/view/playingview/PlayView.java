/*
 * Builds three parts, info, progress bar and buttons, added in that order so they are children 0
 * to 2, and adds the replay bubble and the timer pop as later children over the whole view. It
 * listens to the player for play status, which goes to all three parts, and to the root node for
 * play info, which goes to the info view and the bar. The parts' events arrive in onEvent, which
 * reads the node now playing and turns seeks, replays and back-to-live into player calls, and
 * bubble and timer requests into child views. Sizes come from a 480 by 800 design: the bar's and
 * the buttons' heights scale, and the info view takes the height left.
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.fm.IMediaEventListener;
import fm.qingting.kadai.qtradio.fm.PlayStatus;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.RootNode;

/**
 * The play screen: the program's info over its progress bar and play buttons, with the replay
 * bubble and the sleep timer as pop-ups. It feeds its parts what plays and how, and turns their
 * seeks, replays and timer requests into the player's. It lives as long as the app: closing it
 * only hides it.
 */
public class PlayView extends ViewGroupViewImpl implements IEventHandler, IMediaEventListener,
        RootNode.IPlayInfoEventListener {
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0,
            ViewLayout.FILL);
    /**
     * The bar and the buttons are 94 and 178 design units tall; the info view gets whatever height
     * is left.
     */
    private final ViewLayout processLayout = standardLayout.createChildLT(480, 94, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout buttonsLayout = standardLayout.createChildLT(480, 178, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final PlayInfoView mInfoView;
    private final ProcessBarView mProcessBar;
    private final PlayButtonsView mButtons;
    private final ActionsPopView mActionsPop;
    private TimerPopView mTimerPop;
    /**
     * Runs the bubble's delayed hide on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideActions = new Runnable() {
        @Override
        public void run() {
            // Removing the bubble keeps the object, so later "popReplay" events add the same
            // bubble back.
            removeView(mActionsPop);
        }
    };

    public PlayView(Context context) {
        super(context);
        mInfoView = new PlayInfoView(context);
        mProcessBar = new ProcessBarView(context);
        mButtons = new PlayButtonsView(context);
        mActionsPop = new ActionsPopView(context);
        mInfoView.setEventHandler(this);
        mProcessBar.setEventHandler(this);
        mActionsPop.setEventHandler(this);
        addView(mInfoView);
        addView(mProcessBar);
        addView(mButtons);
        // Play status comes from the player; play info changes come from the root node.
        PlayerAgent.getInstance().addMediaEventListener(this);
        InfoManager.getInstance().root().registerSubscribeEventListener(this, 1);
    }

    /** Feeds the parts the node and how it plays. */
    private void feed(Node node) {
        // The key tells the parts whether the node is on demand or a scheduled program.
        String key = node instanceof OnDemandProgramNode ? "ondemandProgram" : "program";
        mInfoView.update(key, node);
        mProcessBar.update(key, node);
    }

    private void playModeChanged() {
        mInfoView.update("playModechanged", null);
        mProcessBar.update("playModechanged", null);
    }

    private static int durationOf(Node node) {
        return node instanceof ProgramNode ? ((ProgramNode) node).getDuration()
                : node instanceof OnDemandProgramNode ? ((OnDemandProgramNode) node).getDuration() : 0;
    }

    /** Seeks what plays to the fraction of its length; the info view shows the seconds reached. */
    private void seek(float fraction) {
        // Takes the fraction of the playing node's duration, truncated to whole seconds: 0.5 of
        // 1800 gives 900, sent to the player as 900,000 milliseconds. A node of neither program
        // type has duration 0, so any seek on it goes to 0.
        long seconds = (long) (fraction * durationOf(InfoManager.getInstance().root().getCurrentPlayingNode()));
        PlayerAgent.getInstance().seek((int) (seconds * 1000));
        mInfoView.update("refreshSeek", seconds);
    }

    @Override
    public void update(String key, Object value) {
        if (key.equalsIgnoreCase("setData")) {
            Node node = (Node) value;
            // The player is told to play only when a different node is given, so opening the
            // screen on what already plays does not restart it.
            if (node != InfoManager.getInstance().root().getCurrentPlayingNode()) {
                PlayerAgent.getInstance().play(node);
            }
            mInfoView.update("setData", node);
            feed(node);
        }
    }

    @Override
    public void onPlayInfoUpdated(int type) {
        Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
        // With nothing playing, the parts keep what they already show.
        if (node != null) {
            feed(node);
        }
    }

    @Override
    public void onPlayStatusUpdated(PlayStatus status) {
        // All three parts get the same state.
        mInfoView.update("playStatus", status.state);
        mProcessBar.update("playStatus", status.state);
        mButtons.update("playStatus", status.state);
    }

    @Override
    public void onEvent(Object sender, String type, Object arg) {
        Node playing = InfoManager.getInstance().root().getCurrentPlayingNode();
        if (type.equalsIgnoreCase("naviClick")) {
            dispatchActionEvent(type, arg);
        } else if (type.equalsIgnoreCase("selectTimer")) {
            // The timer pop points at the clock: its y is the distance from the bottom.
            Point point = (Point) arg;
            mTimerPop = new TimerPopView(getContext());
            mTimerPop.setEventHandler(this);
            mTimerPop.update("setBubbleData", new Point(point.x, getHeight() - point.y));
            // Added after the three parts, so the timer pop is measured and laid out full size
            // over them.
            addView(mTimerPop);
        } else if ((type.equalsIgnoreCase("cancelPop") || type.equalsIgnoreCase("cancelPopTimer"))
                && sender == mTimerPop) {
            removeView(mTimerPop);
            mTimerPop.close(false);
            mTimerPop = null;
        } else if (type.equalsIgnoreCase("popReplay")) {
            Point point = (Point) arg;
            // A pending slow hide is cancelled so the bubble just opened stays.
            mHandler.removeCallbacks(mHideActions);
            // The point is in the bar's own coordinates; adding the bar's top puts it in this
            // view's.
            mActionsPop.setPopParam(new Point(point.x, mProcessBar.getTop() + point.y));
            // The bubble is added only once, so repeated "popReplay" events move it rather than
            // stack copies.
            if (mActionsPop.getParent() == null) {
                addView(mActionsPop);
            }
            mProcessBar.update("startBubbleTimer", null);
        } else if (type.equalsIgnoreCase("buttonPosition")) {
            Point point = (Point) arg;
            // The bubble is only moved while it is shown.
            if (mActionsPop.getParent() != null) {
                mActionsPop.refreshPop(new Point(point.x, mProcessBar.getTop() + point.y));
            }
        } else if (type.equalsIgnoreCase("hideBubble") || type.equalsIgnoreCase("cancelPop")) {
            mHideActions.run();
        } else if (type.equalsIgnoreCase("cancelPopSlowly")) {
            // The bubble goes after a second unless a "popReplay" cancels the hide first.
            mHandler.postDelayed(mHideActions, 1000);
        } else if (type.equalsIgnoreCase("backward30s") || type.equalsIgnoreCase("forward30s")) {
            // The bar is told the direction: true for forward, false for back.
            mProcessBar.setPosition(type.equalsIgnoreCase("forward30s"));
        } else if (type.equalsIgnoreCase("seekTime")) {
            seek((Float) arg);
        } else if (type.equalsIgnoreCase("refreshTime")) {
            // The bar found where this program stopped last time: playback goes on from there.
            seek((Float) arg);
            mInfoView.update("refreshTime", arg);
        } else if (type.equalsIgnoreCase("updateSeektime")) {
            mInfoView.update("refreshTime", arg);
        } else if (type.equalsIgnoreCase("replayPoint") && playing instanceof ProgramNode) {
            PlayerAgent.getInstance().replay(playing);
            // The argument is an absolute time in milliseconds and the start time is in seconds,
            // so the seek is the offset into the program in milliseconds: a start of 3600 and a
            // point of 3,630,000 seek to 30,000.
            PlayerAgent.getInstance().seek((int) ((Long) arg - ((ProgramNode) playing).getAbsoluteStartTime() * 1000));
            playModeChanged();
        } else if (type.equalsIgnoreCase("backtoLive") && playing != null) {
            // Playing the node anew takes it back to live.
            PlayerAgent.getInstance().play(playing);
            playModeChanged();
        }
    }

    /** BACK closes the timer pop-up before the screen. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mTimerPop != null) {
            // Goes through onEvent with the timer pop as sender, so it follows the same closing
            // path.
            onEvent(mTimerPop, "cancelPop", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        standardLayout.scaleToBounds(width, height);
        processLayout.scaleToBounds(standardLayout);
        buttonsLayout.scaleToBounds(standardLayout);
        // If the bar and the buttons scale to 94 and 178 of an 800 height, the info view gets 528.
        int infoHeight = height - processLayout.height - buttonsLayout.height;
        mInfoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(infoHeight, MeasureSpec.EXACTLY));
        processLayout.measureView(mProcessBar);
        buttonsLayout.measureView(mButtons);
        // Children from index 3 on are the pop-ups, and each is sized to the whole view.
        for (int i = 3; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Laid out from the bottom up: the buttons at the bottom, the bar above them, and the info
        // view over the rest from the top.
        int buttonsTop = height - buttonsLayout.height;
        mInfoView.layout(0, 0, width, buttonsTop - processLayout.height);
        mProcessBar.layout(0, buttonsTop - processLayout.height, width, buttonsTop);
        mButtons.layout(0, buttonsTop, width, height);
        for (int i = 3; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
    }
}
