/*
 * Draws a horizontal playback bar with a draggable thumb and start and end time labels, and keeps
 * the thumb in step with playback. Progress is driven by clock ticks from ClockManager and by
 * update() calls that set the current node, the play mode and the pause state. Each tick runs
 * changeProcess, which moves currentPlayPosition (pixels along the track) and buttonPosition
 * (fraction of the track) and mirrors the time into PlayProcessSyncUtil; onDraw then paints from
 * those fields. A drag moves the thumb through setPosition(float), and on release doEvent
 * dispatches either a replay point or a seek. The listeners registered in the constructor are
 * removed in close().
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.utils.TouchActionAnalyzer;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.alarm.ClockManager;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.Clock;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.PlayedMetaData;
import fm.qingting.kadai.qtradio.model.PlayedMetaInfo;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.RootNode;
import fm.qingting.kadai.utils.PlayProcessSyncUtil;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ProcessBarView extends ViewImpl implements ClockManager.IClockListener, RootNode.IInfoUpdateEventListener {

    /**
     * Root layout in a 480x94 design space; the track and bar layouts are its children and are
     * rescaled from it in onMeasure.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480,
            94, 480, 94, 0, 0, ViewLayout.FILL);
    private ViewLayout processLayout = standardLayout.createChildLT(368, 8, 0, 0,
            ViewLayout.SCALE_FLAG_SLTCW);
    private ViewLayout barLayout = processLayout.createChildLT(366, 6, 0, 0,
            ViewLayout.SCALE_FLAG_SLTCW);
    /**
     * The time and icon layouts use the same 480x94 bounds but are not children, so onMeasure
     * scales each of them against standardLayout explicitly.
     */
    private ViewLayout timeLayout = ViewLayout.createViewLayoutWithBoundsLT(200, 30, 480, 94, 10, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private ViewLayout iconLayout = ViewLayout.createViewLayoutWithBoundsLT(30, 30, 480, 94, 0, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);

    private DrawFilter filter = SkinManager.getInstance().getDrawFilter();

    /**
     * Mode that decides how changeProcess advances the thumb; the progress bubble (showPop,
     * refreshPop) is only used for REPLAY and ONDEMAND.
     */
    public enum PLAY_TYPE {
        LIVE, ONDEMAND, REPLAY;

        /**
         * LIVE and ONDEMAND share color_light and REPLAY gets color_yellow; since each of the
         * three constants has its own case, grey is only the initial value.
         */
        public int getColor() {
            int color_light = 0xffb3fffc;
            int color_yellow = 0xffd98e4e;
            int color_grey = 0xffa9a9a9;
            int color = color_grey;

            switch (this) {
                case LIVE:
                case ONDEMAND:
                    color = color_light;
                    break;
                case REPLAY:
                    color = color_yellow;
                    break;
                default:
                    color = color_grey;
                    break;
            }

            return color;
        }

        /**
         * Each constant maps to its own label; the pause label is only the initial value, because
         * all three constants have a case.
         */
        public String getType() {
            String live = "直播";
            String replay = "回听";
            String ondemand = "点播";
            String pause = "暂停";
            String type = pause;

            switch (this) {
                case LIVE:
                    type = live;
                    break;
                case ONDEMAND:
                    type = ondemand;
                    break;
                case REPLAY:
                    type = replay;
                    break;
                default:
                    type = pause;
            }

            return type;
        }
    }

    /**
     * One Point instance is reused and passed to every "buttonPosition" and "popReplay" event, so
     * receivers get the same object each time.
     */
    private final Point mProcessPoint = new Point();
    private Paint bitMapPaint = new Paint();
    private Paint timePaint = new Paint();
    private Paint livePaint = new Paint();

    /**
     * currentPlayPosition is the thumb offset in pixels from the track's left edge, in the range 0
     * to getMoveLength(); currentLoadedPosition is the furthest offset playback may reach, and
     * doEvent pulls seeks back to it.
     */
    private float currentPlayPosition = 0;
    private float currentLoadedPosition = 0;

    private Paint processPaint = new Paint();
    private Paint processBgPaint = new Paint();

    private PLAY_TYPE currentType = PLAY_TYPE.LIVE;

    private Node currentNode = null;

    /**
     * pausing comes from "playStatus" updates and stops ONDEMAND and REPLAY ticks; hasMoved
     * records that a drag passed the move threshold, so a plain tap on the thumb never seeks.
     */
    private boolean pausing = false;
    private boolean hasMoved = false;

    private Rect mBackRect = new Rect();
    private Rect iconRect = new Rect();

    /**
     * Bubble countdown: while isTiming is set, each clock tick raises timeCnt, and reaching
     * timeLength (5 ticks) hides the bubble.
     */
    private boolean isTiming = false;
    private int timeCnt = 0;
    private final int timeLength = 5;

    /**
     * Sets the fill and text paints, then subscribes to clock ticks and to info update id 1;
     * close() removes both subscriptions.
     */
    public ProcessBarView(Context context) {
        super(context);

        processPaint.setColor(0xffb3fffc);
        processBgPaint.setColor(0xFF000000);

        processPaint.setStyle(Paint.Style.FILL);
        processBgPaint.setStyle(Paint.Style.FILL);
        timePaint.setColor(0xFFFFFFFF);
        livePaint.setColor(0xffff4d4d);

        ClockManager.getInstance().addListener(this);
        InfoManager.getInstance().root().registerInfoUpdateListener(this, 1);
    }

    /**
     * Undoes the two registrations made in the constructor before the base class closes the view.
     */
    @Override
    public void close(boolean animated) {
        InfoManager.getInstance().root().unRegisterInfoUpdateListener(1, this);
        ClockManager.getInstance().removeListener(this);
        super.close(animated);
    }

    /**
     * Runs once per clock tick from onClockTime and advances the progress according to
     * currentType; nothing happens until update() has supplied a node.
     */
    private void changeProcess() {

        if (currentNode != null) {
            switch (currentType) {
                case LIVE: {

                    // LIVE progress comes from the wall clock: seconds since midnight minus the
                    // program start, divided by its duration. Example: start 36000, duration 3600,
                    // time 10:30:00 gives 37800, so 0.5, which is 184 px on an unscaled 368 px
                    // track. The fraction is capped at 1 but not at 0; drawBar raises a negative
                    // loaded position to 0.
                    if (currentNode.nodeName.equalsIgnoreCase("program")) {
                        ProgramNode node = (ProgramNode) currentNode;
                        int startsecond = node.startTime();
                        long duration = node.getDuration();
                        Calendar c = Calendar.getInstance();
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);
                        int second = c.get(Calendar.SECOND);
                        int seconds = hour * 3600 + minute * 60 + second;
                        float percent = (float) (seconds - startsecond) / (float) duration;
                        if (percent > 1) {
                            percent = 1;
                        }
                        currentLoadedPosition = percent * getMoveLength();

                        // During a drag the thumb stays where the finger put it and only the
                        // loaded edge follows the clock; otherwise the thumb snaps to the live
                        // edge and the fraction is pushed to the sync util.
                        if (!inTouchMotion) {
                            currentPlayPosition = currentLoadedPosition;
                            buttonPosition = currentPlayPosition / getMoveLength();
                            PlayProcessSyncUtil.getInstance().setCurrentPlayTime(buttonPosition);
                        }
                    }
                    // Repaints only when the view is shown, so ticks on a hidden view just update
                    // state.
                    if (isShown())
                        invalidate();
                    break;
                }
                // ONDEMAND adds one time unit's share of the track per tick: track width divided
                // by the sync util's total length. Example: total 600 on a 368 px track gives
                // about 0.613 px per tick. A total of 0 skips the advance.
                case ONDEMAND: {
                    // Returning while paused skips the tick completely, including the repaint.
                    if (pausing) {
                        return;
                    }

                    if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                        // An on-demand program is fully available, so the whole track counts as
                        // loaded.
                        currentLoadedPosition = getMoveLength();
                    }
                    if (PlayProcessSyncUtil.getInstance().getTotalLength() != 0) {
                        float size = getMoveLength() / (float) PlayProcessSyncUtil.getInstance().getTotalLength();
                        currentPlayPosition += size;
                        buttonPosition = currentPlayPosition / getMoveLength();
                        PlayProcessSyncUtil.getInstance().incCurrentPlayTime();
                    }
                    if (isShown()) {
                        refreshPop((int) (currentPlayPosition) + getLeftMargin());
                        invalidate();
                    }
                    break;
                }
                // REPLAY uses the same clock-based loaded edge as LIVE and the same per-tick
                // advance as ONDEMAND; pausing stops both.
                case REPLAY: {
                    if (pausing) {
                        return;
                    }
                    if (currentNode.nodeName.equalsIgnoreCase("program")) {
                        ProgramNode node = (ProgramNode) currentNode;

                        int startsecond = node.startTime();
                        long duration = node.getDuration();
                        Calendar c = Calendar.getInstance();
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);
                        int second = c.get(Calendar.SECOND);
                        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

                        int seconds = hour * 3600 + minute * 60 + second;
                        float percent = (float) (seconds - startsecond) / (float) duration;

                        if (percent > 1) {
                            percent = 1;
                        }
                        currentLoadedPosition = percent * getMoveLength();
                        // When the root is not in instant replay, the whole program is treated as
                        // loaded instead of only the part already broadcast.
                        if (!InfoManager.getInstance().root().isInstantReplay()) {
                            currentLoadedPosition = getMoveLength();
                        }
                        if (PlayProcessSyncUtil.getInstance().getTotalLength() != 0) {
                            float size = getMoveLength() / (float) PlayProcessSyncUtil.getInstance().getTotalLength();
                            currentPlayPosition += size;
                            buttonPosition = currentPlayPosition / getMoveLength();
                            PlayProcessSyncUtil.getInstance().incCurrentPlayTime();
                        }
                        if (isShown()) {
                            refreshPop((int) (currentPlayPosition) + getLeftMargin());
                            invalidate();
                        }

                    } else if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                        // On-demand nodes in REPLAY mode are fully loaded; this branch advances
                        // currentPlayPosition and the sync counter, but buttonPosition keeps its
                        // previous value.
                        currentLoadedPosition = getMoveLength();

                        if (PlayProcessSyncUtil.getInstance().getTotalLength() != 0) {
                            float size = getMoveLength() / (float) PlayProcessSyncUtil.getInstance().getTotalLength();
                            currentPlayPosition += size;
                            PlayProcessSyncUtil.getInstance().incCurrentPlayTime();
                        }
                        if (isShown()) {
                            refreshPop((int) (currentPlayPosition) + getLeftMargin());
                            invalidate();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * For "buttonPosition" it returns the thumb centre's x measured from the icon layout's left
     * margin: track margin minus icon margin, plus the pixel offset, plus half the icon width.
     * Other keys go to the base class.
     */
    @Override
    public Object getValue(String key, Object extra) {
        if (key.equalsIgnoreCase("buttonPosition")) {
            return Float.valueOf((float) processLayout.leftMargin - iconLayout.leftMargin + currentPlayPosition + iconLayout.width / 2);
        }
        return super.getValue(key, extra);
    }

    /**
     * The bubble countdown is checked before the progress advances. Example: after
     * "startBubbleTimer", the fifth tick dispatches "hideBubble" and resets the counter.
     */
    @Override
    public void onClockTime(int clockId) {
        if (isTiming) {
            timeCnt++;
            if (timeCnt == timeLength) {
                dispatchActionEvent("hideBubble", null);
                isTiming = false;
                timeCnt = 0;
            }
        }
        changeProcess();
    }

    /**
     * Painting order matters: the background goes first, then the filled bar and thumb over it,
     * then the time labels on top. save and restore keep the draw filter from outlasting this
     * draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.setDrawFilter(filter);
        Resources resource = getContext().getResources();

        drawBackground(canvas);
        drawBar(canvas, resource);
        drawTime(canvas);

        BitmapResourceCache.getInstance().saveResourceCache(this);
        canvas.restore();
    }

    /**
     * Only info id 1 is handled, which is the id registered in the constructor.
     */
    @Override
    public void onInfoUpdated(int infoId) {
        if (infoId == 1) {

            Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
            if (node != null) {
                // The program id is taken from either node kind; for other node kinds id stays
                // null when it is passed to getPlayedMeta.
                String id = null;
                if (node.nodeName.equalsIgnoreCase("program")) {
                    id = ((ProgramNode) node).programId;
                } else if (node.nodeName.equalsIgnoreCase("ondemandprogram")) {
                    id = ((OnDemandProgramNode) node).programId;
                }
                PlayedMetaData info = PlayedMetaInfo.getInstance().getPlayedMeta(id);
                // When a saved playback record exists, the thumb jumps to its position,
                // "refreshTime" carries the new fraction, and a toast is shown.
                if (info != null) {
                    setPosition(info.position);
                    dispatchActionEvent("refreshTime", buttonPosition);
                    Toast.makeText(getContext(), "从上次停止的地方开始播放", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * The root is scaled to the measured size first, because every other layout is scaled from it
     * or from processLayout; generateRect and the text sizes read the scaled values, so they must
     * come after.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        standardLayout.scaleToBounds(w, h);
        processLayout.scaleToBounds(standardLayout);
        iconLayout.scaleToBounds(standardLayout);
        timeLayout.scaleToBounds(standardLayout);
        barLayout.scaleToBounds(processLayout);
        generateRect();
        // Both label paints use text half as tall as the scaled time row.
        livePaint.setTextSize(timeLayout.height * 0.5f);
        timePaint.setTextSize(timeLayout.height * 0.5f);
        super.onMeasure(standardLayout.width, standardLayout.height);
    }

    /**
     * Left empty; progress is driven only by onClockTime.
     */
    @Override
    public void onRefresh(List<Clock> currentClocks) {

    }

    @Override
    public void onTime(Clock c) {

    }

    @Override
    public void onTimeStart(Clock c) {

    }

    @Override
    public void onTimeStop(Clock c) {

    }

    @Override
    public void onTimerRemoved() {

    }

    /**
     * Always returns true, so the view keeps receiving the rest of the gesture after ACTION_DOWN.
     * touchActionAnalyzer samples every event before the switch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchActionAnalyzer.sampleAction(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE: {
                hasMoved = false;
                break;
            }
            // Stores the start x and fraction so later moves are relative, opens the bubble, and
            // arms the drag only when the touch lands in a window around the thumb. Example:
            // margin 56, icon 30 and offset 100 give a window from 141 to 201, exclusive.
            case MotionEvent.ACTION_DOWN: {
                hasMoved = false;
                touchX = event.getX();
                touchPosition = buttonPosition;

                showPop((int) (currentPlayPosition) + getLeftMargin());

                if (touchX > getLeftMargin() + iconLayout.width / 2 + currentPlayPosition - iconLayout.width
                        && touchX < getLeftMargin() + currentPlayPosition + iconLayout.width + iconLayout.width / 2) {
                    inTouchMotion = true;
                }
                break;
            }
            // A seek only happens when the drag began on the thumb and passed the move threshold;
            // the bubble is asked to close slowly on every release.
            case MotionEvent.ACTION_UP: {
                if (inTouchMotion) {

                    if (hasMoved) {
                        doEvent();
                    }
                    inTouchMotion = false;
                }
                hasMoved = false;
                dispatchActionEvent("cancelPopSlowly", null);
                break;
            }
            // Ignored unless ACTION_DOWN armed the drag.
            case MotionEvent.ACTION_MOVE: {
                if (inTouchMotion) {
                    final int processLength = getMoveLength();
                    float delta = event.getX() - touchX;
                    // The threshold uses integer division, so an unscaled 480 px root gives 9 px.
                    if (!hasMoved && Math.abs(delta) > standardLayout.width / 50) {
                        hasMoved = true;
                    }
                    // The new fraction is the start fraction plus the finger's travel over the
                    // track width. Example: start 0.25 and 92 px on a 368 px track gives 0.5.
                    // setPosition discards results outside the track.
                    float percentage = delta / processLength + touchPosition;
                    isSeek = true;
                    setPosition(percentage);
                }
                break;
            }
            // A cancelled gesture closes the bubble and clears hasMoved, but does not seek.
            case MotionEvent.ACTION_CANCEL: {
                dispatchActionEvent("cancelPopSlowly", null);
                hasMoved = false;
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * mBackRect is the centred track rectangle built in generateRect.
     */
    private void drawBackground(Canvas canvas) {
        canvas.drawRect(mBackRect, processBgPaint);
    }

    /**
     * start places the thumb's left edge half an icon before the bar's first pixel, so the thumb
     * centre sits at bar start plus currentPlayPosition. Unscaled example: 56 + 1 - 15 = 42, so an
     * offset of 100 puts the thumb at 142.
     */
    private void drawBar(Canvas canvas, Resources resource) {
        int start = getLeftMargin() + (processLayout.width - barLayout.width) / 2 - iconLayout.width / 2;
        // Clamps a negative loaded edge, which LIVE produces when the clock is before the program
        // start.
        if (currentLoadedPosition < 0) {
            currentLoadedPosition = 0;
        }

        drawButton(canvas, resource, (int) (start + currentPlayPosition));
    }

    /**
     * y is the thumb's left x coordinate. It is clamped so the thumb centre stays within the
     * track; unscaled, that is 41 to 409.
     */
    private void drawButton(Canvas canvas, Resources resource, int y) {
        if (y < (standardLayout.width - processLayout.width - iconLayout.width) / 2) {
            y = (standardLayout.width - processLayout.width - iconLayout.width) / 2;
        }
        if (y > (standardLayout.width + processLayout.width - iconLayout.width) / 2) {
            y = (standardLayout.width + processLayout.width - iconLayout.width) / 2;
        }

        // The filled part runs from the bar's left edge to the thumb centre, at the bar's height
        // and vertically centred.
        canvas.drawRect(getLeftMargin() + (processLayout.width - barLayout.width) / 2, (standardLayout.height - barLayout.height) / 2, y + iconLayout.width / 2, (standardLayout.height + barLayout.height) / 2, processPaint);

        Bitmap button = BitmapResourceCache.getInstance().getResourceCache(this.getResources(), this, R.drawable.play_process_control);
        // iconRect is kept at x 0 by generateButtonRect, so it is shifted for this draw and
        // shifted back afterwards.
        iconRect.offset(y, 0);
        canvas.drawBitmap(button, null, iconRect, bitMapPaint);
        iconRect.offset(-y, 0);
    }

    /**
     * The left label sits at the time margin, and the right label is right-aligned to the mirrored
     * margin.
     */
    private void drawTime(Canvas canvas) {
        if (currentNode != null) {
            String leftTime = getLeftTime();
            timePaint.getTextBounds(leftTime, 0, leftTime.length(), mTextBound);
            // The baseline (height - top - bottom) / 2 centres the text bounds vertically.
            // Example: height 94 with top -20 and bottom 0 gives baseline 57, so the text spans 37
            // to 57 around the middle at 47.
            canvas.drawText(leftTime, timeLayout.leftMargin, (standardLayout.height - mTextBound.top - mTextBound.bottom) / 2, timePaint);
            String rightTime = getRightTime();
            timePaint.getTextBounds(rightTime, 0, rightTime.length(), mTextBound);
            canvas.drawText(rightTime, standardLayout.width - timeLayout.leftMargin - mTextBound.width(), (standardLayout.height - mTextBound.top - mTextBound.bottom) / 2, timePaint);
        }
    }

    private Rect mTextBound = new Rect();

    /**
     * Formats a count of seconds as HH:MM:SS from one hour up, otherwise as MM:SS. Example: 3725
     * becomes 01:02:05 and 125 becomes 02:05; a negative hour count gives an empty string.
     */
    private String durationToStr(int duration) {
        String strDuration;
        int hours = duration / 3600;
        int minutes = (duration / 60) % 60;
        int seconds = duration % 60;
        if (hours > 0) {
            strDuration = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else if (hours < 0) {
            strDuration = "";
        } else {
            strDuration = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
        return strDuration;
    }

    /**
     * Must run after the layouts are scaled: it builds the centred track rectangle and the thumb
     * rectangle from the scaled sizes.
     */
    private void generateRect() {
        mBackRect.set((standardLayout.width - processLayout.width) / 2, (standardLayout.height - processLayout.height) / 2, (standardLayout.width + processLayout.width) / 2, (standardLayout.height + processLayout.height) / 2);
        generateButtonRect();
    }

    private void generateButtonRect() {
        // Replaces iconRect with a rectangle at x 0, vertically centred; drawButton moves it
        // horizontally while drawing.
        iconRect = iconLayout.getRect(0, (standardLayout.height - iconLayout.height) / 2);
    }

    /**
     * Formats the sync util's current play time with the same rules as durationToStr.
     */
    private String getCurrentTime() {
        String hour = null;
        int currentTime = PlayProcessSyncUtil.getInstance().getCurrentPlayTime();
        int h = currentTime / 3600;
        int m = (currentTime / 60) % 60;
        int s = currentTime % 60;
        if (h > 0) {
            hour = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        } else if (h < 0) {
            hour = "";
        } else {
            hour = String.format(Locale.US, "%02d:%02d", m, s);
        }
        return hour;
    }

    /**
     * Horizontal inset that centres the track, for example (480 - 368) / 2 = 56 unscaled.
     */
    private int getLeftMargin() {
        return (standardLayout.width - processLayout.width) / 2;
    }

    /**
     * A program whose play status is 1 shows its broadcast start time; on-demand nodes and all
     * other cases show "00:00", which also replaces a null or empty time.
     */
    private String getLeftTime() {
        String text = "00:00";
        if (currentNode == null) {

        } else if (currentNode.nodeName.equalsIgnoreCase("program")
                && ((ProgramNode) currentNode).getCurrPlayStatus() == 1) {
            text = ((ProgramNode) currentNode).broadcastTime;
        }
        if (currentNode != null && currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
            text = "00:00";
        }
        if (text == null) {
            text = "00:00";
        } else if (text.equalsIgnoreCase("")) {
            text = "00:00";
        }
        return text;
    }

    /**
     * Only program nodes get a formatted total length from the sync util; other nodes, and no
     * node, give an empty string.
     */
    private String getLendthTime() {
        String hour = null;

        if (currentNode == null) {
            hour = "";
        } else if (currentNode.nodeName.equalsIgnoreCase("program")) {
            int duration = PlayProcessSyncUtil.getInstance().getTotalLength();

            int h = duration / 3600;
            int m = (duration / 60) % 60;
            int s = duration % 60;
            if (h > 0) {
                hour = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
            } else if (h < 0) {
                hour = "";
            } else {
                hour = String.format(Locale.US, "%02d:%02d", m, s);
            }
        } else {
            hour = "";
        }

        return hour;
    }

    /**
     * The track width is the pixel range of currentPlayPosition: a fraction times this gives
     * pixels, and pixels divided by this give the fraction.
     */
    private int getMoveLength() {
        return processLayout.width;
    }

    /**
     * A program with play status 1 shows its broadcast end time; other programs and on-demand
     * nodes show their formatted duration. Other node kinds keep "0:01".
     */
    private String getRightTime() {
        String text = "0:01";
        if (currentNode == null) {


        } else if (currentNode.nodeName.equalsIgnoreCase("program")) {
            ProgramNode node = (ProgramNode) currentNode;
            if (node.getCurrPlayStatus() == 1) {
                text = ((ProgramNode) currentNode).broadcastEndTime;
            } else {
                text = durationToStr(((ProgramNode) currentNode).getDuration());
            }

        } else if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
            text = durationToStr(((OnDemandProgramNode) currentNode).getDuration());
        }
        return text;
    }

    /**
     * Parses a decimal seconds string and truncates it. Under an hour the result is MM:SS,
     * otherwise HH:MM with the seconds dropped. Example: "3725.9" becomes 3725, which gives
     * "01:02".
     */
    private String getTime(String time) {
        int duration = (int) Float.parseFloat(time);

        String hour;
        int h = duration / 3600;
        int m = (duration / 60) % 60;
        int s = duration % 60;
        if (h == 0) {
            hour = String.format(Locale.US, "%02d:%02d", m, s);
        } else {
            hour = String.format(Locale.US, "%02d:%02d", h, m);
        }
        return hour;
    }

    /**
     * True from an ACTION_DOWN on the thumb until ACTION_UP; while it is set, LIVE ticks do not
     * move the thumb.
     */
    private boolean inTouchMotion;

    private boolean isSeek = false;

    /**
     * Called on release after a real drag, with buttonPosition already set by the move events.
     */
    private void doEvent() {
        if (currentType == PLAY_TYPE.LIVE) {
            if (currentNode != null) {
                if (currentNode.nodeName.equalsIgnoreCase("program")) {
                    ProgramNode node = (ProgramNode) currentNode;
                    float duration = node.getDuration();
                    float src = node.getAbsoluteStartTime();
                    // LIVE maps the fraction to an absolute point in the program, start plus
                    // duration times fraction, and scales it by 1000 for dispatch. Example: start
                    // 1000, duration 3600, fraction 0.5 gives 2800, sent as 2800000.
                    float dst = src + duration * buttonPosition;
                    dispatchActionEvent("replayPoint", (long) (dst * 1000));
                }
            }
        } else {
            // Dragging past the loaded edge snaps back to it. In REPLAY this means the live edge
            // was reached, so "backtoLive" is sent instead of a seek.
            if (currentPlayPosition > currentLoadedPosition) {
                currentPlayPosition = currentLoadedPosition;
                buttonPosition = this.currentPlayPosition / getMoveLength();
                PlayProcessSyncUtil.getInstance().setCurrentPlayTime(buttonPosition);
                if (currentType == PLAY_TYPE.REPLAY) {
                    dispatchActionEvent("backtoLive", null);
                    return;
                }
            }
            // The sync util is updated before "SeekTime" is dispatched, so the time labels and the
            // seek use the same fraction.
            PlayProcessSyncUtil.getInstance().setCurrentPlayTime(buttonPosition);
            dispatchActionEvent("SeekTime", buttonPosition);
        }
    }

    /**
     * Moves the open bubble: the x is clamped to the track span (56 to 424 unscaled), and y is the
     * track height.
     */
    private void refreshPop(int c) {
        if (currentType == PLAY_TYPE.REPLAY || currentType == PLAY_TYPE.ONDEMAND) {

            if (c > getLeftMargin() + processLayout.width) {
                c = getLeftMargin() + processLayout.width;
            } else if (c < getLeftMargin()) {
                c = getLeftMargin();
            }
            mProcessPoint.set(c, processLayout.height);

            dispatchActionEvent("buttonPosition", mProcessPoint);
        }
    }

    /**
     * Same clamping as refreshPop, but sends "popReplay" to open the bubble at the thumb when a
     * touch starts.
     */
    private void showPop(int c) {
        if (currentType == PLAY_TYPE.REPLAY || currentType == PLAY_TYPE.ONDEMAND) {

            if (c > getLeftMargin() + processLayout.width) {
                c = getLeftMargin() + processLayout.width;
            } else if (c < getLeftMargin()) {
                c = getLeftMargin();
            }
            mProcessPoint.set(c, processLayout.height);

            dispatchActionEvent("popReplay", mProcessPoint);
        }
    }

    /**
     * Thumb position as a fraction of the track, from 0 to 1, kept alongside currentPlayPosition
     * in pixels.
     */
    private float buttonPosition = 0;

    private void setPlayPosition(float point) {
        buttonPosition = point;
        final int processLength = getMoveLength();

        int current = (int) (processLength * buttonPosition);
        // An out-of-range fraction resets buttonPosition to 0 and leaves the pixel offset
        // unchanged.
        if (current < 0 || current > processLength) {
            buttonPosition = 0;
        } else {
            currentPlayPosition = current;
        }
        invalidate();
    }

    private void setPosition(float percentage) {
        final int processLength = getMoveLength();
        int current = (int) (processLength * percentage);
        // An out-of-range fraction is ignored, so the thumb stays at its last valid spot. Example:
        // 1.02 on a 368 px track is 375 px, which is dropped, while 0.5 gives 184 px. The view is
        // repainted and the bubble refreshed either way.
        if (current < 0 || current > processLength) {

        } else {
            buttonPosition = percentage;
            dispatchActionEvent("updateSeektime", buttonPosition);
            currentPlayPosition = current;
        }
        invalidate();
        refreshPop((int) (currentPlayPosition) + getLeftMargin());
    }

    /**
     * Converts a playback position into a fraction of the node's duration, in the same units
     * getDuration returns. Example: 900 of 3600 gives 0.25, which is 92 px on a 368 px track. In
     * LIVE mode only the repaint and bubble refresh run.
     */
    private void setPosition(long position) {
        final int processLength = getMoveLength();

        // REPLAY marks the whole track as loaded and divides without checking the duration; only
        // the ONDEMAND branch below skips a zero duration.
        if (currentType == PLAY_TYPE.REPLAY) {
            currentLoadedPosition = getMoveLength();
            if (currentNode.nodeName.equalsIgnoreCase("program")) {
                buttonPosition = position * 1.0f / ((ProgramNode) currentNode).getDuration();
            } else if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                buttonPosition = position * 1.0f / ((OnDemandProgramNode) currentNode).getDuration();
            }
            currentPlayPosition = buttonPosition * processLength;
        } else if (currentType == PLAY_TYPE.ONDEMAND) {
            currentLoadedPosition = getMoveLength();
            if (currentNode.nodeName.equalsIgnoreCase("program")) {
                ProgramNode node = (ProgramNode) currentNode;
                if (node.getDuration() != 0) {
                    buttonPosition = position * 1.0f / ((ProgramNode) currentNode).getDuration();
                }
            } else if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                OnDemandProgramNode node = (OnDemandProgramNode) currentNode;
                if (node.getDuration() != 0) {
                    buttonPosition = position * 1.0f / node.getDuration();
                }
            }
            currentPlayPosition = buttonPosition * processLength;
        }
        invalidate();
        refreshPop((int) (currentPlayPosition) + getLeftMargin());
    }

    @Override
    public void update(String id, Object obj) {
        // Each status in the listed set marks playback as paused; any other status resumes tick
        // advances.
        if (id.equalsIgnoreCase("playStatus")) {
            int status = (Integer) obj;
            switch (status) {
                case 0:
                case 8192:
                case 4098:
                case 4101:
                    pausing = true;
                    break;
                default:
                    pausing = false;
                    break;
            }
            if (isShown())
                invalidate();
        } else if (id.equalsIgnoreCase("program")) {
            // Work is done only when the node changes, so repeated updates for the same node keep
            // the current progress.
            Node node = (Node) obj;
            if (currentNode == null || !currentNode.equals(node)) {
                currentNode = (Node) obj;
                // The mode decides the type; an UNKNOWN mode falls back to the channel type (0
                // means LIVE, anything else REPLAY) and then falls into default, which only
                // breaks.
                switch (InfoManager.getInstance().root().currentPlayMode()) {
                    case NORMALPLAY:
                        currentType = PLAY_TYPE.LIVE;
                        break;
                    case REPLAY:
                        currentType = PLAY_TYPE.REPLAY;
                        break;
                    case UNKNOWN: {
                        if (currentNode.nodeName.equalsIgnoreCase("program")) {
                            if (((ProgramNode) currentNode).channelType == 0) {
                                currentType = PLAY_TYPE.LIVE;
                            } else {
                                currentType = PLAY_TYPE.REPLAY;
                            }
                        }
                    }
                    default:
                        break;
                }

                // A new node starts at the left edge; for programs the sync util's total length
                // and current time are reset to match.
                currentPlayPosition = 0;
                buttonPosition = 0;
                if (currentNode.nodeName.equalsIgnoreCase("program")) {
                    PlayProcessSyncUtil.getInstance().setTotalLength(((ProgramNode) currentNode).getDuration());
                    PlayProcessSyncUtil.getInstance().setCurrentPlayTime(0);
                }
                invalidate();
            }
        } else if (id.equalsIgnoreCase("ondemandProgram")) {
            // An on-demand node always switches to ONDEMAND, resets the sync util to its duration,
            // and starts the thumb at 0.
            Node program = (Node) obj;

            if (currentNode == null || !currentNode.equals(program)) {
                currentNode = (Node) obj;
                if (currentNode.nodeName.equalsIgnoreCase("ondemandProgram")) {
                    currentType = PLAY_TYPE.ONDEMAND;
                    PlayProcessSyncUtil.getInstance().setTotalLength(((OnDemandProgramNode) currentNode).getDuration());
                    PlayProcessSyncUtil.getInstance().setCurrentPlayTime(0);
                }

                currentPlayPosition = 0;
                buttonPosition = 0;
                invalidate();
            }
        } else if (id.equalsIgnoreCase("changeCurrentIndex") || id.equalsIgnoreCase("replayprogram")) {
        } else if (id.equalsIgnoreCase("refreshSeek")) {
            // obj must be a Long; it is routed to the position-based setPosition.
            setPosition((Long) obj);
        } else if (id.equalsIgnoreCase("playModechanged")) {
            switch (InfoManager.getInstance().root().currentPlayMode()) {
                case NORMALPLAY:
                    currentType = PLAY_TYPE.LIVE;
                    break;
                case REPLAY:
                    currentType = PLAY_TYPE.REPLAY;
                    break;
                case UNKNOWN: {
                    if (currentNode != null) {
                        if (currentNode.nodeName.equalsIgnoreCase("program")) {
                            if (((ProgramNode) currentNode).channelType == 0) {
                                currentType = PLAY_TYPE.LIVE;
                            } else {
                                currentType = PLAY_TYPE.REPLAY;
                            }
                        }
                    }
                }
                default:
                    break;
            }
            invalidate();
        } else if (id.equalsIgnoreCase("startBubbleTimer")) {
            isTiming = true;
            timeCnt = 0;
        } else if (id.equalsIgnoreCase("endBubbleTime")) {
            isTiming = false;
            timeCnt = 0;
        }

    }

    private TouchActionAnalyzer touchActionAnalyzer = new TouchActionAnalyzer();

    /**
     * x and fraction at ACTION_DOWN; moves are measured from these, so dragging is relative to
     * where the finger landed.
     */
    private float touchX = 0.0f;
    private float touchPosition = 0.0f;

    /**
     * Skips 30 time units forward or back, only in REPLAY and ONDEMAND and only for a node with a
     * positive duration.
     */
    public void setPosition(boolean forward) {
        if (currentType == PLAY_TYPE.REPLAY || currentType == PLAY_TYPE.ONDEMAND) {
            if (currentNode != null) {
                long duration = -1;
                if (currentNode.nodeName.equalsIgnoreCase("program")) {
                    duration = ((ProgramNode) currentNode).getDuration();
                } else if (currentNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                    duration = ((OnDemandProgramNode) currentNode).getDuration();
                }
                if (duration > 0) {
                    // step 30 seconds backward or forward from the current position
                    long position = (long) ((forward ? 30 : -30) + duration * currentPlayPosition / getMoveLength());
                    // Clamped to the program. Example: duration 600 with the thumb at 184 of 368
                    // gives 300, plus 30 is 330, so the fraction is 0.55 and the thumb moves to
                    // 202.4 px.
                    if (position < 0) {
                        position = 0;
                    } else if (position > duration) {
                        position = duration;
                    }

                    buttonPosition = (float) position / duration;
                    currentPlayPosition = getMoveLength() * buttonPosition;
                    invalidate();
                    refreshPop((int) (currentPlayPosition) + getLeftMargin());
                    // Unlike the drag path, which sends "SeekTime", this path dispatches
                    // "seekTime".
                    dispatchActionEvent("seekTime", buttonPosition);
                }
            }
        }
    }
}
