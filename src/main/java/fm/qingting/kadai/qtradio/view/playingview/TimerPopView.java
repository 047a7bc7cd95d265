/*
 * Draws a sleep-timer pop-up under an up-pointing triangle: a header row with a countdown text and
 * an on/off slide switch, above a 3x2 grid of six duration buttons. update("setBubbleData")
 * supplies the anchor point, marks the view as showing and loads any running timer from
 * ClockManager. onTouchEvent maps each touch through getSelectIndex to a grid button (0-5), the
 * switch (100), the rest of the header (200) or outside (-1). A button tap starts a timer of that
 * length, and a switch tap or drag toggles it through handleSwitchAction while mSwitchIconOffset
 * animates between 0 and 1. ClockManager callbacks refresh the countdown text, and close
 * unregisters the listener the constructor adds.
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.QtListItemView;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.alarm.ClockManager;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.manager.QtApiLevelManager;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.Clock;
import fm.qingting.kadai.qtradio.model.GlobalCfg;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.List;

/**
 * All drawing and hit testing read the ViewLayout sizes as scaled in onMeasure, so both use the
 * same pixel geometry.
 */
public class TimerPopView extends QtListItemView implements ClockManager.IClockListener {
    // ValueAnimator on API 11+, otherwise unused
    private Object mAnimator;
    /**
     * Design bounds of 480x800 that fill the view; every other layout scales from this one in
     * onMeasure.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0,
            ViewLayout.FILL);
    /**
     * The panel body, 354x279 design units; its topMargin also serves as the corner radius in
     * drawTimerPop.
     */
    private final ViewLayout timerLayout = ViewLayout.createViewLayoutWithBoundsLT(354, 279, 480, 800, 15, 6,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    /**
     * One duration button; its width and height set the grid gaps in drawTimerPop.
     */
    private final ViewLayout timerSingleLayout = timerLayout.createChildLT(110, 99, 6, 0, ViewLayout.LT
            | ViewLayout.SLT | ViewLayout.CW);
    /**
     * The header row; its topMargin is reused as the gap under each number in drawTimerButton.
     */
    private final ViewLayout timerLineLayout = timerLayout.createChildLT(340, 60, 6, 3, ViewLayout.LT | ViewLayout.SLT
            | ViewLayout.CW);
    private final ViewLayout timerTextLayout = timerLayout.createChildLT(330, 60, 20, 8, ViewLayout.LT | ViewLayout.SLT
            | ViewLayout.CW);
    /**
     * The switch background, placed 276 design units from the panel's left edge both when drawn
     * and when hit tested.
     */
    private final ViewLayout timerSwitchbgLayout = timerLayout.createChildLT(72, 44, 276, 15, ViewLayout.LT
            | ViewLayout.SLT | ViewLayout.CW);
    /**
     * The knob is narrower than the background, and the width difference (72 - 45 = 27 design
     * units) is the slide range from getSwitchIconMaxOffset.
     */
    private final ViewLayout timerSwitchIconLayout = timerSwitchbgLayout.createChildLT(45, 48, 0, 0, ViewLayout.LT
            | ViewLayout.SLT | ViewLayout.CW);
    /**
     * The arrow above the panel; its height pushes the panel body below topPosition.
     */
    private final ViewLayout triangleLayout = timerLayout.createChildLT(30, 15, 0, 0, ViewLayout.LT | ViewLayout.SLT
            | ViewLayout.CW);

    private DrawFilter filter = SkinManager.getInstance().getDrawFilter();
    private final Paint mPaint = new Paint();

    /**
     * The chosen duration; handleSwitchAction sets it to NONE when the switch is turned off.
     */
    private SelectedButton sB = SelectedButton.NONE;
    /**
     * The duration restored when the switch is turned back on; starting at THIRTY means switching
     * on without a button tap gives a 30-minute timer.
     */
    private SelectedButton lastSb = SelectedButton.THIRTY;

    /**
     * Switch state; it also gates button highlighting and countdown updates.
     */
    private boolean isOpened = false;
    private boolean isShowing = false;
    /**
     * Tracks whether ClockManager reports a timer, set by getExistedTimerInfo, onTimeStart and
     * onTimeStop.
     */
    private boolean timerAvailable = false;
    /**
     * Remaining time as text; while empty, a highlighted button shows its own minute count
     * instead.
     */
    private String timerText = "";

    private final int grayBgColor = SkinManager.getPopBgColor();
    private Paint grayBgPaint = new Paint();
    private Paint replayTextPaint = new Paint();
    private Paint timerPaint = new Paint();
    private Paint numberPaint = new Paint();
    private Paint endPaint = new Paint();

    private final int fadeColor = SkinManager.getTextColorNormal();

    /**
     * Recomputed on every draw from heightToBottom; leftPosition and heightToBottom come from the
     * Point passed to update.
     */
    private float topPosition = 0;
    private float leftPosition = 0;
    private float heightToBottom = 0;

    /**
     * Last remaining-seconds value that was formatted, so timerText is rebuilt only when the value
     * changes.
     */
    private int lastTimerLeftTime = 0;

    /**
     * Hit code from getSelectIndex: -1 outside, 0-5 a button, 100 the switch, 200 the rest of the
     * header.
     */
    private int mSelectIndex = -1;
    /**
     * Set after a button tap; the next onClockTime dispatches cancelPopTimer and clears it.
     */
    private boolean shouldPop = false;
    private Rect textBound = new Rect();

    private float mLastMotionX = 0;
    private float mLastMotionY = 0;
    private boolean mInTouchMode = false;
    private boolean mInSwitchMode = false;
    private boolean mInDragMode = false;
    private boolean mHasMoved = false;
    private float mTouchDownX = 0;
    /**
     * Takes values between the ends while dragging or animating; 0.5 is the line that decides
     * which side the knob settles on.
     */
    private float mSwitchIconOffset = 0;// 0.0 left 1.0 right
    /**
     * Offset when the drag began; compared with 0.5 at release to tell whether the switch actually
     * changed side.
     */
    private float mSwitchTouchDownOffset = 0;

    private RectF mBgRectF = new RectF();
    private Rect mSwitchBgRect = new Rect();
    private Rect mSwitchRect = new Rect();
    private RectF mButtonRect = new RectF();
    private Rect mTextBound = new Rect();

    /**
     * Each constant stands for a minute count; DONE is 120 minutes and NONE falls back to 10.
     */
    private enum SelectedButton {
        TEN, TWENTY, THIRTY, SIXTY, NINETY, DONE, NONE;

        /**
         * Returns seconds, e.g. SIXTY gives 60 * 60 = 3600 and NINETY 5400; getExistedTimerInfo
         * maps the same second values back to constants.
         */
        public int getLength() {
            int minutes = 10;
            switch (this) {
            case TEN:
                minutes = 10;
                break;
            case TWENTY:
                minutes = 20;
                break;
            case THIRTY:
                minutes = 30;
                break;
            case SIXTY:
                minutes = 60;
                break;
            case NINETY:
                minutes = 90;
                break;
            case DONE:
                minutes = 120;
                break;
            case NONE:
                minutes = 10;
                break;
            default:
                minutes = 10;
                break;
            }

            return minutes * 60;
        }

        /**
         * Returns the minute count as a label, e.g. NINETY gives "90"; NONE gives "10", but the
         * draw loop only asks for indices 0-5.
         */
        public String getText() {
            int minutes = 10;
            switch (this) {
            case TEN:
                minutes = 10;
                break;
            case TWENTY:
                minutes = 20;
                break;
            case THIRTY:
                minutes = 30;
                break;
            case SIXTY:
                minutes = 60;
                break;
            case NINETY:
                minutes = 90;
                break;
            case DONE:
                minutes = 120;
                break;
            case NONE:
                minutes = 10;
                break;
            default:
                minutes = 10;
                break;
            }

            return String.valueOf(minutes);
        }
    };

    /**
     * Registers as a ClockManager listener at once, and close removes it; paint colours are fixed
     * here while text sizes wait for onMeasure.
     */
    public TimerPopView(Context context) {
        super(context);
        ClockManager.getInstance().addListener(this);
        grayBgPaint.setColor(grayBgColor);
        grayBgPaint.setStyle(Paint.Style.FILL);
        replayTextPaint.setColor(SkinManager.getTextColorNormal());
        timerPaint.setColor(fadeColor);
        numberPaint.setColor(SkinManager.getTextColorHighlight());

        setItemSelectedEnable();
        init();
    }

    /**
     * Adds a type 2 clock, the type onTimeStart and onTimeStop react to, lasting sB's seconds, so
     * callers set sB first. With sB NONE the length falls back to 600 seconds.
     */
    private void addTimer() {
        Clock clock = new Clock(2, sB.getLength(), true);
        ClockManager.getInstance().addTimer(clock);

        // 作统计，新计时器
        long current = System.currentTimeMillis() / 1000;
        // Absolute quit time in epoch seconds, e.g. THIRTY at now = T stores T + 1800.
        long local = current + sB.getLength();
        GlobalCfg.getInstance(getContext()).setQuitTime(local);

        PlayerAgent.getInstance().startQuitTimer();
        QTMSGManage.getInstance().sendStatistcsMessage("timer_add");

        // 统计，per day
        QTMSGManage.getInstance().sendStatisticsMessageOnceADay("timer_add_byPerson");

    }

    /**
     * Stops the knob animation on API 11+ and does nothing below that.
     */
    @TargetApi(11)
    private void cancelAnimation() {
        if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
            ((ValueAnimator) mAnimator).cancel();
        }
    }

