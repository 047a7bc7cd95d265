/*
 * Draws one program row of a channel list by hand on the Canvas: a wrapped title, a sub-info row
 * with state label, time or duration and channel text, a triangle button at the bottom right, and
 * a divider. When update receives a node it asks for a new layout. onMeasure then scales the
 * layout tree, builds the title layout and derives the row height and the triangle rectangle, and
 * onDraw depends on all of these. Touch handling splits each press into the triangle area, which
 * dispatches a popup action, and the rest of the row, which opens the play view.
 */
package fm.qingting.kadai.qtradio.view.virtualchannels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.QtListItemView;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.controller.ControllerManager;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.pushcontent.TimeBean;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.Locale;

public class ChannelDetailItemViewNew extends QtListItemView {
    /**
     * Reference design space is 480x800. Every other ViewLayout is a child of itemLayout and is
     * rescaled from it in onMeasure, so margins and sizes below are in those base units until
     * measured.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0, ViewLayout.FILL);
    private final ViewLayout itemLayout = standardLayout.createChildLT(480, 90, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout lineLayout = itemLayout.createChildLT(480, 2, 20, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout livingLayout = itemLayout.createChildLT(30, 30, 22, 15, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout liveLableLayout = itemLayout.createChildLT(38, 20, 250, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout reserveLabelLayout = itemLayout.createChildLT(53, 20, 300, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout programLayout = itemLayout.createChildLT(480, 30, 20, 17, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout channelnameLayout = itemLayout.createChildLT(480, 30, 20, 10, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout iconLayout = itemLayout.createChildLT(21, 21, 25, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout timeLayout = itemLayout.createChildLT(4, 4, 4, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
    private final ViewLayout triangularLayout = itemLayout.createChildLT(35, 35, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout dateLayout = itemLayout.createChildLT(150, 36, 130, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout downloadLayout = itemLayout.createChildLT(80, 30, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout remindLayout = itemLayout.createChildLT(15, 15, 20, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final DrawFilter filter = SkinManager.getInstance().getDrawFilter();
    private StaticLayout mTitleLayout;
    private final TextPaint mProgramPaint = new TextPaint();
    private final TextPaint mProgramHighlightPaint = new TextPaint();
    private final TextPaint mChannelPaint = new TextPaint();
    private final Paint mPaint = new Paint();
    private Paint mReminderPaint = new Paint();
    private final Paint mLivePaint = new Paint();
    private final Paint mDownloadedPaint = new Paint();
    private Rect textBound = new Rect();
    private Rect mLiveRect = new Rect();
    private Rect mReserveRect = new Rect();
    private Rect mIconRect = new Rect();
    private Rect mTriangularRect = new Rect();
    private Rect mLivingRect = new Rect();
    /**
     * Bitmap cache key for the triangle images. The constructor replaces it with the id it is
     * given.
     */
    private int hash = -24;
    private float mLastMotionX = 0.0F;
    private float mLastMotionY = 0.0F;
    /**
     * True from ACTION_DOWN until a move leaves the pressed zone. While false, all events except
     * ACTION_DOWN are ignored.
     */
    private boolean mInTouchMode = false;
    private final String mDownloadedString = "已下载";
    private Node mNode;
    /**
     * -1 means no active press, 0 means the body of the row, 1 means the triangle zone (see
     * getSelectedIndex).
     */
    private int mSelectedIndex = -1;
    private int mItemHeight = 100;
    private boolean mIsLiving = false;
    /**
     * Pixel height of the wrapped title, set in getThisHeight. The sub-info row is placed directly
     * below it.
     */
    private int mTitleHeight = 30;
    /**
     * Remind takes precedence over living: at most one of the dot or the living icon is drawn, and
     * the title padding matches whichever wins.
     */
    private boolean mRemind = false;
    private boolean mDownloaded = false;

    public ChannelDetailItemViewNew(Context context, int meId) {
        super(context);
        hash = meId;
        mProgramPaint.setColor(SkinManager.getTextColorNormal());
        mProgramHighlightPaint.setColor(SkinManager.getTextColorHighlight());
        mChannelPaint.setColor(SkinManager.getTextColorSubInfo());
        mDownloadedPaint.setColor(SkinManager.getLiveColor());
        mReminderPaint.setColor(0xFFFF161B);
        mReminderPaint.setStyle(Paint.Style.FILL);
        this.setOnClickListener(this);
        this.setItemSelectedEnable();
    }

