package fm.qingting.framework.view;

import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

/**
 * A box given in design units (left, top, width, height inside design bounds) and scaled to the
 * bounds a view is actually offered. The public fields hold the scaled values.
 */
public class ViewLayout {
    /** Fills the bounds it is scaled to. */
    public static final int FILL = 1;
    /** Positioned from the left and top of its bounds. */
    public static final int LT = 2;
    /** The left and top offsets are scaled. */
    public static final int SLT = 4;
    /** Width and height both scale with the bounds' width. */
    public static final int CW = 8;
    /** Positioned from the left and bottom of its bounds. */
    public static final int LB = 16;
    /** The left and bottom offsets are scaled. */
    public static final int SLB = 32;
    /**
     * Placed from left and top, with scaled offsets and the size taken from the width, so the
     * design's proportions are kept.
     */
    public static final int SCALE_FLAG_SLTCW = LT | SLT | CW;

    public int width;
    public int height;
    public int leftMargin;
    public int topMargin;

    /**
     * The design values are kept apart from the public fields, so every scaleToBounds starts from
     * the design, not from an earlier result.
     */
    private final int mWidth;
    private final int mHeight;
    private final int mBoundsWidth;
    private final int mBoundsHeight;
    private final int mLeft;
    private final int mTop;
    private final int mFlags;

    private ViewLayout(int w, int h, int boundsW, int boundsH, int left, int top, int flags) {
        mWidth = w;
        mHeight = h;
        mBoundsWidth = boundsW;
        mBoundsHeight = boundsH;
        mLeft = left;
        mTop = top;
        mFlags = flags;
        width = w;
        height = h;
        leftMargin = left;
        topMargin = top;
    }

    public static ViewLayout createViewLayoutWithBoundsLT(int w, int h, int boundsW, int boundsH,
            int left, int top, int flags) {
        return new ViewLayout(w, h, boundsW, boundsH, left, top, flags);
    }

    /** A child placed inside this box: its design bounds are this box's design size. */
    public ViewLayout createChildLT(int w, int h, int left, int top, int flags) {
        // Scale the child with scaleToBounds(this) after this box is scaled, so it fits this box's
        // scaled size.
        return new ViewLayout(w, h, mWidth, mHeight, left, top, flags);
    }

    public void scaleToBounds(ViewLayout parent) {
        scaleToBounds(parent.width, parent.height);
    }

    public void scaleToBounds(int boundsW, int boundsH) {
        // One factor, taken from the widths, serves both axes. Example: design 720 wide, bounds
        // 1080, scale 1.5, and a 100 by 50 box becomes 150 by 75.
        float scale = (float) boundsW / mBoundsWidth;
        if ((mFlags & FILL) != 0) {
            width = boundsW;
            height = boundsH;
        } else {
            width = scaled(mWidth, scale);
            height = scaled(mHeight, scale);
        }
        // Without SLT or SLB, the offsets are used unscaled.
        boolean scaleOffsets = (mFlags & (SLT | SLB)) != 0;
        leftMargin = scaleOffsets ? scaled(mLeft, scale) : mLeft;
        if ((mFlags & LB) != 0) {
            // LB keeps the design gap below the box. Example: design height 1280, top 1180, height
            // 50, so the gap is 50. At scale 1.5 in 1920, the gap is 75, the height 75 and the top
            // 1770.
            int bottom = mBoundsHeight - mTop - mHeight;
            topMargin = boundsH - (scaleOffsets ? scaled(bottom, scale) : bottom) - height;
        } else {
            topMargin = scaleOffsets ? scaled(mTop, scale) : mTop;
        }
    }

    /** Rounds to the nearest pixel, keeping a non-zero design size at least one pixel. */
    private static int scaled(int value, float scale) {
        int result = Math.round(value * scale);
        // Example: 1 at scale 0.4 rounds to 0 and becomes 1. A design 0 stays 0.
        return value > 0 && result == 0 ? 1 : result;
    }

    public int getRight() {
        return leftMargin + width;
    }

    public int getBottom() {
        return topMargin + height;
    }

    public Rect getRect() {
        return new Rect(leftMargin, topMargin, getRight(), getBottom());
    }

    /**
     * The same size at the given origin, ignoring the margins.
     */
    public Rect getRect(int left, int top) {
        return new Rect(left, top, left + width, top + height);
    }

    public int getWidthMeasureSpec() {
        // EXACTLY makes the view take this width whatever it asks for.
        return MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    }

    public void measureView(View view) {
        view.measure(getWidthMeasureSpec(), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void layoutView(View view) {
        view.layout(leftMargin, topMargin, getRight(), getBottom());
    }

    /** Lays the view out inside the area's box. */
    public void layoutView(View view, ViewLayout area) {
        // The margins count from the area's top-left, as for a child made with createChildLT.
        int left = area.leftMargin + leftMargin;
        int top = area.topMargin + topMargin;
        view.layout(left, top, left + width, top + height);
    }
}
