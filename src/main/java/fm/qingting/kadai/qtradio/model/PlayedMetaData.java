package fm.qingting.kadai.qtradio.model;

/**
 * Where playback of a program stopped last time.
 */
public class PlayedMetaData {
    public String programId;
    /** Milliseconds into the program. */
    public int position;
}
