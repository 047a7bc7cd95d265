/*
 * Keeps the channels offered to a new user as favourites; updateToDB saves them as one JSON array
 * in the database cache under "guidefav", with an empty sub-key.
 */
package fm.qingting.kadai.qtradio.model;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The channels a new user is offered as favourites.
 */
public class GuideFavNode extends Node {
    public List<Node> mLstChannels = new ArrayList<Node>();

    public GuideFavNode() {
        nodeName = "guidefav";
    }

    public void updateToDB() {
        DBManager.getInstance().putCache("guidefav", "", toJsonArray(mLstChannels).toString());
    }
}
