/*
 * A plain holder that the constructor fills from its arguments; every field is public and can be
 * changed afterwards.
 */
package fm.qingting.kadai.qtradio.data;

/**
 * What the service is playing, as it records it for the listening log.
 */
public class PlayBean {
    public int mItemId;
    public int mItemType;
    public String mItemName;
    public String mItemImageUrl;
    public String mMediaFlowUrl;
    public String mItemCatName;
    public String mChannelId;
    public String mContentCatName;
    public String mProgramName;
    public String mProgramSchedule;
    public int mTotalTime;
    public int mCurrHeader;
    public String mStr1;
    public String mStr2;
    /**
     * Not set by the constructor, so null until assigned.
     */
    public String mCatId;
    public String mSubCatId;

    public PlayBean(int itemId, int itemType, String itemName, String itemImageUrl,
            String mediaFlowUrl, String itemCatName, String contentId, String contentCatName,
            String contentProgramName, String contentProgramSchedule, int totalTime, int currHeader,
            String str1, String str2) {
        mItemId = itemId;
        mItemType = itemType;
        mItemName = itemName;
        mItemImageUrl = itemImageUrl;
        mMediaFlowUrl = mediaFlowUrl;
        mItemCatName = itemCatName;
        // The constructor's contentId is kept as mChannelId, and contentProgramName and
        // contentProgramSchedule are kept as mProgramName and mProgramSchedule.
        mChannelId = contentId;
        mContentCatName = contentCatName;
        mProgramName = contentProgramName;
        mProgramSchedule = contentProgramSchedule;
        mTotalTime = totalTime;
        mCurrHeader = currHeader;
        mStr1 = str1;
        mStr2 = str2;
    }
}
