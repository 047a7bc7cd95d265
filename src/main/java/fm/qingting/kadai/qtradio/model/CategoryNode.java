/*
 * A category node with two child lists: mLstChannelNodes, which holds either channels or albums,
 * and mLstSubcategory. A list event replaces one of them with what ownedBy keeps for this
 * category, links it here and calls store with a code for its kind (2 channels, 4 albums, 7
 * sub-categories). A single-node event appends a channel or album whose categoryId matches this
 * one. The updateXToDB methods cache a list as a JSON array under this category id.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * A category: its channels or albums, and its sub-categories when hasChild is above 0.
 */
public class CategoryNode extends Node {
    public String categoryId;
    public String subType;
    public String name;
    public int hasChild;
    /**
     * Null until the first list event or addNode. Channels and albums share this list, so an album
     * list replaces any channels and vice versa.
     */
    public List<Node> mLstChannelNodes;
    private List<Node> mLstSubcategory = new ArrayList<Node>();

    public CategoryNode() {
        nodeName = "category";
    }

    CategoryNode(JSONObject o) {
        this();
        categoryId = o.optString("id");
        subType = o.optString("subType", null);
        name = o.optString("name");
        hasChild = o.optInt("hasChild");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("id", categoryId).put("subType", subType).put("name", name)
                .put("hasChild", hasChild);
    }

    public List getLstSubcategory() {
        return mLstSubcategory;
    }

    void setSubcategories(List<Node> subcategories) {
        mLstSubcategory = subcategories;
        link(subcategories, this);
    }

    public void addNode(Node node) {
        if (mLstChannelNodes == null) {
            mLstChannelNodes = new ArrayList<Node>();
        }
        mLstChannelNodes.add(node);
        // link is applied to the whole list on each add, not only to the new node.
        link(mLstChannelNodes, this);
    }

    @Override
    public void onNodeUpdated(Node newData, String type) {
        // Only a ChannelNode or AlbumNode yields a category; any other node yields null, which
        // never matches, so it is ignored.
        String category = newData instanceof ChannelNode ? ((ChannelNode) newData).categoryId
                : newData instanceof AlbumNode ? ((AlbumNode) newData).categoryId : null;
        // Either node kind is appended for either event, live or on-demand.
        if (categoryId.equals(category) && (ADD_LIVE_CHANNEL.equals(type) || ADD_ONDEMAND_CHANNEL.equals(type))) {
            addNode(newData);
        }
    }

    @Override
    public void onNodeUpdated(List<Node> newData, String type) {
        if (ADD_CHANNEL_LIST.equals(type) || ADD_VIRTUAL_CHANNEL_LIST.equals(type)) {
            mLstChannelNodes = ownedBy(newData, categoryId);
            link(mLstChannelNodes, this);
            store(2, this);
        } else if (ADD_ALBUM_LIST.equals(type)) {
            mLstChannelNodes = ownedBy(newData, categoryId);
            link(mLstChannelNodes, this);
            store(4, this);
        } else if (ADD_SUB_CATEGORY_LIST.equals(type) || ADD_VIRTUAL_DIMENTION_LIST.equals(type)) {
            setSubcategories(ownedBy(newData, categoryId));
            store(7, this);
        }
    }

    public void updateChannelToDB() {
        // This method and updateAlbumToDB write the same list, under the "channels" and "albums"
        // cache names respectively.
        DBManager.getInstance().putCache("channels", categoryId, toJsonArray(mLstChannelNodes).toString());
    }

    public void updateAlbumToDB() {
        DBManager.getInstance().putCache("albums", categoryId, toJsonArray(mLstChannelNodes).toString());
    }

    public void updateSubCategoryToDB() {
        DBManager.getInstance().putCache("subcategories", categoryId, toJsonArray(mLstSubcategory).toString());
    }
}