    private void doClickEvent() {
        // Called on ACTION_UP. A move that left the zone already reset the index to -1, so a
        // drag-off release does nothing.
        if (mNode != null && mSelectedIndex != -1) {
            if (mSelectedIndex == 1) {
                EventDispacthManager.getInstance().dispatchAction("showVirtualProgramPop", mNode);
            } else {
                // Non-program, non-on-demand nodes keep state 0 and still navigate. Only a program
                // whose play status is 2 is kept from opening the play view.
                int state = 0;
                if (mNode.nodeName.equalsIgnoreCase("program")) {
                    state = ((ProgramNode) mNode).getCurrPlayStatus();
                } else if (mNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                    state = 3;
                }
                if (state != 2) {
                    ControllerManager.getInstance().redirectToPlayViewByNode(mNode);
                }
            }
        }
    }

    private void drawBg(Canvas canvas) {
        // Highlight only when the press is on the body. A press on the triangle instead swaps its
        // bitmap in drawTriangular.
        if (this.isItemPressed() && mSelectedIndex == 0) {
            int sc = canvas.save();
            canvas.clipRect(0, 0, itemLayout.width, mItemHeight);
            canvas.drawColor(SkinManager.getItemHighlightMaskColor());
            canvas.restoreToCount(sc);
        }
    }

    /**
     * end is the x where the state label ends and start is the x where the time text begins, so
     * the channel text must fit between them.
     */
    private void drawChannel(Canvas canvas, float end, float start) {
        float startX = 0;
        if (mDownloaded) {
            mDownloadedPaint.getTextBounds(mDownloadedString, 0, mDownloadedString.length(), textBound);
            // Baseline y centers the text in a row of channelnameLayout.height placed under the
            // title: textBound.top is negative, so e.g. height 30, top -11, bottom 1 gives a
            // baseline 20 down and a glyph span of 9..21, centered on 15.
            canvas.drawText(mDownloadedString, (channelnameLayout.leftMargin + end), (programLayout.topMargin + mTitleHeight + (channelnameLayout.height - textBound.top - textBound.bottom) / 2), mDownloadedPaint);
        }

        String text = null;
        if (mNode.nodeName.equalsIgnoreCase("program")) {
            // For channelType 1, publishTime is in seconds, so it is multiplied by 1000 for the
            // date formatter and given an update suffix. Other channels show the owning channel
            // name.
            if (((ProgramNode) mNode).channelType == 1) {
                text = InfoManager.msToDate5(((ProgramNode) mNode).publishTime * 1000l) + "更新";
            } else {
                text = ((ProgramNode) mNode).belongChannelName;
            }
        }
        if (text != null) {
            // Available width subtracts the downloaded label's reserved width when it is shown,
            // and the text is cut with an ellipsis at the end instead of overlapping the time
            // text.
            text = TextUtils.ellipsize(text, mChannelPaint, start - end - channelnameLayout.leftMargin
                    - (mDownloaded ? downloadLayout.width : 0), TextUtils.TruncateAt.END).toString();
            mChannelPaint.getTextBounds(text, 0, text.length(), textBound);
            startX += channelnameLayout.leftMargin + end + (mDownloaded ? downloadLayout.width : 0);
            canvas.drawText(text, startX, (programLayout.topMargin + mTitleHeight + (channelnameLayout.height - textBound.top - textBound.bottom) / 2), mChannelPaint);
        }
    }

    private void drawLine(Canvas canvas) {
        SkinManager.getInstance().drawHorizontalLine(canvas, lineLayout.leftMargin, itemLayout.width, mItemHeight - lineLayout.height, lineLayout.height);
    }

