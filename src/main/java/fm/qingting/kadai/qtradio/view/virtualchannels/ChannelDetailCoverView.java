/*
 * Draws a channel cover: a solid background whose shade follows the "darkBg" flag, the channel's
 * name and outline drawn straight onto the canvas, and a ChannelOperateView child along the
 * bottom. Positions come from a 480x269 design layout that onMeasure scales to the given size
 * before sizing the text paints and the child; onDraw and onLayout read the scaled layouts, so a
 * measure pass must come first. update keeps the channel and the dark flag and passes every key on
 * to the operate view.
 */
package fm.qingting.kadai.qtradio.view.virtualchannels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.model.ChannelNode;

/**
 * The channel's cover over its program list: the channel's name and description, and the operate
 * strip (share, download, recommended apps) along its bottom, which stays in view when the cover
 * slides up.
 */
public class ChannelDetailCoverView extends ViewGroupViewImpl {
    /**
     * The design is 480x269 units; the child layouts below are given in these units and scale with
     * it.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 269, 480, 269, 0, 0,
            ViewLayout.FILL);
    /**
     * The strip is 70 units tall starting at 199, so it ends at 199 + 70 = 269, the cover's bottom
     * edge.
     */
    private final ViewLayout operateLayout = standardLayout.createChildLT(480, 70, 0, 199, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout nameLayout = standardLayout.createChildLT(440, 40, 20, 60, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout outlineLayout = standardLayout.createChildLT(440, 26, 20, 120, ViewLayout.SCALE_FLAG_SLTCW);
    private final ChannelOperateView mOperateView;
    private final TextPaint mNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mOutlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private ChannelNode mChannel;
    private boolean mDark;

    public ChannelDetailCoverView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; without this the background and text would not be
        // painted.
        setWillNotDraw(false);
        mNamePaint.setColor(0xffffffff);
        mOutlinePaint.setColor(0xffcfd8dc);
        mOperateView = new ChannelOperateView(context);
        addView(mOperateView);
    }

    @Override
    public void update(String key, Object value) {
        if (key.equalsIgnoreCase("setData")) {
            mChannel = (ChannelNode) value;
        } else if (key.equalsIgnoreCase("darkBg")) {
            mDark = (Boolean) value;
        }
        // Every key goes on to the operate view, including ones this view ignores, so the strip
        // gets the channel and the dark flag too.
        mOperateView.update(key, value);
        invalidate();
    }

    @Override
    public void close(boolean animation) {
        mOperateView.close(animation);
        super.close(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mDark ? 0xff102027 : 0xff37474f);
        if (mChannel != null) {
            // Text is ellipsized to the box width and drawn with its baseline at the box's bottom
            // edge.
            canvas.drawText(TextUtils.ellipsize(mChannel.name, mNamePaint, nameLayout.width,
                    TextUtils.TruncateAt.END).toString(), nameLayout.leftMargin, nameLayout.getBottom(), mNamePaint);
            canvas.drawText(TextUtils.ellipsize(mChannel.mOutline, mOutlinePaint, outlineLayout.width,
                    TextUtils.TruncateAt.END).toString(), outlineLayout.leftMargin, outlineLayout.getBottom(),
                    mOutlinePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        standardLayout.scaleToBounds(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        operateLayout.scaleToBounds(standardLayout);
        nameLayout.scaleToBounds(standardLayout);
        outlineLayout.scaleToBounds(standardLayout);
        // Text size is 80% of the box height: a 40-pixel name box gives a 32-pixel font, a
        // 26-pixel outline box gives 20.8.
        mNamePaint.setTextSize(nameLayout.height * 0.8f);
        mOutlinePaint.setTextSize(outlineLayout.height * 0.8f);
        operateLayout.measureView(mOperateView);
        // Reports the scaled design size rather than the raw spec sizes.
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the strip is a child view; the name and outline are drawn in onDraw.
        operateLayout.layoutView(mOperateView);
    }
}
