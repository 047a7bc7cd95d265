/*
 * Holds an element's bounds, set by measure, and its pressed state. Drawing and work that depends
 * on the bounds go to subclasses through onDrawElement and onMeasureElement. The QtView host calls
 * attach when the element is added, draw for each frame and handleTouch for each touch event.
 * invalidateAll redraws the whole host and does nothing before attach.
 */
package fm.qingting.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * A drawn part of a QtView: it has bounds, a visibility and a translation that the host applies
 * when it draws and hit-tests it, and it may answer clicks.
 */
public abstract class ViewElement {
    public interface OnElementClickListener {
        void onElementClick(ViewElement element);
    }

    private final Context mContext;
    /**
     * Null until attach, so setter changes made before then trigger no redraw.
     */
    private QtView mHost;
    /** The bitmap-cache owner this element's images are kept under. */
    protected int mOwnerId;
    private int mVisible = View.VISIBLE;
    private int mTranslationX;
    private int mTranslationY;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private OnElementClickListener mClickListener;
    private boolean mPressed;

    public ViewElement(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Package-private, so only QtView in this package attaches elements.
     */
    void attach(QtView host, int ownerId) {
        mHost = host;
        mOwnerId = ownerId;
    }

    protected void invalidateAll() {
        if (mHost != null) {
            mHost.invalidate();
        }
    }

    protected abstract void onDrawElement(Canvas canvas);

    protected abstract void onMeasureElement(int left, int top, int right, int bottom);

    /**
     * The bounds are stored before the hook runs, so a subclass's onMeasureElement can already
     * read them through the margin getters.
     */
    public void measure(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        onMeasureElement(left, top, right, bottom);
    }

    public void measure(ViewLayout layout) {
        // Uses the layout's scaled fields, so scaleToBounds must have run on it for the bounds to
        // match the screen.
        measure(layout.leftMargin, layout.topMargin, layout.getRight(), layout.getBottom());
    }

    public void setVisible(int visible) {
        mVisible = visible;
        invalidateAll();
    }

    public int getVisiblity() {
        return mVisible;
    }

    /**
     * Does not redraw; the shift applies to drawing and hit-testing from the next draw or touch.
     */
    public void setTranslationX(int x) {
        mTranslationX = x;
    }

    public void setTranslationY(int y) {
        mTranslationY = y;
    }

    public int getLeftMargin() {
        return mLeft;
    }

    public int getTopMargin() {
        return mTop;
    }

    public int getRightMargin() {
        return mRight;
    }

    public int getBottomMargin() {
        return mBottom;
    }

    public void setOnElementClickListener(OnElementClickListener listener) {
        mClickListener = listener;
    }

    /** True while a finger that went down on this element stays on it. */
    protected boolean isPressed() {
        return mPressed;
    }

    void draw(Canvas canvas) {
        if (mVisible != View.VISIBLE) {
            return;
        }
        // Save and restore keep the translation, and any left by the subclass, from reaching later
        // elements.
        int count = canvas.save();
        canvas.translate(mTranslationX, mTranslationY);
        onDrawElement(canvas);
        canvas.restoreToCount(count);
    }

    /** Returns true while this element takes the gesture. */
    boolean handleTouch(MotionEvent event) {
        // Hidden elements and those with no click listener never take a touch, so QtView offers
        // the down to the element below.
        if (mVisible != View.VISIBLE || mClickListener == null) {
            mPressed = false;
            return false;
        }
        // The touch is shifted back by the translation and tested against the unshifted bounds:
        // bounds 0 to 100 with translation 50 are hit for x from 50 to 149.
        float x = event.getX() - mTranslationX;
        float y = event.getY() - mTranslationY;
        boolean inside = x >= mLeft && x < mRight && y >= mTop && y < mBottom;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressed = inside;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger leaves, the press stays off even if it returns, so the following
                // up gives no click.
                mPressed &= inside;
                break;
            case MotionEvent.ACTION_UP:
                // A click needs both the down and the up inside the bounds; the press is cleared
                // first so the redraw shows the normal look.
                if (mPressed && inside) {
                    mPressed = false;
                    invalidateAll();
                    mClickListener.onElementClick(this);
                    return true;
                }
                mPressed = false;
                break;
            default:
                // Cancel and any other action end the press.
                mPressed = false;
        }
        invalidateAll();
        return mPressed;
    }
}