    private void drawLivingLabel(Canvas canvas) {
        canvas.drawBitmap(BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.scheduleliving), null, mLivingRect, mPaint);
    }

    private void drawReminder(Canvas canvas, float startX, float startY) {
        canvas.drawCircle(remindLayout.width / 2 + startX, startY, remindLayout.width / 2, mReminderPaint);
    }

    /**
     * Returns the x where following sub-info may start. When nothing is drawn, this is
     * itemLayout.leftMargin unchanged.
     */
    private float drawStateLabel(Canvas canvas) {
        String text = "";
        float startX = itemLayout.leftMargin;
        // Non-program nodes stay at state 3 and return immediately without a label.
        int state = 3;
        if (mNode.nodeName.equalsIgnoreCase("program")) {
            state = ((ProgramNode) mNode).getCurrPlayStatus();
        }
        switch (state) {
            case 1:
                text = "直播";
                mLivePaint.setColor(SkinManager.getLiveColor());
                break;

            // Status 2 only changes the paint color. Its text stays empty, so the check below
            // skips drawing and startX is not advanced.
            case 2:
                mLivePaint.setColor(SkinManager.getTextColorHighlight());
                break;

            case 3:
                return startX;
        }

        if (text != null && !text.equalsIgnoreCase("")) {
            mLivePaint.getTextBounds(text, 0, text.length(), textBound);
            canvas.drawText(text, startX + channelnameLayout.leftMargin, (programLayout.topMargin + mTitleHeight + (channelnameLayout.height - textBound.top - textBound.bottom) / 2), mLivePaint);
            // Advances past the margin and the label width so drawChannel starts after it.
            startX += channelnameLayout.leftMargin + textBound.width();
        }

        return startX;
    }

    private void drawSubInfo(Canvas canvas) {
        if (mNode.nodeName.equalsIgnoreCase("program")) {
            // Order matters: the label's right edge and the time text's left edge bound the
            // channel text drawn last.
            float startX = drawStateLabel(canvas);
            float endX = drawTime(canvas);
            drawChannel(canvas, startX, endX);
        }
    }

    /**
     * Right-aligns the time text to end one channel margin left of the triangle and returns its
     * left x. An unhandled status leaves the text empty, which draws nothing and returns the
     * triangle's left minus the margin.
     */
    private float drawTime(Canvas canvas) {
        String text = "";
        if (mNode.nodeName.equalsIgnoreCase("program")) {
            switch (((ProgramNode) mNode).getCurrPlayStatus()) {
                case 1:
                case 2:
                    // Absolute start and end times are in seconds and are converted to
                    // milliseconds before formatting as a range.
                    text = InfoManager.msToDate3(((ProgramNode) mNode).getAbsoluteStartTime() * 1000L) + "-" + InfoManager.msToDate3(((ProgramNode) mNode).getAbsoluteEndTime() * 1000L);
                    break;
                case 3:
                    text = "时长:" + getDurationTime(((ProgramNode) mNode).getDuration());
                    break;
            }
        } else if (mNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
            text = "时长:" + getDurationTime(((OnDemandProgramNode) mNode).getDuration());
        }
        mChannelPaint.getTextBounds(text, 0, text.length(), textBound);
        canvas.drawText(text, mTriangularRect.left - textBound.width() - channelnameLayout.leftMargin, (programLayout.topMargin + mTitleHeight + (channelnameLayout.height - textBound.top - textBound.bottom) / 2), mChannelPaint);
        return mTriangularRect.left - textBound.width() - channelnameLayout.leftMargin;
    }

    private void drawTitle(Canvas canvas) {
        if (mRemind) {
            // The dot sits at the left margin, vertically centered on the first title line's band.
            // The title's leading spaces (see getThisHeight) leave room for it.
            drawReminder(canvas, itemLayout.leftMargin + remindLayout.leftMargin, (programLayout.topMargin + programLayout.height / 2));
        } else if (mIsLiving) {
            drawLivingLabel(canvas);
        }
        int sc = canvas.save();
        // The StaticLayout draws at its own origin, so the canvas is shifted to the title position
        // and restored afterwards.
        canvas.translate(programLayout.leftMargin, programLayout.topMargin);
        mTitleLayout.draw(canvas);
        canvas.restoreToCount(sc);
    }

    private void drawTriangular(Canvas canvas) {
        canvas.drawBitmap(BitmapResourceCache.getInstance().getResourceCacheByParent(getResources(), hash, (isItemPressed() && mSelectedIndex == 1) ? R.drawable.virtual_triangular_s : R.drawable.virtual_triangular), null, mTriangularRect, mPaint);
    }

    private void generateRect() {
        mLiveRect.set(0, programLayout.height, liveLableLayout.width, programLayout.height + liveLableLayout.height);
        mReserveRect.set(0, programLayout.height, reserveLabelLayout.width, programLayout.height + reserveLabelLayout.height);
        mIconRect.set(0, programLayout.height, iconLayout.width, programLayout.height + iconLayout.height);
        // Anchored at the bottom-right corner of the measured row. With base values (item left
        // margin 0, width 480, size 35, margins 0), it spans x 445..480 and y
        // mItemHeight-35..mItemHeight. It depends on mItemHeight, so it is built after
        // getThisHeight.
        mTriangularRect.set(itemLayout.leftMargin + itemLayout.width - triangularLayout.leftMargin - triangularLayout.width, mItemHeight - triangularLayout.topMargin - triangularLayout.height, itemLayout.leftMargin + itemLayout.width - triangularLayout.leftMargin, mItemHeight - triangularLayout.topMargin);
        mLivingRect.set(livingLayout.leftMargin, livingLayout.topMargin, livingLayout.leftMargin + livingLayout.width, livingLayout.topMargin + livingLayout.height);
    }

    /**
     * Input is in seconds. Hours drop the seconds: 3725 gives "1小时2分". Under an hour: 125 gives
     * "2分5秒", 120 gives "2分", 45 gives "45秒", and 0 gives "0分" because the sec==0 test comes
     * first.
     */
    private String getDurationTime(int duration) {
        int hour = duration / 3600;
        int min = (duration / 60) % 60;
        int sec = duration % 60;

        if (hour == 0) {
            if (sec == 0) {
                return String.format(Locale.CHINA, "%d分", min);
            } else if (min == 0) {
                return String.format(Locale.CHINA, "%d秒", sec);
            }
            return String.format(Locale.CHINA, "%d分%d秒", min, sec);
        } else {
            return String.format(Locale.CHINA, "%d小时%d分", hour, min);
        }
    }

    private int getSelectedIndex() {
        int selected = 0;
        // The hit zone is twice the triangle's size, measured back from the right edge and from
        // the row bottom. At base values it is x > 410 and y > mItemHeight - 70. Anything else is
        // the body.
        if (mLastMotionX > itemLayout.width - triangularLayout.leftMargin - triangularLayout.width * 2 && mLastMotionY > mItemHeight - triangularLayout.topMargin - triangularLayout.height * 2) {
            selected = 1;
        }
        return selected;
    }

    /**
     * Besides returning the row height, this sets mRemind, mIsLiving, mTitleLayout and
     * mTitleHeight, which drawing relies on. It therefore has to run in onMeasure before any draw
     * with a new node.
     */
    private int getThisHeight() {
        int height = 0;
        if (mNode == null) {
            // With no node, the fixed item height is used and mTitleLayout is not built. onDraw
            // returns early in that case.
            height = itemLayout.height;
        } else {
            String title = "";
            mRemind = shouldRemind();
            mIsLiving = isPlaying();

            if (mNode.nodeName.equalsIgnoreCase("program")) {
                if (mRemind) {
                    // The leading spaces reserve space in the first line for the reminder dot
                    // (shorter) or the living icon (wider), which drawTitle paints under the text.
                    title = "    " + ((ProgramNode) mNode).title;
                } else if (mIsLiving) {
                    title = "       " + ((ProgramNode) mNode).title;
                } else {
                    title = ((ProgramNode) mNode).title;
                }
            }
            // The title wraps to the item width minus its left margin, using spacing multiplier
            // 1.2 and extra 0.5, and is highlighted while playing. Non-program nodes get an empty
            // title.
            mTitleLayout = new StaticLayout(title, mIsLiving ? mProgramHighlightPaint : mProgramPaint, itemLayout.width - programLayout.leftMargin, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0.5f, false);
            mTitleHeight = mTitleLayout.getHeight();
            // Height is the title block plus the sub-info row and its top margin, so long titles
            // grow the row.
            height = programLayout.topMargin + mTitleHeight + channelnameLayout.height + channelnameLayout.topMargin;
        }
        return height;
    }

    private boolean isPlaying() {
        if (mNode == null)
            return false;
        Node mNodePlaying = InfoManager.getInstance().root().getCurrentPlayingNode();
        if (mNodePlaying == null)
            return false;
        // 判断是否播放
        if (mNode.nodeName.equalsIgnoreCase(mNodePlaying.nodeName)) {
            if (mNode.nodeName.equalsIgnoreCase("program")) {
                if (((ProgramNode) mNode).programId.equalsIgnoreCase(((ProgramNode) mNodePlaying).programId)) {
                    return true;
                } else {
                    return false;
                }
            } else if (mNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                if (((OnDemandProgramNode) mNode).programId.equalsIgnoreCase(((OnDemandProgramNode) mNodePlaying).programId)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    private boolean shouldRemind() {
        // 判断是否需要提醒
        if (mNode.nodeName.equalsIgnoreCase("program")) {
            Node parent = mNode.parent;
            // Only programs directly under a channel of channelType 1 are checked, and a view time
            // of 0 disables the reminder.
            if (parent != null && parent.nodeName.equalsIgnoreCase("channel")) {
                if (((ChannelNode) parent).channelType == 1) {
                    TimeBean timeBean = InfoManager.getInstance().getTime(((ChannelNode) parent).channelId);
                    if (timeBean != null && timeBean.getViewTime() != 0) {
                        // Shows the dot when the program was published after the view time
                        // recorded for that channel.
                        if (((ProgramNode) mNode).publishTime > timeBean.getViewTime()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNode == null)
            return;
        // Paint order sets layering: the press mask first, then the triangle, title, sub-info and
        // divider on top.
        canvas.setDrawFilter(filter);
        canvas.save();
        drawBg(canvas);
        drawTriangular(canvas);
        drawTitle(canvas);
        drawSubInfo(canvas);
        drawLine(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Scales the root to the measure spec first; each child then scales from itemLayout, so
        // this order is required.
        standardLayout.scaleToBounds(widthSize, heightSize);
        itemLayout.scaleToBounds(standardLayout);
        lineLayout.scaleToBounds(itemLayout);
        liveLableLayout.scaleToBounds(itemLayout);
        reserveLabelLayout.scaleToBounds(itemLayout);
        programLayout.scaleToBounds(itemLayout);
        channelnameLayout.scaleToBounds(itemLayout);
        iconLayout.scaleToBounds(itemLayout);
        timeLayout.scaleToBounds(itemLayout);
        triangularLayout.scaleToBounds(itemLayout);
        dateLayout.scaleToBounds(itemLayout);
        livingLayout.scaleToBounds(itemLayout);
        remindLayout.scaleToBounds(itemLayout);
        downloadLayout.scaleToBounds(itemLayout);

        // Text sizes are fractions of the scaled row heights, so fonts follow the screen scale.
        mProgramPaint.setTextSize(programLayout.height * 0.75f);
        mProgramHighlightPaint.setTextSize(programLayout.height * 0.75f);

        mChannelPaint.setTextSize(channelnameLayout.height * 0.5f);
        mLivePaint.setTextSize(channelnameLayout.height * 0.5f);

        mDownloadedPaint.setTextSize(downloadLayout.height * 0.5f);
        // The height depends on the title layout built with the paints sized just above, so it
        // must come after them.
        mItemHeight = getThisHeight();
        generateRect();
        // The width is the scaled standard width, not the spec width directly.
        setMeasuredDimension(standardLayout.width, mItemHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a move leaves the zone, mInTouchMode is false and events are ignored until the
        // next ACTION_DOWN.
        if (mInTouchMode || event.getAction() == MotionEvent.ACTION_DOWN) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = event.getX();
                    mLastMotionY = event.getY();
                    mInTouchMode = true;
                    // The zone is fixed at press time. A later move into a different zone cancels
                    // the press instead of switching it.
                    mSelectedIndex = getSelectedIndex();
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    // mInTouchMode is not cleared here. The next ACTION_DOWN sets it again anyway.
                    doClickEvent();
                    break;

                case MotionEvent.ACTION_MOVE:
                    mLastMotionX = event.getX();
                    mLastMotionY = event.getY();
                    if (getSelectedIndex() != mSelectedIndex) {
                        mSelectedIndex = -1;
                        mInTouchMode = false;
                        if (this.isItemPressed()) {
                            invalidate();
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    mSelectedIndex = -1;
                    if (this.isItemPressed()) {
                        invalidate();
                    }
                    break;
            }

        }

        // Every event is consumed, including ones ignored above.
        return true;
    }

    @Override
    public void update(String key, Object object) {
        // Other keys are ignored. The key check ignores case.
        if (key.equalsIgnoreCase("content")) {
            mNode = (Node) object;
            // The row is marked downloaded only when hasDownLoad returns 3.
            mDownloaded = (InfoManager.getInstance().root().mDownLoadInfoNode.hasDownLoad(mNode) == 3);
            // The node changes the title and height, so a new measure pass is needed before the
            // next draw.
            requestLayout();
        }
    }

}
