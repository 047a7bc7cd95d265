package fm.qingting.kadai.qtradio.playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.data.PlayListDS;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.Node;

/**
 * The list playback moves through: the programs around the one playing, linked as siblings under
 * their channel. Persisted, it reaches the playback service, which plays on through it.
 */
public class PlayListManager {
    private static PlayListManager sInstance;

    private List<Node> mPlayList = new ArrayList<Node>();

    public static synchronized PlayListManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayListManager();
        }
        return sInstance;
    }

    public synchronized List<Node> getPlayList() {
        // The current list itself is returned; a later setPlayList or restore replaces it rather
        // than changing this one.
        return mPlayList;
    }

    /** Takes the list; with persist it is saved for the service as well. */
    public synchronized void setPlayList(List<? extends Node> nodes, String channelId, boolean persist) {
        // Copied, so later changes to the caller's list do not reach the play list.
        mPlayList = new ArrayList<Node>(nodes);
        if (persist) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("nodes", mPlayList);
            params.put("channelId", channelId);
            PlayListDS.getInstance().doRequest("playlist_save", params);
        }
    }

    /** Reads the saved list back, its programs linked in order under their channel. */
    public synchronized void restoreFromDB() {
        Result result = PlayListDS.getInstance().doRequest("playlist_load", null);
        // On failure the current list is kept.
        if (!result.getSuccess()) {
            return;
        }
        // Unchecked casts: the load result must map "nodes" to a List of Node and "channelId" to a
        // String.
        Map<String, Object> list = (Map<String, Object>) result.getData();
        // A bare channel holding only the id becomes the programs' parent; its other fields stay
        // unset.
        ChannelNode channel = new ChannelNode();
        channel.channelId = (String) list.get("channelId");
        mPlayList = (List<Node>) list.get("nodes");
        Node.link(mPlayList, channel);
    }
}
