/*
 * Composes the playing screen's upper area from a navigation bar and a program-info panel. The
 * constructor builds both, with this view as their event handler. onMeasure scales a 480x560
 * design layout to the given bounds before measuring the children, and onLayout puts the bar at
 * the top and centres the panel in the space below it. onEvent either acts on the current node
 * list or forwards child events upward, shifting popup anchor points into this view's coordinates.
 * update feeds data to the children and keeps the node that the quick actions use.
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.utils.ScreenType;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayInfoView extends ViewGroupViewImpl implements IEventHandler {
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 560, 480, 560, 0, 0,
            ViewLayout.FILL);
    /**
     * Panel height and top margin depend on screen shape: 264/50 on wide screens, 249/37
     * otherwise, in design units.
     */
    private final ViewLayout infoLayout = standardLayout.createChildLT(480,
            ScreenType.getInstance().isWideScreen() ? 264 : 249, 0, (ScreenType.getInstance().isWideScreen() ? 50 : 37),
            ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout naviLayout = standardLayout.createChildLT(480, 60, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout functionButtonLayout = standardLayout.createChildLT(45, 45, 0, 0,
            ViewLayout.SCALE_FLAG_SLTCW);
    private boolean mHasBg = false;

    private PlayProgramInfoView mInfoView;
    private PlayTopNaviView mNaviView;
    private Node mNode;
    private List<Node> mLstNodes = new ArrayList<Node>();

    public PlayInfoView(Context context) {
        super(context);
        // Runs before the children are added, so the background exists from the first draw.
        setProgramBackground();

        mInfoView = new PlayProgramInfoView(context);
        mInfoView.setEventHandler(this);
        addView(mInfoView);

        mNaviView = new PlayTopNaviView(context);
        mNaviView.setEventHandler(this);
        addView(mNaviView);

    }

    private void layoutMovableViews() {

    }

    private void setProgramBackground() {
        // mHasBg is never reset, so the bitmap is fetched, trimmed and set at most once per view,
        // however often update calls this.
        if (!mHasBg) {
            mHasBg = true;
            final Bitmap bmp = BitmapResourceCache.getInstance().getResourceCache(this.getResources(), this,
                    R.drawable.play_bg);
            int defaultWidth = ScreenType.getInstance().getWidth();
            int defaultHeight = ScreenType.getInstance().getHeight();
            // background height is given for an 800px-high screen and scaled to the actual height
            Bitmap temp = SkinManager.trimBitmapBaseTop(
                    bmp,
                    defaultWidth,
                    defaultHeight
                            * (ScreenType.getInstance().isWideScreen() ? 496 : 472) / 800);

            this.setBackgroundDrawable(new BitmapDrawable(temp));
        }
    }

    @Override
    public void onEvent(Object sender, String type, Object arg) {
        // Event types are matched case-insensitively; unlisted types fall through and are dropped.
        if (type.equalsIgnoreCase("quickaddto")) {
            if (mNode != null) {
                // Hands on the list rather than mNode, so the receiver gets a list even though it
                // holds only the one node stored by the last setData.
                EventDispacthManager.getInstance().dispatchAction("showAddto", mLstNodes);
            }
        } else if (type.equalsIgnoreCase("quickcacheall")) {
            if (mLstNodes != null) {
                InfoManager.getInstance().root().mDownLoadInfoNode.addToDownloadList(mLstNodes);
            }
        } else if (type.equalsIgnoreCase("star")) {
            // ignored
        } else if (type.equalsIgnoreCase("naviClick")) {
            dispatchActionEvent(type, arg);
        } else if (type.equalsIgnoreCase("selectTimer")) {
            // The point arrives in the panel's coordinates; adding the panel's top offset from
            // onLayout turns it into this view's coordinates. At design size that is (60 + 560 -
            // 249) / 2 = 185.
            Point point = (Point) arg;
            point.offset(0, (naviLayout.height + standardLayout.height - infoLayout.height) / 2);
            dispatchActionEvent(type, point);
        } else if (type.equalsIgnoreCase("selectBroadcaster")) {
            Map<String, Object> para = (Map<String, Object>) arg;
            Point point = (Point) para.get("point");
            // The point is shifted in place inside the map, and the map itself is dispatched, so
            // the receiver sees the adjusted point under the same key.
            point.offset(0, (naviLayout.height + standardLayout.height - infoLayout.height) / 2);
            dispatchActionEvent(type, arg);
        } else if (type.equalsIgnoreCase("checkin")) {
            dispatchActionEvent(type, arg);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutMovableViews();
        // Centres the panel between the bar's bottom and this view's bottom. At design size on a
        // non-wide screen: top (60 + 560 - 249) / 2 = 185, bottom (60 + 560 + 249) / 2 = 434,
        // giving 249 units of height.
        mInfoView.layout(0, (naviLayout.height + standardLayout.height - infoLayout.height) / 2, standardLayout.width,
                (naviLayout.height + standardLayout.height + infoLayout.height) / 2);
        mNaviView.layout(0, 0, standardLayout.width, naviLayout.height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The child layouts must be scaled after standardLayout, because they scale relative to
        // it; the children are measured only once all sizes are final.
        standardLayout.scaleToBounds(w, h);
        infoLayout.scaleToBounds(standardLayout);
        functionButtonLayout.scaleToBounds(standardLayout);
        naviLayout.scaleToBounds(standardLayout);

        infoLayout.measureView(mInfoView);
        naviLayout.measureView(mNaviView);
        this.setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    @Override
    public void update(String type, Object parameters) {
        // A null payload is ignored. Each setData call makes the node the list's only entry, and
        // this list is what quickaddto and quickcacheall hand on.
        if (type.equalsIgnoreCase("setData")) {
            if (parameters == null) {
                return;
            }
            mNode = (Node) parameters;
            mInfoView.update(type, parameters);
            // Only setData reaches the navigation bar; every other update type goes to the info
            // panel alone.
            mNaviView.update("setData", parameters);
            mLstNodes.clear();
            mLstNodes.add(mNode);
        } else {
            if (type.equalsIgnoreCase("program") || type.equalsIgnoreCase("ondemandprogram")) {
                setProgramBackground();
            }
            mInfoView.update(type, parameters);
        }
    }
}
