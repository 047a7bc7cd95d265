/*
 * Gives a ViewGroup the same IView behaviour as ViewImpl. getView returns the view itself, update
 * and close do nothing and getValue gives null. dispatchActionEvent reports to the handler set
 * through setEventHandler.
 */
package fm.qingting.framework.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.qingting.framework.event.IEventHandler;

/**
 * ViewImpl's contract for views that hold child views; subclasses measure and lay out their
 * children themselves.
 */
public abstract class ViewGroupViewImpl extends ViewGroup implements IView {
    private IEventHandler mEventHandler;

    public ViewGroupViewImpl(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setEventHandler(IEventHandler handler) {
        mEventHandler = handler;
    }

    protected void dispatchActionEvent(String type, Object arg) {
        // With no handler set, actions are dropped silently.
        if (mEventHandler != null) {
            mEventHandler.onEvent(this, type, arg);
        }
    }

    @Override
    public void update(String key, Object value) {
    }

    @Override
    public Object getValue(String key, Object param) {
        return null;
    }

    @Override
    public void close(boolean animated) {
    }
}
