package fm.qingting.kadai.qtradio.view;

/**
 * Another app of the maker's, offered for download: its name, where its apk is, its banner and
 * icon images and its package.
 */
public class VersionInfo {
    public String name;
    public String url;
    public String mBanner;
    public String mIcon;
    public String packageName;

    public VersionInfo(String name, String url, String banner, String icon, String packageName) {
        this.name = name;
        this.url = url;
        this.mBanner = banner;
        this.mIcon = icon;
        this.packageName = packageName;
    }

    /** The apk's file name: the last part of its URL. */
    public String getSubName() {
        // Everything after the last '/': a URL without '/' comes back whole, one ending in '/'
        // gives an empty string.
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }
}
