/*
 * Keeps a stack of screen views as children, with every screen but the top hidden, and at most one
 * pop-up child kept above them. On creation it registers with the event dispatcher and the
 * controller manager. It then receives every pushed screen's and pop-up's events and turns them
 * into pop-ups, sharing, downloads, quitting or going back. Key presses go first to the open
 * pop-up, then to the top screen, then to popping the stack. Every child is sized and placed to
 * fill the whole view.
 */
package fm.qingting.kadai.qtradio.view;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.view.IView;
import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.kadai.qtradio.controller.ControllerManager;
import fm.qingting.kadai.qtradio.data.DBManager;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.DownLoadInfoNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.share.ShareToChooseView;
import fm.qingting.kadai.qtradio.view.playingview.PlayView;
import fm.qingting.kadai.qtradio.view.popviews.AlertParam;
import fm.qingting.kadai.qtradio.view.popviews.SharePopView;
import fm.qingting.kadai.qtradio.view.virtualchannels.virtualpops.VirtualActionsPopView;
import fm.qingting.zaojiaozimu.qtradio.R;
import socialshare.SocialShare;

/**
 * The app's root view: a stack of screens and one pop-up over them. It answers the app-wide
 * actions and the pop-ups' events, opens the menu on MENU and closes the pop-up, the top screen's
 * own or the screen on BACK.
 */
public class MainView extends ViewGroupViewImpl implements IEventHandler {
    /** The title of the app's alerts. */
    public static final String TITLE = "提示";
    /** Kept when the quit alert's "don't ask again" is ticked: 1 quit, 2 play in background. */
    private static final String QUIT_CHOICE = "quitChoice";

    /**
     * The screen stack, bottom first; its last entry is the screen shown.
     */
    private final List<IView> mScreens = new ArrayList<IView>();
    /**
     * The one pop-up shown over the screens, or null when none is open.
     */
    private IView mPop;
    /**
     * The node from the last "shareChoose" event, kept because a "shareToPlatform" event carries
     * only the platform.
     */
    private Node mShareNode;

    public MainView(Context context) {
        super(context);
        EventDispacthManager.getInstance().addListener(this);
        ControllerManager.getInstance().setMainView(this);
    }

    public void pushScreen(IView screen) {
        if (!mScreens.isEmpty()) {
            // Only the top screen stays visible; the screens below are hidden, not removed.
            top().getView().setVisibility(GONE);
        }
        mScreens.add(screen);
        screen.setEventHandler(this);
        // With a pop-up open, the screen goes in just below it, because the pop-up is the last
        // child; this keeps the pop-up on top.
        addView(screen.getView(), mPop == null ? getChildCount() : getChildCount() - 1);
    }

    /** Closes the top screen, unless it is the last. */
    public void popScreen() {
        // One screen always stays, so top() does not meet an empty stack once a screen has been
        // pushed.
        if (mScreens.size() > 1) {
            IView screen = mScreens.remove(mScreens.size() - 1);
            removeView(screen.getView());
            // The removed screen is closed, then the screen below it is shown again.
            screen.close(false);
            top().getView().setVisibility(VISIBLE);
        }
    }

    /**
     * Needs a non-empty stack; callers check the size or run after a push.
     */
    private IView top() {
        return mScreens.get(mScreens.size() - 1);
    }

    public IView getPop() {
        return mPop;
    }

    public void showPop(IView pop, Object bubbleData) {
        // Opening a pop-up first closes the one before it, so at most one is ever shown.
        closePop();
        pop.setEventHandler(this);
        if (bubbleData != null) {
            // The data is passed before the pop-up is added, so the pop-up has it when it is first
            // laid out.
            pop.update("setBubbleData", bubbleData);
        }
        mPop = pop;
        // Added as the last child, the pop-up draws over every screen.
        addView(pop.getView());
    }

    public void closePop() {
        if (mPop != null) {
            removeView(mPop.getView());
            mPop.close(false);
            mPop = null;
        }
    }

    /** Stops playback, starts the push pipeline for the time the app is closed, and leaves. */
    private void quit() {
        closePop();
        PlayerAgent.getInstance().stop();
        InfoManager.getInstance().startNotificationInQuit();
        ((Activity) getContext()).finish();
    }

    private void answerQuit(int which) {
        // 1 is the quit button. Any other answer keeps playback going and sends the task to the
        // background, leaving the activity alive.
        if (which == 1) {
            quit();
        } else {
            closePop();
            ((Activity) getContext()).moveTaskToBack(true);
        }
    }

    private void showQuitAlert() {
        // A choice saved earlier skips the alert: "1" quits at once and "2" goes to the
        // background.
        String choice = DBManager.getInstance().getValue(QUIT_CHOICE);
        if (choice != null) {
            answerQuit(Integer.parseInt(choice));
            return;
        }
        showPop(new FakeUpgradeView(getContext()), new AlertParam("退出应用，还是在后台继续播放？", "退出", "后台播放", true,
                new AlertParam.OnButtonClickListener() {
                    @Override
                    public void onClick(int which, boolean checked) {
                        // The choice is saved only when the box is ticked, so an unticked answer
                        // asks again next time.
                        if (checked) {
                            DBManager.getInstance().setValue(QUIT_CHOICE, String.valueOf(which));
                        }
                        answerQuit(which);
                    }
                }));
    }

