/*
 * Draws a rounded track over the element's whole box, then a rounded fill whose width is the
 * track's width times the progress, then the percent centred on top. setProcess stores the value
 * and redraws; the box and the text size are set when the element is measured.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import fm.qingting.framework.view.ViewElement;
import fm.qingting.kadai.qtradio.manager.SkinManager;

/**
 * A download's progress bar: the part done, 0 to 1, filled over its track, with the percent.
 */
public class UpgradeMainProcessElement extends ViewElement {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mProcess;

    public UpgradeMainProcessElement(Context context) {
        super(context);
        mTrackPaint.setColor(0xffdcdcdc);
        mFillPaint.setColor(SkinManager.getTextColorHighlight());
        mTextPaint.setColor(SkinManager.getTextColorNormal());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProcess(float process) {
        // The value is not clamped, so the fill's width follows the value exactly as given.
        mProcess = process;
        invalidateAll();
    }

    @Override
    protected void onMeasureElement(int left, int top, int right, int bottom) {
        mRect.set(left, top, right, bottom);
        // The text is half the bar's height, so a 40-pixel bar gets 20-pixel text.
        mTextPaint.setTextSize((bottom - top) * 0.5f);
    }

    @Override
    protected void onDrawElement(Canvas canvas) {
        // A radius of half the height gives fully round ends.
        float radius = mRect.height() / 2;
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        // At 0.25 on a 400-pixel bar, the fill spans the first 100 pixels.
        canvas.drawRoundRect(new RectF(mRect.left, mRect.top, mRect.left + mRect.width() * mProcess, mRect.bottom),
                radius, radius, mFillPaint);
        // The percent is truncated, so 0.376 shows "37%". Shifting the baseline by half of ascent
        // plus descent centres the text's height on the bar's middle.
        canvas.drawText((int) (mProcess * 100) + "%", mRect.centerX(),
                mRect.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
