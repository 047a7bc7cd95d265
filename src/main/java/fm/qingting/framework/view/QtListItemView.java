package fm.qingting.framework.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A list item or menu that highlights what a finger is on: isItemPressed is true from a touch's
 * down to its up or cancel, once the item has enabled highlighting.
 */
public class QtListItemView extends ViewImpl implements View.OnClickListener {
    private boolean mSelectedEnable;
    private boolean mPressed;

    public QtListItemView(Context context) {
        super(context);
    }

    /**
     * Highlighting cannot be turned off once it is on.
     */
    protected void setItemSelectedEnable() {
        mSelectedEnable = true;
    }

    protected boolean isItemPressed() {
        return mSelectedEnable && mPressed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Set before the children see the down, so anything drawn during dispatch already
            // shows the pressed state.
            mPressed = true;
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cleared only after dispatch, so the up is still handled while pressed.
            mPressed = false;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
    }
}