    /**
     * Centres the switch background vertically in the header row, picks the on or off bitmap from
     * isOpened, and places the knob at bg left + offset * range. With a scaled range of 27 and
     * offset 0.5, the knob sits (int) 13.5 = 13 px right of the background's left edge.
     */
    private void drawSwitcher(Canvas canvas) {
        // The panel is centred horizontally, so in design units its left edge is (480 - 354) / 2 =
        // 63, and the switch starts at 63 + 276 = 339.
        int swBgLeft = (standardLayout.width - timerLayout.width) / 2 + timerSwitchbgLayout.leftMargin;
        // Integer halving of the height difference, e.g. (60 - 44) / 2 = 8 design units below the
        // header top.
        int swBgTop = (int) (topPosition + triangleLayout.height + (timerLineLayout.height - timerSwitchbgLayout.height) / 2);
        mSwitchBgRect.set(swBgLeft, swBgTop, swBgLeft + timerSwitchbgLayout.width, swBgTop + timerSwitchbgLayout.height);
        // draw bg

        canvas.drawBitmap(
                BitmapResourceCache.getInstance().getResourceCache(getResources(), this,
                        isOpened ? R.drawable.alarm_switch_bg_on : R.drawable.timer_switch_bg_off), null, mSwitchBgRect,
                mPaint);

        Bitmap white = BitmapResourceCache.getInstance().getResourceCache(getResources(), this,
                R.drawable.alarm_switch_icon);

        int slideRange = getSwitchIconMaxOffset();
        // draw slide icon
        int slideLeftPos = (int) (swBgLeft + mSwitchIconOffset * slideRange);
        // The knob shares the background's top, but at 48 design units tall against 44 it reaches
        // 4 units lower.
        mSwitchRect.set(slideLeftPos, swBgTop, slideLeftPos + timerSwitchIconLayout.width, swBgTop
                + timerSwitchIconLayout.height);
        canvas.drawBitmap(white, null, mSwitchRect, mPaint);
    }

