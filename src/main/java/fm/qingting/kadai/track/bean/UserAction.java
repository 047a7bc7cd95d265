package fm.qingting.kadai.track.bean;

/**
 * What the user did on the way to what plays.
 */
public enum UserAction {
    /**
     * The visit path records these names, so renaming one changes the logged text.
     */
    MiniEnterPlayView, MiniForwardProgram, PlayViewForwardDownload, ManualResume, PlayViewForward,
    PlayViewBack, PlayViewBackDownload
}
