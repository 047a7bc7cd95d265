/*
 * addElement attaches each element to this view with an owner id for the bitmap cache, which
 * defaults to this view's hash code. onDraw draws the elements first to last, so later ones lie on
 * top. A down is offered from last to first, and the first element that takes it receives the rest
 * of the gesture.
 */
package fm.qingting.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A view made of ViewElements: draws them in the order they were added and hands touches to the
 * one that was touched.
 */
public class QtView extends ViewImpl {
    private final List<ViewElement> mElements = new ArrayList<ViewElement>();
    private ViewElement mTouched;

    public QtView(Context context) {
        super(context);
    }

    public void addElement(ViewElement element) {
        addElement(element, hashCode());
    }

    public void addElement(ViewElement element, int ownerId) {
        element.attach(this, ownerId);
        mElements.add(element);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ViewElement element : mElements) {
            element.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouched = null;
            // The topmost element is tried first, so one drawn over another gets the touch.
            for (int i = mElements.size() - 1; i >= 0 && mTouched == null; i--) {
                if (mElements.get(i).handleTouch(event)) {
                    mTouched = mElements.get(i);
                }
            }
            return mTouched != null;
        }
        if (mTouched == null) {
            return false;
        }
        mTouched.handleTouch(event);
        // The gesture ends here; later events are ignored until the next down.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mTouched = null;
        }
        return true;
    }
}
