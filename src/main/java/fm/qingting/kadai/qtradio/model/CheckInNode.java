package fm.qingting.kadai.qtradio.model;

/**
 * The user's check-in state.
 */
public class CheckInNode extends Node {
    public CheckInNode() {
        // Has no fields of its own; only its nodeName sets it apart.
        nodeName = "checkin";
    }
}
