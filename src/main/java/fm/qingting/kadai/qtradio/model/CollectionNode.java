/*
 * Rebuilds the followed list from the keys of a map of channel times, with one bare ChannelNode
 * per key that carries only its channelId.
 */
package fm.qingting.kadai.qtradio.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fm.qingting.kadai.qtradio.pushcontent.TimeBean;

/**
 * The channels the user follows: those whose view and update times are kept.
 */
public class CollectionNode extends Node {
    private final List<Node> mFavourites = new ArrayList<Node>();

    public CollectionNode() {
        nodeName = "collection";
    }

    public void init(Map<String, TimeBean> times) {
        // Clearing first makes init a replacement; the new order follows the map's key iteration
        // order.
        mFavourites.clear();
        for (String channelId : times.keySet()) {
            ChannelNode channel = new ChannelNode();
            channel.channelId = channelId;
            mFavourites.add(channel);
        }
        link(mFavourites, this);
    }

    public List<Node> getFavouriteNodes() {
        return mFavourites;
    }
}