    /**
     * The isTimerButton argument is true for a highlighted or a pressed button. That case uses the
     * highlight bitmap and a centred number with no label; the other case puts the number's
     * baseline at the middle with the unit label below it.
     */
    private void drawTimerButton(Canvas canvas, String text, float left, float right, float top, float bottom,
            boolean isTimerButton) {
        Bitmap bg_s = BitmapResourceCache.getInstance().getResourceCache(getResources(), this,
                isTimerButton ? R.drawable.timer_pop_bg_button_s : R.drawable.timer_pop_bg_button);

        mButtonRect.set(left, top, right, bottom);
        // The whole bitmap is the source rectangle, stretched into the button rect.
        canvas.drawBitmap(bg_s, new Rect(0, 0, bg_s.getWidth(), bg_s.getHeight()), mButtonRect, mPaint);

        float textY = 0;
        float textX = 0;

        // number
        numberPaint.getTextBounds(text, 0, text.length(), mTextBound);
        // Both paints are shared by all six buttons, so their colours are reset on every call.
        numberPaint.setColor(isTimerButton ? SkinManager.getTextColorHighlight() : fadeColor);
        replayTextPaint.setColor(isTimerButton ? SkinManager.getTextColorHighlight() : fadeColor);

        textX = (left + right - mTextBound.width()) / 2;
        // Since bounds.top is negative, this centres the glyph box: top 100, bottom 200 and bounds
        // -30..0 give baseline (300 + 30) / 2 = 165, so the glyphs span 135..165 around the
        // middle, 150.
        textY = isTimerButton ? (top + bottom - mTextBound.top - mTextBound.bottom) / 2 : ((top + bottom) / 2);
        canvas.drawText(text, textX, textY, numberPaint);

        // 分钟
        if (!isTimerButton) {
            String ttt = "分钟";

            replayTextPaint.getTextBounds(ttt, 0, ttt.length(), textBound);
            textX = (left + right - textBound.width()) / 2;
            // The label's baseline sits below the middle by the label's glyph height plus
            // timerLineLayout.topMargin, clearing the number above it.
            textY = ((top + bottom) / 2) - textBound.top + textBound.bottom
                    + timerLineLayout.topMargin;
            canvas.drawText(ttt, textX, textY, replayTextPaint);
        }
    }

