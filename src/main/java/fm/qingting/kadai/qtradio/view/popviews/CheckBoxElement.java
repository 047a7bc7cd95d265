/*
 * Draws a checkbox inside a framework view element. The click listener set up in the constructor
 * flips the checked flag and asks for a redraw. onMeasureElement records the element's bounds, and
 * onDrawElement paints the background bitmap over them and, only while checked, the check bitmap
 * over the separately set check rect. Both bitmaps come from the shared bitmap cache by owner id
 * and resource id, which setIconRes supplies before drawing.
 */
package fm.qingting.kadai.qtradio.view.popviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewElement;

/**
 * A checkbox that toggles itself when tapped: its background over its bounds, the check mark in
 * the check rect while checked.
 */
public class CheckBoxElement extends ViewElement {
    /**
     * The filter flag smooths the bitmaps as they are scaled into rects of another size.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRect = new Rect();
    /**
     * Set only by setCheckSize and not recomputed on measure, so the caller keeps it in line with
     * the element's bounds.
     */
    private final Rect mCheckRect = new Rect();
    private int mBgRes;
    private int mCheckRes;
    private boolean mChecked;

    public CheckBoxElement(Context context) {
        super(context);
        setOnElementClickListener(new OnElementClickListener() {
            @Override
            public void onElementClick(ViewElement element) {
                // Flipped before invalidateAll, so the redraw sees the new state.
                mChecked = !mChecked;
                invalidateAll();
            }
        });
    }

    public void setIconRes(int bgRes, int checkRes) {
        mBgRes = bgRes;
        mCheckRes = checkRes;
    }

    public void setCheckSize(int left, int top, int right, int bottom) {
        mCheckRect.set(left, top, right, bottom);
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onMeasureElement(int left, int top, int right, int bottom) {
        mRect.set(left, top, right, bottom);
    }

    @Override
    protected void onDrawElement(Canvas canvas) {
        BitmapResourceCache cache = BitmapResourceCache.getInstance();
        canvas.drawBitmap(cache.getResourceCacheByParent(getContext().getResources(), mOwnerId, mBgRes),
                null, mRect, mPaint);
        if (mChecked) {
            canvas.drawBitmap(cache.getResourceCacheByParent(getContext().getResources(), mOwnerId,
                    mCheckRes), null, mCheckRect, mPaint);
        }
    }
}