    private void share(String platform, Node node) {
        // The shared text is the program's title or the channel's name, then " - " and the app
        // name. Any other kind of node gives an empty title, so the text is just " - " plus the
        // app name.
        String title = node instanceof ProgramNode ? ((ProgramNode) node).title
                : node instanceof OnDemandProgramNode ? ((OnDemandProgramNode) node).title
                : node instanceof ChannelNode ? ((ChannelNode) node).name : "";
        SocialShare.share(getContext(), platform, title + " - " + getContext().getString(R.string.app_name));
    }

    /** Queues a program from its pop-up, with the play screen's checks, and says what came of it. */
    private void download(Node node) {
        DownLoadInfoNode downloads = InfoManager.getInstance().root().mDownLoadInfoNode;
        String message;
        // The checks run in order and the first that holds decides. A node already in the list (an
        // index other than -1) is only reported.
        if (downloads.hasInDownLoadList(node) != -1) {
            message = "已在下载列表中";
        } else if (!downloads.allowDownLoad(node)) {
            // When allowDownLoad refuses, no message is shown here.
            return;
        } else if (node instanceof ProgramNode && ((ProgramNode) node).getCurrPlayStatus() == 1) {
            // A program with play status 1 is not queued.
            message = "直播节目结束后才能下载";
        } else if (node instanceof ProgramNode
                && ((ProgramNode) node).getDuration() * 24L * 125 > downloads.getAvailableExternalMemorySize()) {
            message = "存储空间不足,无法下载此节目";
        } else {
            downloads.addToDownloadList(node);
            message = "己添加到下载列表";
        }
        // Every case except the refused one ends in one short toast.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEvent(Object sender, String type, Object arg) {
        if (type.equalsIgnoreCase("toPlayView")) {
            // With nothing playing, the event does nothing.
            Node playing = InfoManager.getInstance().root().getCurrentPlayingNode();
            if (playing != null) {
                ControllerManager.getInstance().redirectToPlayViewByNode(playing);
            }
        } else if (type.equalsIgnoreCase("shareChoose")) {
            // From the play screen the four-platform pop; elsewhere the two-platform chooser.
            mShareNode = (Node) arg;
            showPop(top() instanceof PlayView ? new SharePopView(getContext()) : new ShareToChooseView(getContext()), arg);
        } else if (type.equalsIgnoreCase("showUpgrade")) {
            // The upgrade pop-up gets the shared other-version info as its data.
            showPop(new UpgradePopView(getContext()), OtherVersionInfo.INSTANCE);
        } else if (type.equalsIgnoreCase("showVirtualProgramPop")) {
            showPop(new VirtualActionsPopView(getContext()), arg);
        } else if (type.equalsIgnoreCase("QTquit")) {
            quit();
        } else if (type.equalsIgnoreCase("cancelPop")) {
            closePop();
        } else if (type.equalsIgnoreCase("showQuitAlert")) {
            showQuitAlert();
        } else if (type.equalsIgnoreCase("shareToSina") || type.equalsIgnoreCase("shareToTencent")) {
            // The share pop-up is closed first; these two events carry the node themselves.
            closePop();
            share(type.equalsIgnoreCase("shareToSina") ? "新浪微博" : "腾讯微博", (Node) arg);
        } else if (type.equalsIgnoreCase("shareToPlatform")) {
            closePop();
            // Uses the node kept from "shareChoose", because this event's argument is the
            // platform.
            share(((SharePopView.PlatformType) arg).getName(), mShareNode);
        } else if (type.equalsIgnoreCase("download")) {
            closePop();
            download((Node) arg);
        } else if (type.equalsIgnoreCase("naviClick")) {
            // The navigation back button pops the top screen, but only when there is more than one
            // screen.
            popScreen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // MENU toggles the menu. Pressed with the menu open, it closes the menu; pressed with
            // any other pop-up open, it replaces that pop-up with the menu.
            if (mPop instanceof MainMenuView) {
                closePop();
            } else {
                showPop(new MainMenuView(getContext()), null);
            }
            return true;
        }
        // BACK is only handled here when there is a pop-up to close or a screen to pop. On the
        // last screen with no pop-up, it goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && (mPop != null || mScreens.size() > 1)) {
            if (mPop != null) {
                closePop();
            } else if (!top().getView().onKeyDown(keyCode, event)) {
                popScreen();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, screens and pop-up alike, is measured to exactly the full size.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // All children cover the view from its top-left corner, so the pop-up, added last,
            // lies over the visible screen.
            child.layout(0, 0, r - l, b - t);
        }
    }
}