    /**
     * Draws in order: triangle, rounded body, header text, switch, then the grid, so each later
     * part paints over the earlier ones.
     */
    private void drawTimerPop(Canvas canvas) {
        float x = 0;
        float y = 0;
        // E.g. a view 800 high with heightToBottom 500 puts the triangle's top at 300.
        topPosition = standardLayout.height - heightToBottom;

        drawTriangleUp(canvas);

        x = (standardLayout.width - timerLayout.width) / 2;
        y = topPosition + triangleLayout.height - 1; // minus 1 to avoid lines
                                                     // behind the triangle
        mBgRectF.set(x, y, x + timerLayout.width, y + timerLayout.height);
        // Corner radius reuses timerLayout.topMargin for both axes.
        canvas.drawRoundRect(mBgRectF, timerLayout.topMargin, timerLayout.topMargin, grayBgPaint);
        drawTimerText(canvas);
        drawSwitcher(canvas);

        // Three buttons leave four equal gaps, e.g. (354 - 3 * 110) / 4 = 6 design units.
        float leftRightDivider = (timerLayout.width - timerSingleLayout.width * 3) / 4f;
        // Two rows under the header leave three gaps, e.g. (279 - 60 - 2 * 99) / 3 = 7 design
        // units.
        float middleDivider = (timerLayout.height - timerLineLayout.height - timerSingleLayout.height * 2) / 3f;

        // Column i % 3 and row i / 3 put TEN, TWENTY, THIRTY on top and SIXTY, NINETY, DONE below,
        // matching getSb and getName.
        for (int i = 0; i < 6; i++) {

            float left = x + (i % 3 + 1) * leftRightDivider + (i % 3) * (timerSingleLayout.width);
            float top = y + middleDivider + (i / 3) * (middleDivider + (timerSingleLayout.height))
                    + timerLineLayout.height;

            float right = left + timerSingleLayout.width;
            float bottom = top + timerSingleLayout.height;

            boolean isTimerButton = isHighlight(i);
            // A pressed button is drawn with the highlight look but keeps its minute count, since
            // getName receives only isTimerButton.
            boolean isPressed = mSelectIndex == i && isItemPressed();
            drawTimerButton(canvas, getName(i, isTimerButton), left, right, top, bottom, isTimerButton || isPressed);
        }
    }

    /**
     * Here x holds the header's top and y the panel's left edge plus the text margin; the baseline
     * centres the glyph box in the header row.
     */
    private void drawTimerText(Canvas canvas) {
        float x = 0;
        float y = 0;
        x = topPosition + triangleLayout.height;
        y = (standardLayout.width - timerLayout.width) / 2 + timerTextLayout.leftMargin;
        String text = "定时关闭" + "  " + timerText;
        timerPaint.getTextBounds(text, 0, text.length(), textBound);
        canvas.drawText(text, y, x + (timerLineLayout.height / 2f) - ((textBound.bottom + textBound.top) / 2f), timerPaint);
    }

    /**
     * The arrow's left comes from update's Point and its top from topPosition; it is filled with
     * the panel colour so the two read as one shape.
     */
    private void drawTriangleUp(Canvas canvas) {
        Path triangularPath = SkinManager.getInstance().getUpperTriangularPath(leftPosition, topPosition,
                triangleLayout.width, triangleLayout.height);
        canvas.drawPath(triangularPath, grayBgPaint);
    }

