/*
 * Holds one channel's latest-program report parsed from a JSON object. The category id and parent
 * id are set afterwards through their setters, because fromJson does not read them.
 */
package fm.qingting.kadai.qtradio.pushcontent;

import org.json.JSONObject;

/**
 * A channel's newest program as the server reports it: the program (pid, pname) and when the
 * channel was updated (epoch seconds).
 */
public class ChannelUpdateInfoBean {
    private String mChannelId;
    private String mName;
    private String mPid;
    private String mPname;
    private long mUpdateTime;
    private String mCatId;
    private String mParentId;

    static ChannelUpdateInfoBean fromJson(JSONObject o) {
        ChannelUpdateInfoBean bean = new ChannelUpdateInfoBean();
        // An absent string key gives null here, not an empty string.
        bean.mChannelId = o.optString("channelId", null);
        bean.mName = o.optString("name", null);
        bean.mPid = o.optString("pid", null);
        bean.mPname = o.optString("pname", null);
        // A missing or non-numeric updateTime gives 0.
        bean.mUpdateTime = o.optLong("updateTime");
        return bean;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getName() {
        return mName;
    }

    public String getPid() {
        return mPid;
    }

    public String getPname() {
        return mPname;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    /**
     * Null until setCatId is called.
     */
    public String getCatId() {
        return mCatId;
    }

    public void setCatId(String catId) {
        mCatId = catId;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }
}
