/*
 * Draws a playback info panel with a large time readout, an optional sleep-timer countdown, a
 * wrapped program title, a row of broadcaster nicknames followed by a label, and a network-type
 * icon. Every size comes from ViewLayout objects defined against a 480x375 reference. onMeasure
 * scales them, then resize recomputes spacing, the reserved time width, the title line split and
 * the hit rectangles that onDraw and touch handling rely on. State arrives through update(key,
 * value) from the host (program nodes, progress, play status, play mode), through onClockTime
 * ticks from ClockManager, and through onNetChanged from NetWorkManage; the constructor registers
 * both listeners. Taps are resolved on ACTION_UP against the stored rectangles and become action
 * events carrying a Point or a parameter map.
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.alarm.ClockManager;
import fm.qingting.kadai.qtradio.manager.INETEventListener;
import fm.qingting.kadai.qtradio.manager.NetWorkManage;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.AlbumNode;
import fm.qingting.kadai.qtradio.model.AuthorItem;
import fm.qingting.kadai.qtradio.model.BroadcasterNode;
import fm.qingting.kadai.qtradio.model.Clock;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.SharedCfg;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as both a clock listener and a network listener, so one instance keeps the shown time,
 * the countdown and the network icon current.
 */
public class PlayProgramInfoView extends ViewImpl implements ClockManager.IClockListener, INETEventListener {

    /**
     * Pixel gaps at the 480-wide reference. resize scales the time and dj gaps to the measured
     * width with integer division, e.g. a 720-wide view gives 720*3/480 = 4 and 720*20/480 = 30.
     */
    private final int TIME_SPACE = 3;
    private final int DJ_SPACE = 20;
    private final int ICON_SPACE = 10;
    private final int STANDARD_WIDTH = 480;
    /**
     * Hold the reference values until the first measure pass runs resize.
     */
    private int timeSpace = TIME_SPACE;
    private int djSpace = DJ_SPACE;
    private DrawFilter filter = SkinManager.getInstance().getDrawFilter();
    private Paint mPaint = new Paint();
    private Paint minutesPaint = new Paint();
    private Paint secondsPaint = new Paint();
    private TextPaint titlePaint = new TextPaint();
    private Paint broadPaint = new Paint();
    private Paint djPaint = new Paint();
    private Paint timerPaint = new Paint();
    /**
     * Placeholder digits shown until the first time update replaces them.
     */
    private String minutesText = "19:19";
    private String secondsText = ":19";
    /**
     * Sample strings measured in resize to reserve room for the time readout, so the timer icon
     * sits at one fixed x whatever digits are showing.
     */
    private final String MaxMinuteText = "24:44";
    private final String MaxSecondText = ":44";
    /**
     * Overwritten by resize; the default only matters if generateRect ran before any measure.
     */
    private int MaxTextWidth = 300;
    /**
     * An empty string means drawTime draws no countdown text beside the timer icon.
     */
    private String timerText = "";
    /**
     * Set and cleared by timer clock start, stop and removal; gates the countdown formatting in
     * updateTime(int).
     */
    private boolean timerAvailable = false;
    private String title = "";
    /**
     * Replaced as a whole on each program change rather than edited in place.
     */
    private List<BroadcasterNode> broadcasterNodes = new ArrayList<BroadcasterNode>();
    /**
     * Drawn after the nicknames in the smaller djPaint, and only when at least one nickname was
     * drawn.
     */
    private String dj = "主播";

    /**
     * The node last accepted by update; compared with equals so repeated updates for the same node
     * are skipped.
     */
    private Node currentNode = null;
    /**
     * totalLength, playProgress and startTime are formatted as seconds: hours are value/3600,
     * minutes (value/60)%60 and seconds value%60.
     */
    private long totalLength = 0;
    private long playProgress = 0;
    private long startTime = 0;
    /**
     * Chooses the time formula: ONDEMAND shows time remaining, REPLAY shows startTime plus
     * progress, and LIVE shows the wall-clock time from clock ticks.
     */
    private ProcessBarView.PLAY_TYPE playType = ProcessBarView.PLAY_TYPE.LIVE;
    /**
     * Raw play status from the "playStatus" key; a few listed values stop updateTime(int) from
     * advancing playProgress.
     */
    private int mState = 0;

    //刷新参数
    private final int REMIND_BLINK_PACE = 20;
    private int remind_blink_cnt = 0;
    private boolean remind_blink = true;