    /**
     * When a timer exists, shows the switch on with the knob at the right and matches sB to the
     * timer's length in seconds. A length not in the list leaves sB unchanged, and with no timer
     * all fields stay as they were.
     */
    private void getExistedTimerInfo() {
        // query timer info, set text if available
        timerAvailable = ClockManager.getInstance().getTimerAvailable();
        if (timerAvailable) {
            Clock timer = ClockManager.getInstance().getTimer();
            if (timer != null) {
                isOpened = true;
                mSwitchIconOffset = 1f;
                switch (timer.getTime()) {
                case 10 * 60:
                    sB = SelectedButton.TEN;
                    break;

                case 20 * 60:
                    sB = SelectedButton.TWENTY;
                    break;
                case 30 * 60:
                    sB = SelectedButton.THIRTY;
                    break;
                case 60 * 60:
                    sB = SelectedButton.SIXTY;
                    break;

                case 90 * 60:
                    sB = SelectedButton.NINETY;
                    break;
                case 120 * 60:
                    sB = SelectedButton.DONE;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * A highlighted button shows the countdown once there is one, e.g. index 4 with timerText
     * "05'30" shows "05'30"; otherwise it shows "90".
     */
    private String getName(int index, boolean isTimerButton) {
        SelectedButton btn = SelectedButton.NONE;
        switch (index) {
        case 0:
            btn = SelectedButton.TEN;
            break;
        case 1:
            btn = SelectedButton.TWENTY;
            break;
        case 2:
            btn = SelectedButton.THIRTY;
            break;
        case 3:
            btn = SelectedButton.SIXTY;
            break;
        case 4:
            btn = SelectedButton.NINETY;
            break;
        case 5:
            btn = SelectedButton.DONE;
            break;
        default:
            break;
        }
        return isTimerButton ? (timerText.equalsIgnoreCase("") ? btn.getText() : timerText) : btn.getText();
    }

    /**
     * Maps a grid index to its duration; anything outside 0-5, such as 100 or 200, gives NONE.
     */
    private SelectedButton getSb(int index) {
        SelectedButton btn = SelectedButton.NONE;
        switch (index) {
        case 0:
            btn = SelectedButton.TEN;
            break;
        case 1:
            btn = SelectedButton.TWENTY;
            break;
        case 2:
            btn = SelectedButton.THIRTY;
            break;
        case 3:
            btn = SelectedButton.SIXTY;
            break;
        case 4:
            btn = SelectedButton.NINETY;
            break;
        case 5:
            btn = SelectedButton.DONE;
            break;
        default:
            break;
        }
        return btn;
    }

    /**
     * Below the header, column = floor(dx / (width / 3)) and row = floor(dy / ((height - header) /
     * 2)), both with integer division of the layout sizes. In design units dx 200 gives 200 / 118
     * -> column 1 and dy 150 gives 150 / 109 -> row 1, so index 1 + 3 = 4, NINETY. Cells span the
     * whole panel width, so a touch in a gap maps to the nearest third.
     */
    private int getSelectIndex() {
        int selectIndex = -1;

        // The test starts below the triangle, so touching the arrow itself counts as outside.
        if (mLastMotionX < ((standardLayout.width - timerLayout.width) / 2)
                || mLastMotionX > ((standardLayout.width + timerLayout.width) / 2)
                || mLastMotionY < topPosition + triangleLayout.height
                || mLastMotionY > topPosition + triangleLayout.height + timerLayout.height) {
            selectIndex = -1;
        } else if (mLastMotionY > topPosition + triangleLayout.height + timerLineLayout.height) {
            float disX = timerLayout.width / 3;
            float disY = (timerLayout.height - timerLineLayout.height) / 2;
            int currentX = (int) Math.floor((mLastMotionX - (standardLayout.width - timerLayout.width) / 2) / disX);
            int currentY = (int) Math.floor((mLastMotionY - topPosition - triangleLayout.height - timerLineLayout.height)
                    / disY);

            // A touch exactly on the panel's bottom edge yields row 2, which fails this check and
            // leaves -1.
            if (currentX >= 0 && currentY >= 0 && currentX <= 2 && currentY <= 1) {
                selectIndex = currentX + 3 * currentY;
            }

        } else {
            float realSwitchBgLeft = (standardLayout.width - timerLayout.width) / 2 + timerSwitchbgLayout.leftMargin;
            float realSwitchBgTop = topPosition + triangleLayout.height + (timerLineLayout.height - timerSwitchbgLayout.height) / 2f;
            if (mLastMotionX > realSwitchBgLeft
                    && mLastMotionX < realSwitchBgLeft + timerSwitchbgLayout.width
                    && mLastMotionY > realSwitchBgTop
                    && mLastMotionY < realSwitchBgTop + timerSwitchbgLayout.height) {
                // switch bg region
                selectIndex = 100;
            } else {
                // rest of the switch row
                selectIndex = 200;
            }

        }

        return selectIndex;
    }

    /**
     * E.g. 72 - 45 = 27 design units of travel, scaled with the layouts.
     */
    private int getSwitchIconMaxOffset() {
        return timerSwitchbgLayout.width - timerSwitchIconLayout.width;
    }

    /**
     * Flips isOpened and the real timer, but not the knob; callers move the knob with
     * startAnimation. Turning off saves sB into lastSb so turning on again restores the same
     * duration.
     */
    private void handleSwitchAction() {
        if (isOpened) {
            // is opened, should remove
            ClockManager.getInstance().removeTimer();
            lastSb = sB;
            sB = SelectedButton.NONE;
            // The largest long, far beyond any current epoch-seconds value.
            GlobalCfg.getInstance(getContext()).setQuitTime(Long.MAX_VALUE);
            PlayerAgent.getInstance().stopQuitTimer();
        } else {
            // is not opened, should add timer
            sB = lastSb;
            addTimer();
        }
        isOpened = !isOpened;
    }

    /**
     * A 200 ms animator whose frames go to setPosition; the start and end values are set on each
     * start in startAnimation.
     */
    @TargetApi(11)
    private void init() {
        if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
            mAnimator = new ValueAnimator();
            ((ValueAnimator) mAnimator).setDuration(200);
            ((ValueAnimator) mAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The value is a Float because startAnimation sets it up with setFloatValues.
                    setPosition(((Float) animation.getAnimatedValue()).floatValue());
                }
            });
        }
    }

    /**
     * Below API 11 startAnimation jumps straight to the target, so there is never a running
     * animation to report.
     */
    @TargetApi(11)
    private boolean isDoingAnimation() {
        if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
            return ((ValueAnimator) mAnimator).isRunning();
        } else {
            return false;
        }
    }

