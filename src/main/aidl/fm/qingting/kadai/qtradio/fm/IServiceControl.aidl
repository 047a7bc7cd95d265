package fm.qingting.kadai.qtradio.fm;

/** How clients control the playback service. */
interface IServiceControl {
    void disableOpt();
    void enableOpt();
    void exit();
    String getPlayingCatId();
    String getPlayingChannelId();
    int getPlayingType();
    String getSource();
    void pause();
    void play();
    String queryContainerFormat();
    int queryDuration();
    boolean queryIsLiveStream();
    String queryPlayInfo(int infoType);
    int queryPosition();
    void resume();
    void seek(int msec);
    void setBufferTime(float secs);
    void setCategoryInfo(String lastCatId, String currCatId);
    void setPlayingChannel(int itemId, int itemType, String itemName, String itemImageUrl, String mediaFlowUrl, String itemCatName, String ContentId, String ContentCatName, String ContentProgramName, String ContentProgramSchedule, int totalTime, int currHeader, String str1, String str2, boolean isResume);
    void setPlayingSourceList(String arg);
    void setSource(String urls);
    void setVolume(float volume);
    void startQuitTimer();
    void stop();
    void stopQuitTimer();
}