    /**
     * Reference frame of 480x375. The child layouts give width, height, left margin and top margin
     * in its coordinates and scale with it in onMeasure.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(STANDARD_WIDTH, 375, STANDARD_WIDTH, 375, 0, 0, ViewLayout.FILL);
    /**
     * Time row, 400x90 at left 32. Its height is also where the title area begins.
     */
    private final ViewLayout timeLayout = standardLayout.createChildLT(400, 90, 32, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout titleLayout = standardLayout.createChildLT(480, 50, 32, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout timerIconLayout = standardLayout.createChildLT(29, 25, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout wifiLayout = standardLayout.createChildLT(40, 20, 10, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout someGLayout = standardLayout.createChildLT(34, 20, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);

    private final ViewLayout broadcastersLayout = standardLayout.createChildLT(STANDARD_WIDTH, 30, 32, 0, ViewLayout.SCALE_FLAG_SLTCW);
    /**
     * Size of the small remind marker. Its left margin is halved to offset the marker beside each
     * nickname.
     */
    private final ViewLayout labelLayout = ViewLayout.createViewLayoutWithBoundsLT(9, 9, STANDARD_WIDTH, 375, 5, 115 + 2, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);

    //处理触发事件
    private boolean titleClicked = true;
    private boolean broadcastClicked = true;
    private boolean isSeleted = false;

    //记录主播位置
    class broadPosition {
        public float startPositon = 0;
        public float endPosition = 0;

        public broadPosition(float startPositon, float endPosition) {
            this.startPositon = startPositon;
            this.endPosition = endPosition;
        }

        /**
         * Used as the x anchor for the broadcaster popup, e.g. a span of 32..112 gives 72.
         */
        public float getMiddlePoint() {
            return (startPositon + endPosition) / 2;
        }
    }

    /**
     * Only the first five drawn nicknames get a slot; markPosition ignores later ones.
     */
    private broadPosition[] broadcastPosition = new broadPosition[5];
    private int selectedDj = -1;

    //Touch Region
    private Rect timeRect = new Rect();
    /**
     * The remind rects are built with their bottom at y 0, so they can be offset onto a text
     * baseline, drawn, and offset back.
     */
    private Rect titleRemindRect = new Rect();
    private Rect broadRemindRect = new Rect();
    private Rect mTitleRect = new Rect();
    private Rect mBroadRect = new Rect();
    private Rect timerRect = new Rect();
    private Rect mWifiRect = new Rect();
    private Rect mSomeGRect = new Rect();
    /**
     * Starts at NoNet, and the constructor replaces it at once through initNetwork.
     */
    private NetType mNetType = NetType.NoNet;

    /**
     * Shared scratch rect reused by every text measurement, so read it straight after the
     * getTextBounds call that filled it.
     */
    private Rect textBounds = new Rect();
    /**
     * Title split into lines by getStandardlength; drawTitle renders at most two of them.
     */
    private List<String> stringinfoList = new ArrayList<String>();

    /**
     * Last countdown value formatted, so timerText is rebuilt only when the remaining seconds
     * change.
     */
    private int lastTimerLeftTime = 0;

    private Typeface thinTypeFace;

    /**
     * Paint text sizes are left unset here and set in onMeasure; only typeface and color are fixed
     * at construction.
     */
    public PlayProgramInfoView(Context context) {
        super(context);
        titleClicked = SharedCfg.getInstance().hasTitleClicked();
        broadcastClicked = SharedCfg.getInstance().hasBroadcastClicked();
        ClockManager.getInstance().addListener(this);
        // Both time paints share this thin font loaded from the app assets.
        thinTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/QingTingThin.ttf");
        minutesPaint.setTypeface(thinTypeFace);
        minutesPaint.setColor(Color.WHITE);

        secondsPaint.setTypeface(thinTypeFace);
        secondsPaint.setColor(Color.WHITE);

        titlePaint.setColor(Color.WHITE);

        broadPaint.setColor(Color.WHITE);

        djPaint.setColor(Color.WHITE);

        timerPaint.setColor(Color.WHITE);

        NetWorkManage.getInstance().addListener(this);
        // Reads the current network type once, so the icon is right before any onNetChanged
        // callback arrives.
        initNetwork();
    }

    /**
     * Acts only when the index is inside the broadcaster list. It persists the first-click flag
     * and dispatches "selectBroadcaster" with the tapped node and an anchor point.
     */
    private void dispatchBroadcastEvent(int sequcence, float relativeX) {
        if (broadcasterNodes != null && broadcasterNodes.size() > 0 && broadcasterNodes.size() > sequcence) {
            if (!broadcastClicked) {
                SharedCfg.getInstance().setBroadcastClicked();
                broadcastClicked = true;
            }

            QTMSGManage.getInstance().sendStatistcsMessage("playview_click", "broadcaster");
            Map<String, Object> sParam = new HashMap<String, Object>();
            // The anchor's x is the nickname's midpoint and its y is the top of the broadcaster
            // row, e.g. 375 - 30 = 345 at reference size.
            Point point = new Point((int) relativeX, standardLayout.height - broadcastersLayout.height);
            sParam.put("point", point);
            sParam.put("djnode", broadcasterNodes.get(sequcence));
            dispatchActionEvent("selectBroadcaster", sParam);
        }
    }

    /**
     * Lays nicknames left to right from the row's left margin. Null or blank nicknames are skipped
     * and take no position slot.
     */
    private void drawBroadcasters(Canvas canvas) {
        if (broadcasterNodes == null || broadcasterNodes.size() == 0) {
            return;
        }
        int height = 0;
        height = standardLayout.height;
        int i = 0;
        int left = broadcastersLayout.leftMargin;
        for (BroadcasterNode broadcaster : broadcasterNodes) {
            String text = broadcaster.nick;
            if (text != null && text.trim().length() > 0) {
                broadPaint.getTextBounds(text, 0, text.length(), textBounds);
                // A baseline of height minus bounds.bottom puts the lowest glyph pixel on the
                // view's bottom edge.
                canvas.drawText(text, left, height - textBounds.bottom, broadPaint);
                //remind 标志
                markPosition(i, left, left + textBounds.width());
                Bitmap remind = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.remind_triangular);
                // Moves the marker to the nickname's right end at its baseline. The reverse offset
                // after drawing restores the rect, so offsets don't pile up across nicknames or
                // frames.
                broadRemindRect.offset(left + textBounds.width(), height - textBounds.bottom);
                canvas.drawBitmap(remind, null, broadRemindRect, mPaint);
                broadRemindRect.offset(-left - textBounds.width(), -height + textBounds.bottom);

                // Advances by the measured width plus the scaled gap, e.g. 80 + 20 at reference
                // size.
                left += textBounds.width() + djSpace;
                i++;
            }
        }
        // i counts drawn nicknames, so the label is skipped when every nickname was blank.
        if (i > 0) {
            djPaint.getTextBounds(dj, 0, dj.length(), textBounds);
            canvas.drawText(dj, left, height - textBounds.bottom, djPaint);
        }
    }

    /**
     * Cellular icons go in mSomeGRect and the Wi-Fi icon in mWifiRect; NoNet leaves the bitmap
     * null, so nothing is drawn.
     */
    private void drawNetType(Canvas canvas) {
        boolean isSoSG = true;
        Bitmap mBitmap = null;
        switch (mNetType) {
            case _2G:
                mBitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.network_2g);
                break;

            case _3G:
                mBitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.network_3g);
                break;
            case _4G:
                mBitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.network_4g);
                break;
            case Wifi:
                mBitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.network_wifi);
                isSoSG = false;
                break;
        }
        if (mBitmap != null) {
            if (isSoSG) {
                canvas.drawBitmap(mBitmap, null, mSomeGRect, mPaint);
            } else {
                canvas.drawBitmap(mBitmap, null, mWifiRect, mPaint);
            }
        }
    }

    /**
     * The baseline equals the minutes text height, so the big digits hang from the top of the
     * view. For example, bounds top -60 and bottom 2 give a baseline of 62.
     */
    private void drawTime(Canvas canvas) {
        minutesPaint.getTextBounds(minutesText, 0, minutesText.length(), textBounds);
        int baseline = textBounds.bottom - textBounds.top;
        canvas.drawText(minutesText, timeLayout.leftMargin, baseline, minutesPaint);
        // The seconds start at the minutes' measured right edge plus its left bearing, and then a
        // scaled gap. They share the baseline, so the smaller digits are bottom-aligned.
        int left = timeLayout.leftMargin + textBounds.right + textBounds.left;
        secondsPaint.getTextBounds(secondsText, 0, secondsText.length(), textBounds);
        canvas.drawText(secondsText, left + timeSpace, baseline, secondsPaint);
        Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.timer_icon);
        // The icon's fixed rect is shifted down so its bottom meets the baseline, then shifted
        // back after drawing.
        timerRect.offset(0, baseline - timerIconLayout.height);
        canvas.drawBitmap(bitmap, null, timerRect, mPaint);
        timerRect.offset(0, -baseline + timerIconLayout.height);
        if (!timerText.equalsIgnoreCase("")) {
            canvas.drawText(timerText, timerRect.right + timeSpace, baseline, timerPaint);
        }
    }

    /**
     * Centres the title lines in the band between top and bottom. For one line,
     * (top+bottom-bounds.top-bounds.bottom)/2 centres the glyph box: top 90, bottom 345, bounds
     * -40..10 gives a baseline of 232, and the box spans 192..242 around 217.
     */
    private void drawTitle(Canvas canvas, int top, int bottom) {
        if (stringinfoList == null || stringinfoList.size() == 0) {
            return;
        }
        if (stringinfoList.size() == 1) {
            String text = stringinfoList.get(0);
            titlePaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, titleLayout.leftMargin, (top + bottom - textBounds.top - textBounds.bottom) / 2, titlePaint);
        } else if (stringinfoList.size() == 2) {
            String text = stringinfoList.get(0);
            titlePaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, titleLayout.leftMargin, (bottom + top) / 2 + (textBounds.top + textBounds.bottom) / 3, titlePaint);
            text = stringinfoList.get(1);
            titlePaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, titleLayout.leftMargin, (bottom + top) / 2 - (textBounds.top + textBounds.bottom) * 4 / 3, titlePaint);
        } else {

            String text = stringinfoList.get(0);
            titlePaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, titleLayout.leftMargin, (bottom + top) / 2 + (textBounds.top + textBounds.bottom) / 3, titlePaint);

            String textSrc = stringinfoList.get(1) + "哈哈";
            String dest = (TextUtils.ellipsize(textSrc, titlePaint, standardLayout.width - titleLayout.leftMargin, TextUtils.TruncateAt.END)).toString();
            canvas.drawText(dest, titleLayout.leftMargin, (bottom + top) / 2 - (textBounds.top + textBounds.bottom) * 4 / 3, titlePaint);
        }
    }

    /**
     * Reads MaxTextWidth and the scaled layouts, so it must run after both are ready; resize calls
     * it last.
     */
    private void generateRect() {
        timeRect.set(timeLayout.leftMargin, timeLayout.topMargin, timeLayout.leftMargin + timeLayout.width, timeLayout.topMargin + timeLayout.height);
        // The timer icon's x is fixed at the time row's left margin plus the reserved time width.
        // Its top is moved per frame in drawTime.
        timerRect.set(timeLayout.leftMargin + MaxTextWidth, timerIconLayout.topMargin, timeLayout.leftMargin + MaxTextWidth + timerIconLayout.width, timerIconLayout.topMargin + timerIconLayout.height);
        //remind 标志
        titleRemindRect.set(0, -labelLayout.height, labelLayout.width, 0);
        broadRemindRect.set(labelLayout.leftMargin / 2, -labelLayout.height, labelLayout.leftMargin / 2 + labelLayout.width, 0);
        // Title hit area is the band between the time row and the broadcaster row, from the title
        // margin to the right edge.
        mTitleRect.set(titleLayout.leftMargin, timeLayout.height, standardLayout.width, standardLayout.height - broadcastersLayout.height);
        mBroadRect.set(broadcastersLayout.leftMargin, standardLayout.height - broadcastersLayout.height, standardLayout.width, standardLayout.height);
        // Both network icons end the Wi-Fi gap to the left of the timer icon, and both use the
        // Wi-Fi layout's margin.
        mWifiRect.set(timerRect.left - wifiLayout.width - wifiLayout.leftMargin, 0, timerRect.left - wifiLayout.leftMargin, wifiLayout.height);
        mSomeGRect.set(timerRect.left - someGLayout.width - wifiLayout.leftMargin, 0, timerRect.left - wifiLayout.leftMargin, someGLayout.height);
    }

    /**
     * Scans slots in order, stopping at the first empty slot or the first hit. The comparisons are
     * strict, so a tap exactly on a span edge matches nothing.
     */
    private void handleBroadcastEvent(float x) {
        for (int i = 0; i < broadcastPosition.length; i++) {
            if (broadcastPosition[i] == null)
                break;
            if (x > broadcastPosition[i].startPositon && x < broadcastPosition[i].endPosition) {
                dispatchBroadcastEvent(i, broadcastPosition[i].getMiddlePoint());
                break;
            }
        }
    }

    private void handleTimerEvent() {
        QTMSGManage.getInstance().sendStatistcsMessage("playview_click", "time");
        // The anchor point is centred horizontally at the bottom of the time row. The "showTimer"
        // update key takes this same path.
        dispatchActionEvent("selectTimer", new Point(standardLayout.width / 2, timeLayout.height));
    }

    /**
     * Persists the first-click flag, then dispatches "selectedTitle" with a centred x, the title's
     * top margin as bottom, and the current node.
     */
    private void handleTitleEvent() {
        if (!titleClicked) {
            SharedCfg.getInstance().setTitleClicked();
            titleClicked = true;
        }

        QTMSGManage.getInstance().sendStatistcsMessage("playview_click", "title");
        Map<String, Object> pMap = new HashMap<String, Object>();
        pMap.put("left", standardLayout.width / 2.0f);
        pMap.put("bottom", (float) titleLayout.topMargin);
        pMap.put("node", currentNode);
        dispatchActionEvent("selectedTitle", pMap);
    }

    /**
     * Tests run in order: title, then broadcasters, then the time row. A point inside the title or
     * broadcaster area never reaches the time test.
     */
    private void handleTouchEvent(float x, float y) {
        // taps on the title or the broadcasters are ignored
        if (mTitleRect.contains((int) x, (int) y)) {
        } else if (mBroadRect.contains((int) x, (int) y)) {
        } else if (timeLayout.getRect().contains((int) x, (int) y)) {
            handleTimerEvent();
        }
    }

    /**
     * Matches the type string without regard to case; any value other than the four known ones
     * maps to NoNet.
     */
    private void initNetwork() {
        String netType = NetWorkManage.getInstance().getNetWorkType();
        if (netType.equalsIgnoreCase("2G")) {
            mNetType = NetType._2G;
        } else if (netType.equalsIgnoreCase("3G")) {
            mNetType = NetType._3G;
        } else if (netType.equalsIgnoreCase("4G")) {
            mNetType = NetType._4G;
        } else if (netType.equalsIgnoreCase("Wifi")) {
            mNetType = NetType.Wifi;
        } else {
            mNetType = NetType.NoNet;
        }
    }

    /**
     * Indexes of five or more are dropped silently, so those nicknames cannot be hit.
     */
    private void markPosition(int seq, float left, float right) {
        if (seq < broadcastPosition.length) {
            broadcastPosition[seq] = new broadPosition(left, right);
        }
    }

    /**
     * Order matters. The gaps are scaled first because getStandardlength and the width sum use
     * timeSpace, and generateRect runs last because it reads MaxTextWidth.
     */
    private void resize() {
        timeSpace = standardLayout.width * TIME_SPACE / STANDARD_WIDTH;
        djSpace = standardLayout.width * DJ_SPACE / STANDARD_WIDTH;
        getStandardlength(title);
        MaxTextWidth = 0;
        minutesPaint.getTextBounds(MaxMinuteText, 0, MaxMinuteText.length(), textBounds);
        // Sums each sample's right edge plus left bearing, plus the gap. For example, 2+150 for
        // minutes and 1+60+4 for seconds reserve 217 pixels.
        MaxTextWidth += textBounds.left + textBounds.right;
        secondsPaint.getTextBounds(MaxSecondText, 0, MaxSecondText.length(), textBounds);
        MaxTextWidth += textBounds.left + textBounds.right + timeSpace;
        generateRect();
    }

    /**
     * Rebuilds the time text from the stored node state without advancing progress. It is used
     * after program, mode and progress changes, and does nothing when no node is set.
     */
    private void updateTime() {
        int time = 0;
        if (currentNode != null) {
            if (playType == ProcessBarView.PLAY_TYPE.ONDEMAND) {
                // On demand, the remaining time is shown, e.g. 1800 - 600 = 1200 seconds formats
                // as "00:20" and ":00". A negative remainder shows as zero.
                time = (int) (totalLength - playProgress);
                if (time < 0) {
                    time = 0;
                }
                int hour = time / 3600;
                int minutes = (time / 60) % 60;
                int seconds = time % 60;
                minutesText = String.format("%02d:%02d", hour, minutes);
                secondsText = String.format(":%02d", seconds);

                if (isShown() && timeRect != null) {
                    invalidate(timeRect);
                }
                if (mState == 0 || mState == 4098 || mState == 4101 || mState == 8192) {
                    return;
                }
            }
            if (playType == ProcessBarView.PLAY_TYPE.REPLAY || playType == ProcessBarView.PLAY_TYPE.LIVE) {
                // Replay and live show start plus progress. The hour is not wrapped at 24, so 3725
                // shows as "01:02" and ":05".
                time = (int) (startTime + playProgress);
                if (time < 0) {
                    time = 0;
                }
                int hour = time / 3600;
                int minutes = (time / 60) % 60;
                int seconds = time % 60;
                minutesText = String.format("%02d:%02d", hour, minutes);
                secondsText = String.format(":%02d", seconds);
                if (isShown() && timeRect != null) {
                    invalidate(timeRect);
                }
                if (mState == 0 || mState == 4098 || mState == 4101 || mState == 8192) {
                    return;
                }
            }
        }
    }

    /**
     * Handles each clock tick with its time in epoch seconds. It first refreshes the countdown
     * text, then formats and advances program progress, or shows the wall clock for live play or
     * when no node is set.
     */
    private void updateTime(int time) {
        if (timerAvailable) {
            ClockManager cm = ClockManager.getInstance();
            if (cm.getTimerAvailable()) {
                int timerLeft = cm.getTimerLeft();
                if (timerLeft < 0)
                    timerLeft = 0;
                // The countdown is clamped at zero and reformatted only when the remaining seconds
                // change.
                if (timerLeft != lastTimerLeftTime) {
                    lastTimerLeftTime = timerLeft;
                    // Three minute digits from 100 minutes up: 6005 seconds gives "100:05", while
                    // 125 gives "02:05".
                    if (lastTimerLeftTime / 60 >= 100) {
                        timerText = String.format("%03d:%02d", lastTimerLeftTime / 60, lastTimerLeftTime % 60);
                    } else {
                        timerText = String.format("%02d:%02d", lastTimerLeftTime / 60, lastTimerLeftTime % 60);
                    }
                    if (lastTimerLeftTime == 10) {
                    }
                }
            }
        }
        // The ONDEMAND and REPLAY blocks below are exclusive because playType holds one value.
        // Each formats from the current progress before advancing it.
        if (currentNode != null && playType != ProcessBarView.PLAY_TYPE.LIVE) {
            if (playType == ProcessBarView.PLAY_TYPE.ONDEMAND) {
                time = (int) (totalLength - playProgress);
                if (time < 0) {
                    time = 0;
                }
                int hour = time / 3600;
                int minutes = (time / 60) % 60;
                int seconds = time % 60;
                minutesText = String.format("%02d:%02d", hour, minutes);
                secondsText = String.format(":%02d", seconds);

                if (isShown() && timeRect != null) {
                    invalidate(timeRect);
                }
                if (mState == 0 || mState == 4098 || mState == 4101 || mState == 8192) {
                    return;
                }
                // Each tick adds one second of progress, unless the status check above returned
                // first.
                playProgress++;
            }
            if (playType == ProcessBarView.PLAY_TYPE.REPLAY) {
                time = (int) (startTime + playProgress);
                if (time < 0) {
                    time = 0;
                }
                int hour = time / 3600;
                int minutes = (time / 60) % 60;
                int seconds = time % 60;
                minutesText = String.format("%02d:%02d", hour, minutes);
                secondsText = String.format(":%02d", seconds);
                if (isShown() && timeRect != null) {
                    invalidate(timeRect);
                }
                if (mState == 0 || mState == 4098 || mState == 4101 || mState == 8192) {
                    return;
                }
                playProgress++;
            }
        } else {
            // The tick's epoch seconds become milliseconds and are read as hour, minute and second
            // of day in the default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time * 1000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            minutesText = String.format("%02d:%02d", hour, minutes);
            secondsText = String.format(":%02d", seconds);
            if (isShown() && timeRect != null) {
                invalidate(timeRect);
            }
        }
    }

    /**
     * Emptiness and text size are judged on the title field, while the split uses the parameter;
     * callers pass the title. The text size steps down to 90% and then 80% of the row height, and
     * the 80% size is not checked again.
     */
    public void getStandardlength(String str) {
        if (title == null || title.equalsIgnoreCase("")) {
            return;
        }
        // Resets the blink counters whenever the title is measured again.
        remind_blink_cnt = 0;
        remind_blink = true;
        titlePaint.setTextSize(titleLayout.height);
        titlePaint.getTextBounds(title, 0, title.length(), textBounds);
        // The width limit is the view width less the title margin and gap, e.g. 480 - 32 - 3 = 445
        // at reference size.
        if (textBounds.width() > (standardLayout.width - titleLayout.leftMargin) - timeSpace) {
            titlePaint.setTextSize(titleLayout.height * 0.9f);
            titlePaint.getTextBounds(title, 0, title.length(), textBounds);
            if (textBounds.width() > (standardLayout.width - titleLayout.leftMargin) - timeSpace) {
                titlePaint.setTextSize(titleLayout.height * 0.8f);
            }
        }

        stringinfoList.clear();
        int end = 0;
        int start = 0;
        int len = str.length();

        // split the text into lines that fit the available width
        while (true) {
            if (len == 0) {
                break;
            }
            // A one-character title is kept whole without measuring.
            if (len == 1) {
                stringinfoList.add(str);
                break;
            }
            // Once end reaches the length, the rest from start becomes the last line.
            if (end == len) {
                String strinfo = str.substring(start, end);
                stringinfoList.add(strinfo);
                break;
            }
            end++;
            titlePaint.getTextBounds(str, start, end, textBounds);
            if (textBounds.width() > (standardLayout.width - titleLayout.leftMargin) - timeSpace) {
                String strinfo = str.substring(start, end - 1);
                stringinfoList.add(strinfo);
                start = end - 1;
            }
        }
    }

    /**
     * Forwards each clock tick, so the displayed time and countdown refresh at the tick rate.
     */
    @Override
    public void onClockTime(int time) {
        updateTime(time);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the draw filter from leaking to other drawing on this canvas.
        // Items drawn later sit above earlier ones.
        canvas.save();
        canvas.setDrawFilter(filter);
        drawTime(canvas);
        // The title gets the band between the bottom of the time row and the top of the
        // broadcaster row.
        drawTitle(canvas, timeLayout.height, standardLayout.height - broadcastersLayout.height);
        drawBroadcasters(canvas);
        drawNetType(canvas);
        canvas.restore();
    }

    /**
     * Sizes come from the specs regardless of mode. The frame is scaled first because the child
     * layouts scale against it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        standardLayout.scaleToBounds(w, h);
        timeLayout.scaleToBounds(standardLayout);
        titleLayout.scaleToBounds(standardLayout);
        broadcastersLayout.scaleToBounds(standardLayout);
        labelLayout.scaleToBounds(standardLayout);

        timerIconLayout.scaleToBounds(standardLayout);
        wifiLayout.scaleToBounds(standardLayout);
        someGLayout.scaleToBounds(standardLayout);

        // At reference size the 90-high time row gives minutes at 112.5 and seconds at 58.5. These
        // sizes must be set before resize measures the sample digits.
        minutesPaint.setTextSize(timeLayout.height * 1.25f);
        secondsPaint.setTextSize(timeLayout.height * 0.65f);
        titlePaint.setTextSize(titleLayout.height);
        broadPaint.setTextSize(broadcastersLayout.height);
        djPaint.setTextSize(broadcastersLayout.height * 0.7f);
        timerPaint.setTextSize(timerIconLayout.height * 0.85f);
        resize();
        // The reported size is the scaled frame, which may differ from the offered width and
        // height.
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    /**
     * Uses the same mapping as initNetwork, then redraws the whole view.
     */
    @Override
    public void onNetChanged(String netType) {
        if (netType.equalsIgnoreCase("2g")) {
            mNetType = NetType._2G;
        } else if (netType.equalsIgnoreCase("3g")) {
            mNetType = NetType._3G;
        } else if (netType.equalsIgnoreCase("4g")) {
            mNetType = NetType._4G;
        } else if (netType.equalsIgnoreCase("wifi")) {
            mNetType = NetType.Wifi;
        } else {
            mNetType = NetType.NoNet;
        }
        invalidate();
    }

    /**
     * Clock list refreshes and clock firings cause no change in this view.
     */
    @Override
    public void onRefresh(List<Clock> lstClk) {
    }

    @Override
    public void onTime(Clock clk) {
    }

    @Override
    public void onTimeStart(Clock clk) {
        // type 2 is the timer clock
        if (clk.type == 2) {
            timerAvailable = true;
        }
    }

    /**
     * Only the type 2 clock matters here. Its stop clears the countdown, redraws, and dispatches
     * the "QTquit" action with no parameters.
     */
    @Override
    public void onTimeStop(Clock clk) {
        if (clk.type == 2) {
            timerAvailable = false;
            timerText = "";
            invalidate();
            EventDispacthManager.getInstance().dispatchAction("QTquit", null);
        }
    }

    /**
     * Clears the countdown like a timer stop, but dispatches no action.
     */
    @Override
    public void onTimerRemoved() {
        timerAvailable = false;
        timerText = "";
        invalidate();
    }

    /**
     * Returning true for every action keeps the gesture coming to this view; without accepting the
     * down event, no ACTION_UP would arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                isSeleted = false;
                invalidate();
                handleTouchEvent(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                isSeleted = false;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Keys match without regard to case. Node keys are ignored when the node equals the current
     * one, and progress keys change playProgress and refresh the time text.
     */
    @Override
    public void update(String key, Object value) {
        if (key.equalsIgnoreCase("program") || key.equalsIgnoreCase("program_temp")) {
            Node node = (Node) value;
            if (currentNode == null || !currentNode.equals(node)) {
                currentNode = (Node) value;
                // Only nodes named "program" refresh the title, broadcasters, duration and start.
                // Other nodes just become current and trigger a time refresh.
                if (currentNode.nodeName.equalsIgnoreCase("program")) {
                    ProgramNode proNode = (ProgramNode) currentNode;
                    title = proNode.title;
                    getStandardlength(title);
                    broadcasterNodes = proNode.mLstBroadcasters;
                    totalLength = proNode.getDuration();
                    startTime = proNode.startTime();
                    playProgress = 0;
                    // Play type rules: normal play is live; replay gives REPLAY for channel type 0
                    // and ONDEMAND otherwise; unknown gives LIVE for channel type 0 and ONDEMAND
                    // otherwise.
                    switch (InfoManager.getInstance().root().currentPlayMode()) {
                        case NORMALPLAY:
                            playType = ProcessBarView.PLAY_TYPE.LIVE;
                            break;
                        case REPLAY:
                            if (proNode.channelType == 0) {
                                playType = ProcessBarView.PLAY_TYPE.REPLAY;
                            } else {
                                playType = ProcessBarView.PLAY_TYPE.ONDEMAND;
                            }
                            break;
                        case UNKNOWN:
                            if (proNode.channelType == 0) {
                                playType = ProcessBarView.PLAY_TYPE.LIVE;
                            } else {
                                playType = ProcessBarView.PLAY_TYPE.ONDEMAND;
                            }
                            break;
                    }
                }
                updateTime();
                invalidate();
            }
        } else if (key.equalsIgnoreCase("ondemandProgram")) {
            Node node = (Node) value;
            if (currentNode == null || !currentNode.equals(node)) {
                currentNode = (Node) value;
                // Forced to ONDEMAND before the node name is checked, so any node arriving under
                // this key counts down.
                playType = ProcessBarView.PLAY_TYPE.ONDEMAND;
                if (currentNode.nodeName.equalsIgnoreCase("ondemandProgram")) {
                    OnDemandProgramNode proNode = ((OnDemandProgramNode) currentNode);
                    // Downloaded programs show no broadcasters: an empty list takes the place of the
                    // one shown, which stays the previous program's own.
                    if (proNode.type != null && proNode.type.equalsIgnoreCase("DownloadProgram")) {
                        title = proNode.title;
                        getStandardlength(title);
                        if (broadcasterNodes != null) {
                            broadcasterNodes = new ArrayList<BroadcasterNode>();
                        }
                    } else {
                        title = proNode.title;
                        getStandardlength(title);
                        List<BroadcasterNode> lstBroadcasters = new ArrayList<BroadcasterNode>();
                        // A fresh broadcaster list is built from the parent album's authors. This
                        // needs the parent to be an AlbumNode.
                        Iterator<AuthorItem> authors = ((AlbumNode) currentNode.parent).lstBroadcasters.iterator();
                        while (authors.hasNext()) {
                            BroadcasterNode broadcaster = new BroadcasterNode();
                            broadcaster.updateInfoByAuthor(authors.next());
                            lstBroadcasters.add(broadcaster);
                        }
                        broadcasterNodes = lstBroadcasters;
                    }
                    totalLength = proNode.getDuration();
                    playProgress = 0;
                }
                updateTime();
                invalidate();
            }
        } else if (key.equalsIgnoreCase("refreshTime")) {
            // A fraction of the total, e.g. 0.25 of 1800 gives 450 seconds of progress.
            float percent = (Float) value;
            playProgress = (long) (percent * totalLength);
            updateTime();
        } else if (key.equalsIgnoreCase("refreshSeek")) {
            // Only the stored progress and an invalidate of the time row happen here; the text
            // picks up the new value at the next updateTime call.
            long time = (Long) value;
            playProgress = time;
            if (timeRect != null) {
                invalidate(timeLayout.getRect());
            }
        } else if (key.equalsIgnoreCase("playStatus")) {
            mState = (Integer) value;
        } else if (key.equalsIgnoreCase("playModechanged")) {
            // Re-derives playType with the same rules used when a program arrives, keeping the
            // current progress.
            if (currentNode != null) {
                if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                    playType = ProcessBarView.PLAY_TYPE.ONDEMAND;
                    updateTime();
                    invalidate();
                } else if (currentNode.nodeName.equalsIgnoreCase("program")) {
                    ProgramNode proNode = (ProgramNode) currentNode;
                    switch (InfoManager.getInstance().root().currentPlayMode()) {
                        case NORMALPLAY:
                            playType = ProcessBarView.PLAY_TYPE.LIVE;
                            break;
                        case REPLAY:
                            if (proNode.channelType == 0) {
                                playType = ProcessBarView.PLAY_TYPE.REPLAY;
                            } else {
                                playType = ProcessBarView.PLAY_TYPE.ONDEMAND;
                            }
                            break;
                        case UNKNOWN:
                            if (proNode.channelType == 0) {
                                playType = ProcessBarView.PLAY_TYPE.LIVE;
                            } else {
                                playType = ProcessBarView.PLAY_TYPE.ONDEMAND;
                            }
                            break;
                    }
                    updateTime();
                    invalidate();
                }
            }
        } else if (key.equalsIgnoreCase("showTimer")) {
            // Opens the timer the same way a tap on the time row does.
            handleTimerEvent();
        }
    }

    /**
     * NoNet has no icon in drawNetType.
     */
    private enum NetType {
        _2G, _3G, _4G, Wifi, NoNet
    }
}
