package fm.qingting.kadai.qtradio.view;

/**
 * The app's root view.
 */
public class MainView {
    /** The title of the app's alerts. */
    public static final String TITLE = "提示";
}
