/*
 * Reads and writes user settings as strings in the database's key-value store through DBManager,
 * one key per setting. Booleans are saved with String.valueOf and read back with
 * Boolean.parseBoolean, so any stored text other than "true" (in any case) reads as false, and
 * only a missing key gives the getter's default. The singleton holds no setting of its own, so
 * every getter asks the database again and sees the latest write.
 */
package fm.qingting.kadai.qtradio.model;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The user's settings and the app's remembered state, kept in the database.
 */
public class SharedCfg {
    private static SharedCfg sInstance;

    /**
     * Synchronized so two threads calling first cannot each create an instance.
     */
    public static synchronized SharedCfg getInstance() {
        if (sInstance == null) {
            sInstance = new SharedCfg();
        }
        return sInstance;
    }

    private static boolean get(String key, boolean defaultValue) {
        String value = DBManager.getInstance().getValue(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static String get(String key, String defaultValue) {
        String value = DBManager.getInstance().getValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Every value is saved as its String.valueOf text: true becomes "true", 3 becomes "3", and a
     * null string becomes "null". A stored "null" is returned as that text by the string getter
     * rather than its default, because only a missing key yields the default.
     */
    private static void set(String key, Object value) {
        DBManager.getInstance().setValue(key, String.valueOf(value));
    }

    /**
     * Without a stored value this reads true; the defaults differ per key, so check each getter
     * rather than assuming false.
     */
    public boolean getAddCollection() {
        return get("addCollection", true);
    }

    public boolean getEnableClockSearch() {
        return get("enableClockSearch", false);
    }

    public boolean getEnableDelChannelCache() {
        return get("enableDelChannelCache", false);
    }

    public boolean getEnableEasterEgg() {
        return get("enableEasterEgg", false);
    }

    public boolean getEnableForeignChannels() {
        return get("enableForeignChannels", false);
    }

    public boolean getEnableOriginalSource() {
        return get("enableOriginalSource", true);
    }

    public boolean getAutoPlayAfterStart() {
        return get("autoPlayAfterStart", true);
    }

    public void setAutoPlayAfterStart(boolean enable) {
        set("autoPlayAfterStart", enable);
    }

    public boolean getEnableMediaControll() {
        return get("enableMediaControll", true);
    }

    public void setEnableMediaControll(boolean enable) {
        set("enableMediaControll", enable);
    }

    public boolean getMutiRate() {
        return get("mutiRate", false);
    }

    public boolean getSaveBattery() {
        return get("saveBattery", false);
    }

    public boolean getOnlyUsedInWifi() {
        return get("onlyUsedInWifi", false);
    }

    public void setOnlyUsedInWifi(boolean enable) {
        set("onlyUsedInWifi", enable);
    }

    public boolean getAutoSeek() {
        return get("autoSeek", true);
    }

    public void setAutoSeek(boolean enable) {
        set("autoSeek", enable);
    }

    public boolean getEnableAutoSeek() {
        return get("enableAutoSeek", true);
    }

    public void setEnableAutoSeek(boolean enable) {
        set("enableAutoSeek", enable);
    }

    public boolean getEnableMobileNetwork() {
        return get("enableMobileNetwork", false);
    }

    public void setEnableMobileNetwork(boolean enable) {
        set("enableMobileNetwork", enable);
    }

    public boolean getMobileAlert() {
        return get("mobileAlert", true);
    }

    public void setMobileAlert(boolean enable) {
        set("mobileAlert", enable);
    }

    public boolean getMobilePlayOrStop() {
        return get("mobilePlayOrStop", true);
    }

    public void setMobilePlayOrStop(boolean play) {
        set("mobilePlayOrStop", play);
    }

    public boolean getEnableNavigation() {
        return get("enableNavigation", false);
    }

    public void setEnableNavigation(boolean enable) {
        set("enableNavigation", enable);
    }

    public boolean getEnableRecPage() {
        return get("enableRecPage", false);
    }

    public void setEnableRecPage(boolean enable) {
        set("enableRecPage", enable);
    }

    /**
     * Kept as decimal text. With nothing stored it parses "0" and returns 0, and stored text that
     * is not an integer makes parseInt throw NumberFormatException.
     */
    public int getAudioQualitySetting() {
        return Integer.parseInt(get("audioQuality", "0"));
    }

    public void setAudioQualitySetting(int quality) {
        set("audioQuality", quality);
    }

    /**
     * Empty string when unset; a stored string is returned as is.
     */
    public String getEnableAudioTips() {
        return get("enableAudioTips", "");
    }

    public void setEnableAudioTips(String tips) {
        set("enableAudioTips", tips);
    }

    public String getNewCDN() {
        return get("newCDN", "");
    }

    public void setNewCDN(String cdn) {
        set("newCDN", cdn);
    }

    public void setEnableSubNotification(boolean enable) {
        set("enableSubNotification", enable);
    }

    public String getSingleChannelName() {
        return get("singleChannelName", "");
    }

    public void setSingleChannelName(String name) {
        set("singleChannelName", name);
    }

    public String getSingleChannelCover() {
        return get("singleChannelCover", "");
    }

    public void setSingleChannelCover(String cover) {
        set("singleChannelCover", cover);
    }

    public String getSingleChannelOutline() {
        return get("singleChannelOutline", "");
    }

    public void setSingleChannelOutline(String outline) {
        set("singleChannelOutline", outline);
    }

    public void setCurrentPosition(String city, String region) {
        set("currentCity", city);
        set("currentRegion", region);
    }

    /** The other apps last listed by the server: "name,url,banner" triples, comma-separated. */
    public String getVersionInfo() {
        return get("versionInfo", "");
    }

    /**
     * Once set it stays true, because nothing in this class writes false to this key.
     */
    public boolean hasTitleClicked() {
        return get("titleClicked", false);
    }

    public void setTitleClicked() {
        set("titleClicked", true);
    }

    public boolean hasBroadcastClicked() {
        return get("broadcastClicked", false);
    }

    public void setBroadcastClicked() {
        set("broadcastClicked", true);
    }

    /** True until the feature with the code has been shown once. */
    public boolean isFeatureNew(String code) {
        // Each code has its own key: for code "x" the key is "featureNew_x". It reads true until
        // setFeatureOld("x") stores false there.
        return get("featureNew_" + code, true);
    }

    public void setFeatureOld(String code) {
        set("featureNew_" + code, false);
    }
}
