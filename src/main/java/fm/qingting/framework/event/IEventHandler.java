package fm.qingting.framework.event;

/**
 * Receives the events a view dispatches: the sender, the event's name and its argument.
 */
public interface IEventHandler {
    /**
     * The sender is the dispatching object: the view itself, or EventDispacthManager for app-wide
     * actions.
     */
    void onEvent(Object sender, String type, Object arg);
}
