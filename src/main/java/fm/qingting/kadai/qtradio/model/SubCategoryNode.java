/*
 * A sub-category node that holds its channel or album list, takes updates to that list, and caches
 * it in the database under its categoryId. onNodeUpdated keeps only the incoming nodes owned by
 * this categoryId. For the paged virtual-channel update, it prepends the list already held when
 * paging is on, and it marks the end when a page holds fewer than ten owned nodes.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * A sub-category of a category (parentId): its channels or albums, the virtual ones page by page.
 */
public class SubCategoryNode extends Node {
    private static final int PAGE_SIZE = 10;

    public String categoryId;
    public String parentId;
    public String name;
    public boolean mPaging;
    public List<Node> mLstChannelNodes;
    private boolean mFinished;

    public SubCategoryNode() {
        nodeName = "subcategory";
    }

    SubCategoryNode(JSONObject o) {
        this();
        categoryId = o.optString("id");
        // Unlike id and name, an absent parentId stays null rather than becoming an empty string.
        parentId = o.optString("parentId", null);
        name = o.optString("name");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("id", categoryId).put("parentId", parentId).put("name", name);
    }

    /** True once a page of channels came back short: there are no more. */
    public boolean hasFinished() {
        return mFinished;
    }

    public void addNode(Node node) {
        // The list is created lazily and stays null until the first node or list update arrives.
        if (mLstChannelNodes == null) {
            mLstChannelNodes = new ArrayList<Node>();
        }
        mLstChannelNodes.add(node);
        // Relinks the whole list, not only the added node.
        link(mLstChannelNodes, this);
    }

    @Override
    public void onNodeUpdated(List<Node> newData, String type) {
        List<Node> owned = ownedBy(newData, categoryId);
        if (ADD_MORE_VIRTUAL_CHANNEL_LIST.equals(type)) {
            // Counted after filtering by owner: 10 owned nodes keeps paging open, while 7 ends it.
            mFinished = owned.size() < PAGE_SIZE;
            if (mPaging && mLstChannelNodes != null) {
                // Earlier pages come first: with 10 held and 10 new, the list becomes 20 in page
                // order.
                owned.addAll(0, mLstChannelNodes);
            }
        } else if (!ADD_CHANNEL_LIST.equals(type) && !ADD_ALBUM_LIST.equals(type)) {
            return;
        }
        mLstChannelNodes = owned;
        link(mLstChannelNodes, this);
        // Album updates and channel updates are stored under different codes.
        store(ADD_ALBUM_LIST.equals(type) ? 3 : 1, this);
    }

    public void updateChannelToDB() {
        DBManager.getInstance().putCache("channels", categoryId, toJsonArray(mLstChannelNodes).toString());
    }

    public void updateAlbumToDB() {
        DBManager.getInstance().putCache("albums", categoryId, toJsonArray(mLstChannelNodes).toString());
    }
}
