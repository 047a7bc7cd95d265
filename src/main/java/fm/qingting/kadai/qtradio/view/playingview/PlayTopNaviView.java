/*
 * Draws the playing screen's top bar: a translucent black band, a back button and the current
 * channel's name, centred. The title is read from InfoManager once, at construction, and is not
 * refreshed. onMeasure scales the 480x60 design layout and recomputes the button rectangles and
 * title size. Those values then serve both onDraw and the touch hit-testing. onTouchEvent tracks
 * one press: down selects a button, moving off it cancels, and up dispatches a naviClick action.
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

public class PlayTopNaviView extends ViewImpl {

    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 60, 480, 60, 0, 0,
            ViewLayout.FILL);
    private final ViewLayout buttonLayout = standardLayout.createChildLT(71, 54, 10, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout logoLayout = standardLayout.createChildLT(124, 55, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);

    private Paint mPaint = new Paint();
    private Rect mBackRect = new Rect();
    private Rect mMoreRect = new Rect();
    private Rect mChatRect = new Rect();
    private Rect mlogoRect = new Rect();
    /**
     * -1 means no button is pressed; 0 is the back button, drawn in its highlighted image while
     * pressed.
     */
    private int mSelectedIndex = -1;
    /**
     * Set only on ACTION_DOWN; cleared when the finger slides off the pressed button, so the
     * following ACTION_UP does nothing.
     */
    private boolean mInTouchMode = false;
    private float mLastMotionX = 0;
    private float mLastMotionY = 0;
    private Paint mTitlePaint = new Paint();
    private String mTitle;
    private Rect textBoundRect = new Rect();

    public PlayTopNaviView(Context context) {
        super(context);
        mTitlePaint.setColor(SkinManager.getTextColorNormal());
        mTitle = InfoManager.getInstance().getChannelNode().name;
    }

    private void drawBack(Canvas canvas, boolean selected) {
        Bitmap backImg = BitmapResourceCache.getInstance().getResourceCache(this.getResources(), this,
                selected ? R.drawable.navi_back_s : R.drawable.navi_back);
        canvas.drawBitmap(backImg, null, mBackRect, mPaint);
    }

    private void drawBg(Canvas canvas) {
          // Alpha 0x7f draws a half-transparent black over the parent's background.
          canvas.drawColor(0x7f000000);

    }

    private void drawTitle(Canvas canvas) {
        if (mTitle != null) {
            mTitlePaint.getTextBounds(mTitle, 0, mTitle.length(), textBoundRect);
            // Subtracting the text bounds centres the glyph box instead of the baseline. With
            // width 480, bounds left 2 and right 122, x = (480 - 124) / 2 = 178. With height 60,
            // top -20 and bottom 5, y = (60 + 20 - 5) / 2 = 37, so the glyphs span 17 to 42.
            canvas.drawText(mTitle, (standardLayout.width - (textBoundRect.left) - (textBoundRect.right)) / 2,
                    (standardLayout.height - (textBoundRect.top) - (textBoundRect.bottom)) / 2, mTitlePaint);
        }
    }

    private void generateRect() {
        // At the 480x60 design size the back button is (10, 3, 81, 57): left margin 10, vertically
        // centred 54 high.
        mBackRect.set(buttonLayout.leftMargin, (standardLayout.height - buttonLayout.height) / 2, buttonLayout.leftMargin
                + buttonLayout.width, (standardLayout.height + buttonLayout.height) / 2);
        // Mirrors the back button against the right edge: (399, 3, 470, 57) at design size;
        // mChatRect sits one button width further left, at (328, 3, 399, 57).
        mMoreRect.set(standardLayout.width - buttonLayout.leftMargin - buttonLayout.width,
                (standardLayout.height - buttonLayout.height) / 2, standardLayout.width - buttonLayout.leftMargin,
                (standardLayout.height + buttonLayout.height) / 2);
        mChatRect.set(standardLayout.width - buttonLayout.leftMargin - buttonLayout.width * 2,
                (standardLayout.height - buttonLayout.height) / 2, standardLayout.width - buttonLayout.leftMargin
                        - buttonLayout.width, (standardLayout.height + buttonLayout.height) / 2);
        // Centres the 124x55 logo box: (178, 2, 302, 57) at design size, with integer division
        // dropping the half pixel.
        mlogoRect.set((standardLayout.width - logoLayout.width) / 2, (standardLayout.height - logoLayout.height) / 2,
                (standardLayout.width + logoLayout.width) / 2, (standardLayout.height + logoLayout.height) / 2);
    }

    /**
     * Hit-tests the last recorded touch point, which the caller must store first; only the back
     * rectangle is checked.
     */
    private int getSelectedIndex() {
        int x = (int) mLastMotionX;
        int y = (int) mLastMotionY;
        if (mBackRect.contains(x, y)) {
            return 0;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(SkinManager.getInstance().getDrawFilter());
        // The save/restore pair keeps any canvas state changes made while drawing out of later
        // drawing on the same canvas.
        canvas.save();
        drawBg(canvas);
        drawBack(canvas, mSelectedIndex == 0);
        drawTitle(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        standardLayout.scaleToBounds(w, h);
        buttonLayout.scaleToBounds(standardLayout);
        logoLayout.scaleToBounds(standardLayout);
        // Title size follows the scaled logo height, 55 * 0.45 = 24.75 at design size.
        mTitlePaint.setTextSize(logoLayout.height * 0.45f);
        // Must come after the three scaleToBounds calls, since the rectangles read their scaled
        // sizes.
        generateRect();
        this.setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action so this view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mInTouchMode = true;
            mLastMotionX = event.getX();
            mLastMotionY = event.getY();
            mSelectedIndex = getSelectedIndex();
            // Redraws only when a button was hit, to show its pressed image.
            if (mSelectedIndex > -1) {
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mInTouchMode) {
                if (mSelectedIndex > -1) {
                    int index = mSelectedIndex;
                    // Selection is cleared and redrawn before dispatching, so the button is no
                    // longer highlighted when the action is handled.
                    mSelectedIndex = -1;
                    invalidate();
                    if (index == 0) {
                        dispatchActionEvent("naviClick", 2);
                    } else if (index == 1) {
                        dispatchActionEvent("naviClick", 3);
                        QTMSGManage.getInstance().sendStatistcsMessage("playview_op",
                                "chatroom");
                    } else {
                        QTMSGManage.getInstance().sendStatistcsMessage("playview_op",
                                "more");
                        EventDispacthManager.getInstance().dispatchAction(
                                "showprogramOperate",
                                InfoManager.getInstance().root().getCurrentPlayingNode());
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mInTouchMode) {
                mLastMotionX = event.getX();
                mLastMotionY = event.getY();
                int currectIndex = getSelectedIndex();
                // Leaving the pressed button cancels the press for the whole gesture; moving back
                // onto it does not restore it, because mInTouchMode is now false.
                if (mSelectedIndex > -1 && currectIndex != mSelectedIndex) {
                    mInTouchMode = false;
                    mSelectedIndex = -1;
                    invalidate();
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mInTouchMode) {
                // A cancelled gesture removes the highlight without dispatching anything.
                if (mSelectedIndex > -1) {
                    mSelectedIndex = -1;
                    invalidate();
                }
            }
            break;

        default:
            break;
        }
        return true;
    }
}
