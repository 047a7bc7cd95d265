/*
 * Holds the two billboard lists, channels under type 1 and programs under type 2. An update event
 * that names a list replaces that whole list, and either list can be cached as a JSON array keyed
 * by its type.
 */
package fm.qingting.kadai.qtradio.model;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The billboards: the top channels (type 1) and the top programs (type 2).
 */
public class BillboardNode extends Node {
    public List<Node> mLstChannels = new ArrayList<Node>();
    public List<Node> mLstPrograms = new ArrayList<Node>();

    public BillboardNode() {
        nodeName = "billboard";
    }

    void setList(int type, List<Node> nodes) {
        if (type == 1) {
            // Any type other than 1 replaces the programs list; onNodeUpdated only ever passes 1
            // or 2.
            mLstChannels = nodes;
        } else {
            mLstPrograms = nodes;
        }
    }

    @Override
    public void onNodeUpdated(List<Node> newData, String type) {
        // The channels event maps to 1 and the programs event to 2; any other event maps to 0 and
        // is ignored. store therefore receives 11 or 12.
        int billboard = ADD_BILLBOARD_CHANNELS.equals(type) ? 1 : ADD_BILLBOARD_PROGRAMS.equals(type) ? 2 : 0;
        if (billboard != 0) {
            setList(billboard, newData);
            store(10 + billboard, this);
        }
    }

    public void updateToDB(int type) {
        DBManager.getInstance().putCache("billboard", String.valueOf(type),
                toJsonArray(type == 1 ? mLstChannels : mLstPrograms).toString());
    }
}
