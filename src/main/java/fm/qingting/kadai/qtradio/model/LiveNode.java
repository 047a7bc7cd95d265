/*
 * Holds one category list and links it under this node; the list is cached as JSON under
 * "categories", keyed "virtual" or "live" by whichever save method the caller picks.
 */
package fm.qingting.kadai.qtradio.model;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The list of categories: the virtual ones the server lists, or the live ones.
 */
public class LiveNode extends Node {
    public List<Node> mLstCategories = new ArrayList<Node>();

    public LiveNode() {
        nodeName = "live";
    }

    void setCategories(List<Node> categories) {
        mLstCategories = categories;
        link(categories, this);
    }

    @Override
    public void onNodeUpdated(List<Node> newData, String type) {
        // Other event types are ignored; the new list is linked first, then code 6 queues the
        // database write on InfoManager's store thread.
        if (ADD_VIRTUAL_CATEGORY_LIST.equals(type)) {
            setCategories(newData);
            store(6, this);
        }
    }

    public void updateCategoryToDB() {
        DBManager.getInstance().putCache("categories", "virtual", toJsonArray(mLstCategories).toString());
    }

    public void updateLiveCategoryToDB() {
        DBManager.getInstance().putCache("categories", "live", toJsonArray(mLstCategories).toString());
    }
}
