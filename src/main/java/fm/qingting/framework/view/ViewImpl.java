package fm.qingting.framework.view;

import android.content.Context;
import android.view.View;

import fm.qingting.framework.event.IEventHandler;

/**
 * Base of the app's drawn views: takes data through update and hands its actions to the event
 * handler, when one is set.
 */
public class ViewImpl extends View implements IView {
    /**
     * The base update, getValue and close do nothing; subclasses override the ones they use.
     */
    private IEventHandler mEventHandler;

    public ViewImpl(Context context) {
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
        // Does nothing while no handler is set. The handler gets this view as the sender.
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
