package fm.qingting.framework.manager;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.framework.event.IEventHandler;

/**
 * Hands app-wide actions (open a screen, show a pop-up, quit) to the handlers the app registered;
 * each gets this manager as the sender.
 */
public class EventDispacthManager {
    private static EventDispacthManager sInstance;

    private final List<IEventHandler> mHandlers = new ArrayList<IEventHandler>();

    public static synchronized EventDispacthManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventDispacthManager();
        }
        return sInstance;
    }

    public void addListener(IEventHandler handler) {
        // A handler already registered is not added twice, so it gets each action once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeListener(IEventHandler handler) {
        mHandlers.remove(handler);
    }

    public void dispatchAction(String action, Object arg) {
        // Iterates over a copy so a handler may add or remove listeners during dispatch. Such
        // changes apply from the next action.
        for (IEventHandler handler : new ArrayList<IEventHandler>(mHandlers)) {
            handler.onEvent(this, action, arg);
        }
    }
}
