package fm.qingting.kadai.qtradio.notification;

/**
 * What controls the service that pushes notifications while the app is closed.
 */
public interface INotificationServiceControl {
}
