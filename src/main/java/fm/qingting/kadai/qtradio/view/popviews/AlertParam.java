package fm.qingting.kadai.qtradio.view.popviews;

/**
 * What an alert shows (message, two button texts, whether it offers "don't ask again") and who
 * hears its buttons.
 */
public class AlertParam {
    public interface OnButtonClickListener {
        /** which is 1 for the left button and 2 for the right one. */
        void onClick(int which, boolean checked);
    }

    private final String mMsg;
    private final String mButton1;
    private final String mButton2;
    /**
     * True when the alert offers the "don't ask again" box, whose state reaches the listener as
     * checked.
     */
    private final boolean mForbidBox;
    private final OnButtonClickListener mListener;

    /**
     * Stores each value as given, with no checks, so a null text or listener comes back as null
     * from its getter.
     */
    public AlertParam(String msg, String button1, String button2, boolean forbidBox,
            OnButtonClickListener listener) {
        mMsg = msg;
        mButton1 = button1;
        mButton2 = button2;
        mForbidBox = forbidBox;
        mListener = listener;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getButton1() {
        return mButton1;
    }

    public String getButton2() {
        return mButton2;
    }

    public boolean hasForbidBox() {
        return mForbidBox;
    }

    public OnButtonClickListener getListener() {
        return mListener;
    }
}
