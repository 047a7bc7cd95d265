/*
 * Caches a StaticLayout built from the text, paint, alignment and line limit at the element's
 * current width. Each setter that changes one of these, and each measure, drops the cache, and the
 * next draw or getHeight rebuilds it. setColor keeps the layout and only invalidates.
 */
package fm.qingting.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Text wrapped to the element's width, up to a line limit, the last line ellipsized. A single
 * line is centred in the element's height; more lines start at its top.
 */
public class TextViewElement extends ViewElement {
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";
    private int mMaxLines = 1;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout mLayout;

    public TextViewElement(Context context) {
        super(context);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateAll();
    }

    public void setMaxLineLimit(int lines) {
        mMaxLines = lines;
        // Does not invalidate; the new limit shows at the next redraw.
        mLayout = null;
    }

    public void setAlignment(Layout.Alignment alignment) {
        mAlignment = alignment;
        mLayout = null;
    }

    public void setText(String text) {
        setText(text, true);
    }

    public void setText(String text, boolean invalidate) {
        // Null is held as an empty string so the layout always has text to measure.
        mText = text == null ? "" : text;
        mLayout = null;
        if (invalidate) {
            invalidateAll();
        }
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        mLayout = null;
    }

    /** The box height for a single line; the laid-out text's height, at most the box's, else. */
    public int getHeight() {
        int box = getBottomMargin() - getTopMargin();
        return mMaxLines == 1 ? box : Math.min(box, layout().getHeight());
    }

    private StaticLayout layout() {
        if (mLayout == null) {
            // Kept at least 1 so the layout has a positive width even before measure, when all
            // bounds are still zero.
            int width = Math.max(1, getRightMargin() - getLeftMargin());
            mLayout = StaticLayout.Builder.obtain(mText, 0, mText.length(), mPaint, width)
                    .setAlignment(mAlignment)
                    .setMaxLines(mMaxLines)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .build();
        }
        return mLayout;
    }

    @Override
    protected void onMeasureElement(int left, int top, int right, int bottom) {
        mLayout = null;
    }

    @Override
    protected void onDrawElement(Canvas canvas) {
        StaticLayout layout = layout();
        int top = getTopMargin();
        if (mMaxLines == 1) {
            // A 40 px box with a 30 px line starts 5 px down; a line taller than the box gives a
            // negative offset.
            top += (getBottomMargin() - getTopMargin() - layout.getHeight()) / 2;
        }
        // No save here: ViewElement.draw restores the canvas after onDrawElement, which undoes
        // this translation.
        canvas.translate(getLeftMargin(), top);
        layout.draw(canvas);
    }
}
