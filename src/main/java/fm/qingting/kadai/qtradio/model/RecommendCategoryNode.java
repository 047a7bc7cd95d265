/*
 * Holds the front page's recommended items. The items are built from a JSON "items" array and
 * replaced when a matching update arrives, and they are written to the "recommend"/"frontpage"
 * cache entry that RootNode reads back.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The recommended front page: the channels and albums it shows.
 */
public class RecommendCategoryNode extends Node {
    public List<Node> lstRecMain = new ArrayList<Node>();

    public RecommendCategoryNode() {
        nodeName = "recommendcategory";
    }

    public static RecommendCategoryNode fromJson(JSONObject o) {
        RecommendCategoryNode node = new RecommendCategoryNode();
        node.lstRecMain = fromJsonArray(o.optJSONArray("items"));
        return node;
    }

    @Override
    public void onNodeUpdated(Node newData, String type) {
        // Any other update type, or data of another node class, leaves the list as it is.
        if (ADD_RECOMMEND_CATEGORY_V2.equals(type) && newData instanceof RecommendCategoryNode) {
            lstRecMain = ((RecommendCategoryNode) newData).lstRecMain;
            store(14, this);
        }
    }

    public void updateToDB() {
        DBManager.getInstance().putCache("recommend", "frontpage", toJsonArray(lstRecMain).toString());
    }
}
