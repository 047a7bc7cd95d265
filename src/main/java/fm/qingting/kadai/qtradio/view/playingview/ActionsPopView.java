/*
 * Draws a popup above an anchor point: a rounded gray bar holding two seek buttons that step back
 * and forward 30 seconds, joined by a downward triangle to the point. setPopParam or refreshPop
 * stores the anchor and computes a horizontal shift that keeps the triangle within the bar's
 * straight edge. onMeasure scales every layout to the view size and builds the base rectangles, so
 * it must run before the anchor math and drawing use those sizes. onDraw offsets the shared
 * rectangles by the shift and anchor, draws, then undoes the offset. Touches are turned into named
 * action events: a seek button, a cancel, or a slow cancel on release.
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
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.SharedCfg;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.List;

public class ActionsPopView extends ViewImpl {

    /**
     * Selects which popup the touch handling reacts to; only replay enables the hit test in
     * dispatchTouchEvent.
     */
    private static enum PopType {

        replay, none,
    };

    /**
     * Kinds of action entries for the vertical list popup; each maps to a display label, a
     * highlight key and a feature code.
     */
    private static enum ScheduleType {

        alarm, download_ondemand, checkin, download, viewcomment, replay, subscribe, schedule, speakeron, speakeroff, collection, podcastsubscribe, novelsubscribe, none;

        /**
         * Returns the display label through a switch; values without a case, such as none, keep
         * the initial value.
         */
        public String toString() {
            String str = "";
            switch (this) {
            case viewcomment:
                str = "查看评论";
                break;
            case download:
                str = "下载节目";
                break;
            case replay:
                str = "回听节目";
                break;
            case subscribe:
                str = "预约节目";
                break;
            case schedule:
                str = "节目单";
                break;
            case speakeron:
                str = "声音外放";
                break;
            case speakeroff:
                str = "耳机收听";
                break;
            case collection:
                str = "我的收藏";
                break;
            case download_ondemand:
                str = "下载节目";
                break;
            case checkin:
                str = "签到";
                break;
            case novelsubscribe:
                str = "我的收藏";
                break;
            case podcastsubscribe:
                str = "我的收藏";
                break;
            case alarm:
                str = "添加闹钟";
                break;
            }

            return str;
        }

        public int getHighlightRes() {
            return 1;
        }

        public int getNormalRes() {
            return 1;
        }

        /**
         * Maps an action to the button that is highlighted for it; speakeron and speakeroff both
         * map to speaker, and unmatched values give none.
         */
        public SelectedButton getSb() {
            SelectedButton sb = SelectedButton.none;
            switch (this) {
            case viewcomment:
                sb = SelectedButton.viewcomment;
                break;
            case download:
                sb = SelectedButton.download;
                break;
            case replay:
                sb = SelectedButton.replay;
                break;
            case subscribe:
                sb = SelectedButton.subscribe;
                break;
            case schedule:
                sb = SelectedButton.schedule;
                break;
            case speakeron:
            case speakeroff:
                sb = SelectedButton.speaker;
                break;
            case collection:
                sb = SelectedButton.collection;
                break;
            case download_ondemand:
                sb = SelectedButton.download_ondemand;
                break;
            case checkin:
                sb = SelectedButton.checkin;
                break;
            case novelsubscribe:
                sb = SelectedButton.novelsubscribe;
                break;
            case podcastsubscribe:
                sb = SelectedButton.podcastsubscribe;
                break;
            case alarm:
                sb = SelectedButton.alarm;
                break;
            }

            return sb;
        }

        /**
         * Returns the key passed to SharedCfg to ask whether the feature is new; speakeron and
         * speakeroff share one key.
         */
        public String getFeatureCode() {
            String code = "";
            switch (this) {
            case viewcomment:
                code = "feature_comment";
                break;
            case download:
                code = "feature_download";
                break;
            case replay:
                code = "feature_replay";
                break;
            case subscribe:
                code = "feature_subscribe";
                break;
            case schedule:
                code = "feature_schedule";
                break;
            case speakeron:
                code = "feature_speaker";
                break;
            case speakeroff:
                code = "feature_speaker";
                break;
            case collection:
                code = "feature_mycollection";
                break;
            case download_ondemand:
                code = "feature_download_ondemand";
                break;
            case checkin:
                code = "feature_checkin";
                break;
            case novelsubscribe:
                code = "feature_subscribe_novel";
                break;
            case podcastsubscribe:
                code = "feature_subscribe_podcast";
                break;
            case alarm:
                code = "feature_alarm";
                break;
            }
            return code;
        }

    };

    /**
     * Identifies the pressed button so drawing can pick the selected bitmap; Backward and forward
     * are the two seek buttons.
     */
    private static enum SelectedButton {
        Backward, forward, comment, viewcomment, download, replay, subscribe, schedule, speaker, collection, podcastsubscribe, novelsubscribe, none, download_ondemand, checkin, alarm;

        /**
         * Backward, forward, comment and none have no case and keep the initial value.
         */
        public String toString() {
            String str = "";
            switch (this) {
            case viewcomment:
                str = "viewcomment";
                break;
            case download:
                str = "downloadprogram";
                break;
            case replay:
                str = "replayschedule";
                break;
            case subscribe:
                str = "subscribeschedule";
                break;
            case schedule:
                str = "schedule";
                break;
            case speaker:
                str = "speaker";
                break;
            case collection:
                str = "collection";
                break;
            case podcastsubscribe:
                str = "podcastsubscribe";
                break;
            case novelsubscribe:
                str = "novelsubscribe";
                break;
            case download_ondemand:
                str = "download_ondemand";
                break;
            case checkin:
                str = "checkin";
                break;
            case alarm:
                str = "addalarm";
                break;
            }
            return str;
        }
    };

    /**
     * Reference frame of 480 by 800; every other layout is scaled against it in onMeasure, so
     * their numbers are in this base unit.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0,
            ViewLayout.FILL);

    /**
     * Bar of the seek popup; its leftMargin also serves as the corner radius for both popups.
     */
    private final ViewLayout replayLayout = ViewLayout.createViewLayoutWithBoundsLT(330, 96, 480, 800, 6, 6,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout replaySingleLayout = ViewLayout.createViewLayoutWithBoundsLT(153, 80, 480, 800, 6, 0,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout replayIconLayout = ViewLayout.createViewLayoutWithBoundsLT(37, 37, 480, 800, 6, 0,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    /**
     * One row of the action list; its topMargin is used as padding around and between rows.
     */
    private final ViewLayout scheduleSingleLayout = ViewLayout.createViewLayoutWithBoundsLT(216, 63, 480, 800, 20, 10,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout scheduleIconLayout = ViewLayout.createViewLayoutWithBoundsLT(37, 37, 480, 800, 40, 0,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout remindLayout = ViewLayout.createViewLayoutWithBoundsLT(37, 37, 480, 800, 5, 0,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout triangleLayout = ViewLayout.createViewLayoutWithBoundsLT(30, 15, 480, 800, 0, 0,
            ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);

    private DrawFilter filter = SkinManager.getInstance().getDrawFilter();
    private PopType popType = PopType.none;
    private SelectedButton selectedButton = SelectedButton.none;

    private final int grayBgColor = SkinManager.getPopBgColor();
    private Paint grayBgPaint = new Paint();
    private Paint replayTextPaint = new Paint();

    private final Paint mPaint = new Paint();

    /**
     * Anchor point the triangle tip touches, in view coordinates, set by setPopParam or
     * refreshPop.
     */
    private int bottomPosition = 0;
    private int leftPosition = 0;

    private final String replayText_forward = "快进30秒";
    private final String replayText_backward = "回退30秒";

    private List<ScheduleType> actions = new ArrayList<ScheduleType>();
    // bit i is set when the i-th action is a feature not yet seen by the user
    private int feature_mark = 0;

    public ActionsPopView(Context context) {
        super(context);
        grayBgPaint.setColor(grayBgColor);
        grayBgPaint.setStyle(Paint.Style.FILL);
        replayTextPaint.setColor(SkinManager.getTextColorNormal());
    }

    private Rect textBound = new Rect();

    /**
     * Base rectangles built by generateRect at the unshifted position; drawing offsets them
     * temporarily and must undo the offset because they are reused.
     */
    private RectF mReplayRect = new RectF();
    private Rect mReplayButtonRect = new Rect();
    /**
     * Horizontal shift of the bar, negative to the left, so a triangle near a screen edge still
     * meets the bar's straight edge.
     */
    private int mReplayShiftOffset = 0;

    /**
     * Tests bit position of feature_mark; position 3 gives num 8, so it is true when the fourth
     * action was new.
     */
    private boolean isNewFeature(int position) {
        if (feature_mark == 0)
            return false;
        int num = (int) (Math.pow(2, position));
        return ((num & feature_mark) != 0);
    }

    /**
     * Draws one seek button by moving the shared button rectangle to the shift, drawing, and
     * moving it back so the next call starts from the origin.
     */
    private void drawReplayButton(Canvas canvas, String text, int xShift, int yShift, boolean selected) {
        Bitmap bg = BitmapResourceCache.getInstance().getResourceCache(getResources(), ActionsPopView.this,
                selected ? R.drawable.replay_button_s : R.drawable.replay_button);
        mReplayButtonRect.offset(xShift, yShift);
        canvas.drawBitmap(bg, null, mReplayButtonRect, mPaint);
        replayTextPaint.getTextBounds(text, 0, text.length(), textBound);
        // Baseline is placed so the glyph bounds are centered: height 80 with top -20 and bottom 4
        // gives 48, so the glyphs span 28 to 52 around 40.
        canvas.drawText(text, xShift + (replaySingleLayout.width - textBound.width()) / 2,
                yShift + ((replaySingleLayout.height - textBound.top - textBound.bottom) / 2), replayTextPaint);
        mReplayButtonRect.offset(-xShift, -yShift);
    }

    private void drawReplayPop(Canvas canvas, Resources r) {
        drawTriangleDown(canvas);
        int xShift = (standardLayout.width - replayLayout.width) / 2;
        // Places the bar directly above the triangle; the +1 overlaps them by one pixel.
        int yShift = bottomPosition - replayLayout.height - triangleLayout.height + 1;
        mReplayRect.offset(mReplayShiftOffset, yShift);
        canvas.drawRoundRect(mReplayRect, replayLayout.leftMargin, replayLayout.leftMargin, grayBgPaint);
        // Splits leftover width into three equal gaps: at base size (330 - 2*153)/3 = 8, so
        // buttons start 8 and 169 from the bar's left edge.
        int space = (replayLayout.width - 2 * replaySingleLayout.width) / 3;
        // Vertically centers the buttons in the bar, (96 - 80)/2 = 8 at base size.
        int yOffset = (replayLayout.height - replaySingleLayout.height) / 2;
        drawReplayButton(canvas, replayText_backward, xShift + space + mReplayShiftOffset, yShift + yOffset,
                selectedButton == SelectedButton.Backward);
        drawReplayButton(canvas, replayText_forward, xShift + space + space + replaySingleLayout.width + mReplayShiftOffset,
                yShift + yOffset, selectedButton == SelectedButton.forward);
        // Restores mReplayRect so the next draw offsets from the base position again.
        mReplayRect.offset(-mReplayShiftOffset, -yShift);
    }

    private void drawScheduleButton(Canvas canvas, ScheduleType st, float startx, float endx, float starty, float endy,
            int pos) {

    }

    /**
     * Lays out a right-aligned vertical list of actions under an upward triangle, with nothing
     * drawn when the list is empty.
     */
    private void drawSchedulePop(Canvas canvas, Resources r) {
        if (actions == null || actions.size() == 0)
            return;

        drawTriangleUp(canvas, 0);
        // At base size this is 480 - 216 - 20 - 20 = 224, leaving the row width plus padding on
        // each side and a margin to the right edge.
        float xpos = standardLayout.width - scheduleSingleLayout.width - scheduleSingleLayout.leftMargin
                - scheduleSingleLayout.topMargin * 2;
        float ypos = triangleLayout.height;

        // Each row takes padding plus height, 73 at base size, plus one closing padding: two
        // actions give 15 + 146 + 10 = 171.
        float endpos = ypos + actions.size() * (scheduleSingleLayout.topMargin + scheduleSingleLayout.height)
                + scheduleSingleLayout.topMargin;
        RectF bgRect = new RectF(xpos, ypos, xpos + scheduleSingleLayout.width + scheduleSingleLayout.topMargin * 2,
                endpos);
        canvas.drawRoundRect(bgRect, replayLayout.leftMargin, replayLayout.leftMargin, grayBgPaint);

        for (int i = 0; i < actions.size(); i++) {

            // Row i spans from its top padding to the start of the next row's padding, so rows are
            // separated by one padding.
            drawScheduleButton(canvas, actions.get(i), xpos + scheduleSingleLayout.topMargin, xpos
                    + scheduleSingleLayout.width + scheduleSingleLayout.topMargin,
                    ypos + (scheduleSingleLayout.topMargin + scheduleSingleLayout.height) * i + scheduleSingleLayout.topMargin,
                    ypos + (scheduleSingleLayout.topMargin + scheduleSingleLayout.height) * (i + 1), i);
        }

    }

    /**
     * Tip sits at the anchor; the path shape comes from SkinManager.
     */
    private void drawTriangleDown(Canvas canvas) {
        canvas.drawPath(SkinManager.getInstance().getLowerTriangularPath(leftPosition, bottomPosition, triangleLayout.width,
                triangleLayout.height), grayBgPaint);
    }

    private void drawTriangleUp(Canvas canvas, float yPos) {
        canvas.drawPath(SkinManager.getInstance().getUpperTriangularPath(leftPosition, yPos, triangleLayout.width,
                triangleLayout.height), grayBgPaint);
    }

    /**
     * Must run after the layouts are scaled; it centers the bar horizontally at y 0 and puts the
     * button rectangle at the origin, ready to be offset.
     */
    private void generateRect() {
        mReplayRect.set((standardLayout.width - replayLayout.width) / 2, 0, (standardLayout.width + replayLayout.width) / 2,
                replayLayout.height);
        mReplayButtonRect.set(0, 0, replaySingleLayout.width, replaySingleLayout.height);
    }

    /**
     * Rebuilds feature_mark: each action whose feature is new sets bit i and is marked old at
     * once, so a feature counts as new only for the first call after it becomes new. With actions
     * schedule then download and only download new, feature_mark becomes 2.
     */
    private void getNewFeatureList() {
        feature_mark = 0;
        if (actions == null || actions.size() == 0)
            return;
        for (int i = 0; i < actions.size(); i++) {
            String code = actions.get(i).getFeatureCode();
            if (SharedCfg.getInstance().isFeatureNew(code)) {
                feature_mark += (int) Math.pow(2, i);
                SharedCfg.getInstance().setFeatureOld(code);
            }
        }

    }

    /**
     * The bar is centered and then shifted, so the view center plus the shift is the bar's center;
     * the left half seeks back and the right half forward.
     */
    private void handleReplayAction(float xpos) {
        if (xpos < mReplayShiftOffset + standardLayout.width / 2) {
            selectedButton = SelectedButton.Backward;
            dispatchActionEvent("backward30s", null);
        } else {
            selectedButton = SelectedButton.forward;
            dispatchActionEvent("forward30s", null);
        }
        // Redraws so the pressed button shows its selected bitmap.
        invalidate();
    }

    /**
     * On a press in replay mode the event is always consumed: outside the bar it dispatches
     * cancelPop, inside it seeks. Release or cancel clears the highlight and dispatches
     * cancelPopSlowly whatever the pop type, and returns false.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float xpos = ev.getX();
            float ypos = ev.getY();
            if (popType == PopType.replay) {
                // Hit box matches the drawn bar, horizontally centered and shifted, vertically
                // from the bar top to the triangle's base line.
                if (xpos < mReplayShiftOffset + (standardLayout.width - replayLayout.width) / 2.0f
                        || xpos > mReplayShiftOffset + (standardLayout.width + replayLayout.width) / 2.0f
                        || ypos < bottomPosition - triangleLayout.height - replayLayout.height
                        || ypos > bottomPosition - triangleLayout.height) {
                    selectedButton = SelectedButton.none;
                    dispatchActionEvent("cancelPop", null);
                } else {
                    handleReplayAction(xpos);
                }
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            selectedButton = SelectedButton.none;
            invalidate();
            dispatchActionEvent("cancelPopSlowly", null);
        }

        return false;
    }

    /**
     * Only the seek popup is drawn; save and restore keep the draw filter from leaking to later
     * drawing on the canvas.
     */
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.setDrawFilter(filter);
        drawReplayPop(canvas, getResources());
        canvas.restore();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // Scales the base frame to the measured size first; every other layout scales against it,
        // so this order is required.
        standardLayout.scaleToBounds(w, h);
        replayLayout.scaleToBounds(standardLayout);
        replaySingleLayout.scaleToBounds(standardLayout);
        replayIconLayout.scaleToBounds(standardLayout);
        triangleLayout.scaleToBounds(standardLayout);
        scheduleSingleLayout.scaleToBounds(standardLayout);
        scheduleIconLayout.scaleToBounds(standardLayout);
        remindLayout.scaleToBounds(standardLayout);
        // Text size follows the bar height, about 22 for the base height of 96.
        replayTextPaint.setTextSize(replayLayout.height * 0.23f);
        this.generateRect();
        // The view takes the full measured size; the popup is drawn inside it.
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    /**
     * Moves the anchor and recomputes the shift without changing the pop type. With the base sizes
     * 480, 330, 6 and 30, leftLimit is 75 + 6 + 15 = 96 and rightLimit is 405 - 6 - 15 = 384; an
     * anchor at x 50 gives a shift of -46.
     */
    public void refreshPop(Point point) {
        leftPosition = point.x;
        bottomPosition = point.y;
        int leftLimit = (standardLayout.width - replayLayout.width) / 2 + replayLayout.leftMargin + triangleLayout.width / 2;
        int rightLimit = (standardLayout.width + replayLayout.width) / 2 - replayLayout.leftMargin - triangleLayout.width / 2;
        if (leftPosition < leftLimit) {
            mReplayShiftOffset = leftPosition - leftLimit;
        } else if (leftPosition > rightLimit) {
            mReplayShiftOffset = leftPosition - rightLimit;
        } else {
            mReplayShiftOffset = 0;
        }
        invalidate();
    }

    /**
     * Same anchor and shift computation as refreshPop, but also switches to the replay pop so
     * touches are hit-tested against the bar.
     */
    public void setPopParam(Point point) {
        popType = PopType.replay;
        leftPosition = point.x;
        bottomPosition = point.y;
        // Limits keep the triangle's half width plus the corner radius inside the bar, so the tip
        // never lands on a rounded corner.
        int leftLimit = (standardLayout.width - replayLayout.width) / 2 + replayLayout.leftMargin + triangleLayout.width / 2;
        int rightLimit = (standardLayout.width + replayLayout.width) / 2 - replayLayout.leftMargin - triangleLayout.width / 2;
        if (leftPosition < leftLimit) {
            mReplayShiftOffset = leftPosition - leftLimit;
        } else if (leftPosition > rightLimit) {
            mReplayShiftOffset = leftPosition - rightLimit;
        } else {
            mReplayShiftOffset = 0;
        }
        invalidate();
    }
}
