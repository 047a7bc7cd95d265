package fm.qingting.framework.view;

import android.view.View;

import fm.qingting.framework.event.IEventHandler;

/**
 * A view that takes its data through update and reports its actions to an event handler.
 */
public interface IView {
    View getView();

    void update(String key, Object value);

    Object getValue(String key, Object param);

    void close(boolean animated);

    void setEventHandler(IEventHandler handler);
}
