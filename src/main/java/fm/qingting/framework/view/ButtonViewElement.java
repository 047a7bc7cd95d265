/*
 * onMeasureElement stores the bounds, and each draw picks the pressed or normal look from
 * ViewElement's isPressed state. A non-zero image resource wins over the colour pair, and its
 * bitmap comes from the shared BitmapResourceCache under the element's owner id. Every setter
 * invalidates the host except setTextSize.
 */
package fm.qingting.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import fm.qingting.framework.utils.BitmapResourceCache;

/**
 * A button over the element's bounds: an image or a colour with its text centred, in its pressed
 * form while a finger is on it.
 */
public class ButtonViewElement extends ViewElement {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mRect = new Rect();
    private final Rect mTextBound = new Rect();
    /**
     * Zero means no image for that state, so the matching background colour is drawn instead.
     */
    private int mPressedRes;
    private int mNormalRes;
    private int mPressedColor;
    private int mNormalColor;
    private int mPressedTextColor;
    private int mNormalTextColor;
    private String mText;

    public ButtonViewElement(Context context) {
        super(context);
    }

    public void setBackground(int pressedRes, int normalRes) {
        mPressedRes = pressedRes;
        mNormalRes = normalRes;
        invalidateAll();
    }

    public void setBackgroundColor(int pressedColor, int normalColor) {
        mPressedColor = pressedColor;
        mNormalColor = normalColor;
        invalidateAll();
    }

    public void setTextColor(int pressedColor, int normalColor) {
        mPressedTextColor = pressedColor;
        mNormalTextColor = normalColor;
        invalidateAll();
    }

    public void setText(String text) {
        mText = text;
        invalidateAll();
    }

    /**
     * Does not invalidate; the new size shows at the next draw.
     */
    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
    }

    @Override
    protected void onMeasureElement(int left, int top, int right, int bottom) {
        mRect.set(left, top, right, bottom);
    }

    @Override
    protected void onDrawElement(Canvas canvas) {
        boolean pressed = isPressed();
        int res = pressed ? mPressedRes : mNormalRes;
        // Each resource of a pair is checked on its own, so a button can show an image in one
        // state and a colour in the other.
        if (res != 0) {
            Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCacheByParent(
                    getContext().getResources(), mOwnerId, res);
            canvas.drawBitmap(bitmap, null, mRect, mPaint);
        } else {
            mPaint.setColor(pressed ? mPressedColor : mNormalColor);
            canvas.drawRect(mRect, mPaint);
        }
        if (mText != null) {
            mTextPaint.setColor(pressed ? mPressedTextColor : mNormalTextColor);
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBound);
            // Text bounds are measured around the baseline, so subtracting their exact centre
            // centres the glyphs in the button: bounds top -20 and bottom 4 have centre -8, so in
            // a rectangle centred at y 50 the baseline sits at 58.
            canvas.drawText(mText, mRect.centerX() - mTextBound.exactCenterX(),
                    mRect.centerY() - mTextBound.exactCenterY(), mTextPaint);
        }
    }
}
