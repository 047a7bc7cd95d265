package fm.qingting.kadai.qtradio.model;

/**
 * Where playback of a program stopped last time.
 */
public class PlayedMetaData {
    /**
     * Compared with the program id that GlobalCfg saved.
     */
    public String programId;
    /** Seconds into the program. */
    public int position;
}