    /**
     * True only while the switch is on and index maps to the chosen duration sB.
     */
    private boolean isHighlight(int index) {
        boolean ishl = false;
        if (isOpened) {
            SelectedButton btn = SelectedButton.NONE;
            switch (index) {
            case 0:
                btn = SelectedButton.TEN;
                break;
            case 1:
                btn = SelectedButton.TWENTY;
                break;
            case 2:
                btn = SelectedButton.THIRTY;
                break;
            case 3:
                btn = SelectedButton.SIXTY;
                break;
            case 4:
                btn = SelectedButton.NINETY;
                break;
            case 5:
                btn = SelectedButton.DONE;
                break;
            default:
                btn = SelectedButton.NONE;
                break;
            }
            ishl = (btn == sB);
        }

        return ishl;
    }

    /**
     * One animation frame: moves the knob and redraws.
     */
    private void setPosition(float ratio) {
        mSwitchIconOffset = ratio;
        invalidate();
    }

    /**
     * Clears the countdown so the highlighted button shows its minutes until the next clock
     * update; the length comes from sB, which ACTION_UP assigns first.
     */
    private void setTime(int seconds) {
        timerText = "";
        addTimer();
        invalidate();

    }

    /**
     * Animates from the current offset to the target on API 11+, and jumps there below that.
     */
    @TargetApi(11)
    private void startAnimation(float targetValue) {
        if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
            ((ValueAnimator) mAnimator).setFloatValues(mSwitchIconOffset, targetValue);
            ((ValueAnimator) mAnimator).start();
        } else {
            mSwitchIconOffset = targetValue;
            invalidate();
        }
    }

    @Override
    public void close(boolean needAnimation) {
        // Stops hearing the clock and frees the bitmaps cached for this view before closing.
        ClockManager.getInstance().removeListener(this);
        BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
        super.close(needAnimation);
    }

    /**
     * Refreshes the countdown only while the switch is on, the pop-up is showing and a timer
     * exists.
     */
    @Override
    public void onClockTime(int clockID) {
        if (isOpened && isShowing && timerAvailable) {
            ClockManager cm = ClockManager.getInstance();
            if (cm.getTimerAvailable()) {
                int timeLeftInSeconds = cm.getTimerLeft();
                // Negative remaining time is clamped to 0 and shows as "00'00".
                timeLeftInSeconds = timeLeftInSeconds < 0 ? 0 : timeLeftInSeconds;
                if (timeLeftInSeconds != lastTimerLeftTime) {
                    lastTimerLeftTime = timeLeftInSeconds;
                    int left_minute = lastTimerLeftTime / 60;
                    int left_second = lastTimerLeftTime % 60;
                    // E.g. 754 seconds gives 12 minutes and 34 seconds, "12'34"; 7200 seconds
                    // prints three minute digits, "120'00".
                    timerText = "" + String.format("%02d'%02d", left_minute, left_second);
                }
                invalidate();
            }
        }
        // Runs whatever the checks above decide, so the first clock tick after a button tap asks
        // the host once to dismiss the pop-up.
        if (shouldPop) {
            dispatchActionEvent("cancelPopTimer", null);
            shouldPop = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the skin's shared draw filter for every draw.
        canvas.setDrawFilter(filter);
        canvas.save();
        drawTimerPop(canvas);
        canvas.restore();
    }

    /**
     * Scales every layout from the given size, each from its parent, then sizes text in proportion
     * to the panel width, e.g. a scaled width of 354 gives numbers 31.86 px and header text 21.24
     * px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);

        standardLayout.scaleToBounds(w, h);
        timerLayout.scaleToBounds(standardLayout);
        timerSingleLayout.scaleToBounds(timerLayout);
        triangleLayout.scaleToBounds(timerLayout);
        timerLineLayout.scaleToBounds(timerLayout);
        timerTextLayout.scaleToBounds(timerLayout);
        timerSwitchbgLayout.scaleToBounds(timerLayout);
        timerSwitchIconLayout.scaleToBounds(timerSwitchbgLayout);

        replayTextPaint.setTextSize(timerLayout.width * 0.045f);
        timerPaint.setTextSize(timerLayout.width * 0.06F);
        numberPaint.setTextSize(timerLayout.width * 0.09f);
        endPaint.setTextSize(timerLayout.width * 0.054F);

        // Takes the whole size offered by the parent.
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    /**
     * Ignored; only timer start, stop, removal and clock ticks change this view.
     */
    @Override
    public void onRefresh(List<Clock> list) {

    }

    @Override
    public void onTime(Clock clock) {

    }

    /**
     * Reacts only to type 2 clocks, the type addTimer creates, and is not gated on isShowing or
     * isOpened. The text uses a colon, e.g. 1800 seconds gives "30:00", and is rebuilt only when
     * the value differs from lastTimerLeftTime.
     */
    @Override
    public void onTimeStart(Clock clock) {
        if (clock.type == 2) {
            timerAvailable = true;
            ClockManager cm = ClockManager.getInstance();
            if (cm.getTimerAvailable()) {
                int timeLeftInSeconds = cm.getTimerLeft();
                timeLeftInSeconds = timeLeftInSeconds < 0 ? 0 : timeLeftInSeconds;
                if (timeLeftInSeconds != lastTimerLeftTime) {
                    lastTimerLeftTime = timeLeftInSeconds;
                    int left_minute = lastTimerLeftTime / 60;
                    int left_second = lastTimerLeftTime % 60;
                    timerText = "" + String.format("%02d:%02d", left_minute, left_second);
                }
                invalidate();
            }
        }

    }

    @Override
    public void onTimeStop(Clock clock) {
        // Stops onClockTime updates; timerText keeps its last value until onTimerRemoved or
        // setTime clears it.
        if (clock.type == 2) {
            timerAvailable = false;
        }

    }

    @Override
    public void onTimerRemoved() {
        // With the text empty, a highlighted button goes back to showing its minute count.
        timerText = "";
        invalidate();

    }

    /**
     * The gesture is decided on ACTION_DOWN from the hit code and then carried by the mode flags;
     * the method consumes every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mInTouchMode = true;
            mLastMotionX = event.getX();
            mLastMotionY = event.getY();
            mInSwitchMode = false;
            mHasMoved = false;
            mSelectIndex = getSelectIndex();

            // A touch outside the panel asks the host to dismiss it, and the rest of that gesture
            // is ignored.
            if (mSelectIndex == -1) {
                mInTouchMode = false;
                dispatchActionEvent("cancelPop", null);
            } else if (mSelectIndex == 100) {
                // Touches on the switch are ignored while the knob is still animating.
                if (isDoingAnimation()) {
                    mInTouchMode = false;
                    return true;
                }
                // A drag starts only when the finger lands on the half of the switch where the
                // knob sits, e.g. knob left and touch left of the middle; a touch on the empty
                // half becomes a plain toggle.
                mInSwitchMode = true;

                // in switch mode
                if (mSwitchIconOffset < 0.5f
                        && mLastMotionX < ((standardLayout.width - timerLayout.width) / 2 + timerSwitchbgLayout.leftMargin + timerSwitchbgLayout.width / 2)) {
                    // handle drag
                    mInDragMode = true;
                    mTouchDownX = mLastMotionX;
                    // Dragging is relative, so the knob does not jump to the finger.
                    mSwitchTouchDownOffset = mSwitchIconOffset;
                } else if (mSwitchIconOffset > 0.5f
                        && mLastMotionX > ((standardLayout.width - timerLayout.width) / 2 + timerSwitchbgLayout.leftMargin + timerSwitchbgLayout.width / 2)) {
                    mTouchDownX = mLastMotionX;
                    mInDragMode = true;
                    mSwitchTouchDownOffset = mSwitchIconOffset;
                } else {
                    mInDragMode = false;
                }
            } else {
                // invalidate for touch-down feedback
                invalidate();
            }

            break;
        case MotionEvent.ACTION_MOVE:

            if (mInTouchMode) {
                mLastMotionX = event.getX();
                mLastMotionY = event.getY();

                if (mInSwitchMode) {
                    // in switch mode
                    int switchRet = getSelectIndex();
                    if (switchRet == 100) {
                        // handle drag in switcher
                        if (mInDragMode) {
                            // handle drag action
                            float offset = (mLastMotionX - mTouchDownX) / getSwitchIconMaxOffset();
                            // Offset in units of the slide range, e.g. with a 27 px range, moving
                            // 13.5 px right from offset 0 gives 0.5.
                            mSwitchIconOffset = mSwitchTouchDownOffset + offset;

                            // Only a rightward move of more than a tenth of the range sets
                            // mHasMoved; a leftward drag leaves it false, so release takes the
                            // not-moved path that toggles from the down-time side.
                            if (!mHasMoved && offset > 0.1f) {
                                mHasMoved = true;
                            }
                            // Keeps the knob within 0..1 however far the finger goes.
                            if (mSwitchIconOffset < 0f) {
                                mSwitchIconOffset = 0f;
                                invalidate();
                            } else if (mSwitchIconOffset > 1f) {
                                mSwitchIconOffset = 1f;
                                invalidate();
                            } else {
                                invalidate();
                            }
                        }
                    } else {
                        // in switcher mode, but finger left the switcher,
                        // switch mode finish
                        mInSwitchMode = false;
                        // Leaving the switch ends the gesture like a release: a drag settles on
                        // the nearer side and toggles only if that side differs from the side at
                        // touch-down.
                        mInTouchMode = false;
                        mSelectIndex = -1;
                        if (mInDragMode) {
                            if (mSwitchIconOffset < 0.5f) {
                                startAnimation(0);
                                if (mSwitchTouchDownOffset > 0.5f) {
                                    handleSwitchAction();
                                }
                            } else {
                                startAnimation(1.0f);

                                if (mSwitchTouchDownOffset < 0.5f) {
                                    handleSwitchAction();
                                }
                            }
                        } else {
                            // A plain tap that slides off still toggles, moving the knob to the
                            // side opposite its current one.
                            startAnimation(mSwitchIconOffset < 0.5f ? 1.0f : 0f);
                            handleSwitchAction();
                        }
                    }
                    break;
                } else {
                    int selectIndex = getSelectIndex();
                    // Moving onto a different region drops the pressed button, so ACTION_UP then
                    // starts nothing.
                    if (mSelectIndex > -1 && selectIndex != mSelectIndex) {
                        mInTouchMode = false;
                        mSelectIndex = -1;
                        if (isItemPressed()) {
                            invalidate();
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mInTouchMode) {
                // A button release picks the duration, starts the timer, turns the switch on with
                // the knob sliding right, and schedules the dismissal for the next clock tick.
                if (mSelectIndex > -1 && mSelectIndex < 6) {
                    sB = getSb(mSelectIndex);
                    setTime(sB.getLength());

                    if (!isOpened) {
                        isOpened = true;
                        startAnimation(1.0f);
                    }
                    shouldPop = true;

                } else if (mSelectIndex == 100) {

                    if (mInSwitchMode) {
                        if (mInDragMode) {
                            // An unmoved drag acts as a tap, flipping from the side the knob had
                            // at touch-down.
                            if (!mHasMoved) {
                                // not moved, toggle switcher
                                startAnimation(mSwitchTouchDownOffset < 0.5f ? 1.0f : 0f);
                                handleSwitchAction();
                            } else {
                                // The knob settles by the 0.5 line and the timer toggles only on a
                                // change of side, e.g. down at 0 and released at 0.7 slides to 1
                                // and turns the timer on.
                                if (mSwitchIconOffset < 0.5f) {
                                    startAnimation(0);
                                    if (mSwitchTouchDownOffset > 0.5f) {
                                        handleSwitchAction();
                                    }

                                } else {
                                    startAnimation(1.0f);

                                    if (mSwitchTouchDownOffset < 0.5f) {
                                        handleSwitchAction();
                                    }
                                }
                            }

                        } else {
                            // A touch on the empty half of the switch flips the knob to the other
                            // side and toggles the timer.
                            startAnimation(mSwitchIconOffset < 0.5f ? 1.0f : 0f);
                            handleSwitchAction();
                        }

                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled switch gesture settles exactly as a release does; mInSwitchMode is
            // already false if the finger left the switch during ACTION_MOVE.
            if (mInSwitchMode && mInSwitchMode) {
                if (mInDragMode) {
                    if (!mHasMoved) {
                        // not moved, toggle switcher
                        startAnimation(mSwitchTouchDownOffset < 0.5f ? 1.0f : 0f);
                        handleSwitchAction();
                    } else {
                        if (mSwitchIconOffset < 0.5f) {
                            startAnimation(0);
                            if (mSwitchTouchDownOffset > 0.5f) {
                                handleSwitchAction();
                            }

                        } else {
                            startAnimation(1.0f);
                            if (mSwitchTouchDownOffset < 0.5f) {
                                handleSwitchAction();
                            }

                        }
                    }

                } else {
                    startAnimation(mSwitchIconOffset < 0.5f ? 1.0f : 0f);
                    handleSwitchAction();
                }

            }
            // Clears any pressed button so it is drawn unpressed.
            mSelectIndex = -1;
            if (isItemPressed()) {
                invalidate();
            }
            break;
        default:
            break;
        }

        return true;
    }

    // data update interface
    @Override
    public void update(String type, Object object) {
        // Only "setBubbleData" is handled, and its object must be a Point: x is the triangle's
        // left and y its distance above the view's bottom.
        if (type.equalsIgnoreCase("setBubbleData")) {
            Point point = (Point) object;
            leftPosition = point.x;
            heightToBottom = point.y;
            isShowing = true;
            getExistedTimerInfo();
            invalidate();
        }
    }
}
