/*
 * Holds the app-wide playback state (the node playing, its play mode, whether FM is on), tells
 * registered listeners when it changes, and reloads cached content from the database into nodes.
 * setPlayingNode stores the node and mode, then notifies play-info listeners under type 1 and
 * info-update listeners under id 1, in that order. Listeners are kept in one list per integer key.
 * Each list is copied before it is walked. loadDataFromDB picks a cache table and key from the
 * load type and, on a hit, parses the JSON into the node given in the map.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The top of the content tree: what is playing and how, who listens to that, and the cached
 * content read back from the database.
 */
public class RootNode extends Node {
    /**
     * These are the kinds of cached content loadDataFromDB can read. Any kind without its own case
     * there (LIVE_CATEGORY, PODCAST_CATEGORY, NOVEL_CATEGORY, CONTENT_CATEGORY, LIVE_CATEGORY_V2)
     * falls to the default and reads the live categories.
     */
    public enum LoadDataType {
        LIVE_CATEGORY, PODCAST_CATEGORY, NOVEL_CATEGORY, FRONT_PAGE, ALBUM_LIST, LIVE_CHANNLES,
        CONTENT_CATEGORY, VIRTUAL_CHANNELS, VIRTUAL_PROGRAMS, VIRTUAL_CATEGORY, VIRTUAL_DIMENTION,
        LIVE_CATEGORY_V2, BILLBOARD_CHANNELS, BILLBOARD_PROGRAMS, RECOMMEND_CATEGORY
    }

    /**
     * Only REPLAY is tested in this class, by isInstantReplay; the mode starts as UNKNOWN until a
     * node is set.
     */
    public enum PlayMode {
        NORMALPLAY, REPLAY, UNKNOWN, FMPLAY, ALARMPLAY, ALARM_PLAY_ONLINE
    }

    /** Type 1: what is playing, or how, has changed. */
    public interface IPlayInfoEventListener {
        void onPlayInfoUpdated(int type);
    }

    /**
     * Called with the id whose info changed; setPlayingNode fires id 1.
     */
    public interface IInfoUpdateEventListener {
        void onInfoUpdated(int id);
    }

    /** The programs now on air on the channels asked about. */
    public static class PlayingProgramInfoNode extends Node {
        public List<Node> mLstPrograms = new ArrayList<Node>();

        PlayingProgramInfoNode() {
            nodeName = "playingprograminfo";
        }

        /**
         * Keeps the given list itself, not a copy, and only for the current-playing-programs
         * update type; other types are ignored.
         */
        @Override
        public void onNodeUpdated(List<Node> newData, String type) {
            if (ADD_CURRENT_PLAYING_PROGRAMS.equals(type)) {
                mLstPrograms = newData;
            }
        }
    }

    public final PlayingProgramInfoNode mPlayingProgramInfo = new PlayingProgramInfoNode();
    public final DownLoadInfoNode mDownLoadInfoNode = new DownLoadInfoNode();
    public final OvDownloadNode mOvDownloadNode = new OvDownloadNode();
    /**
     * The default target of the live-category load; its parent is set in init.
     */
    private final LiveNode mLiveNode = new LiveNode();
    /**
     * Takes the front-page list when the map names no RecommendCategoryNode.
     */
    private final RecommendCategoryNode mRecommendNode = new RecommendCategoryNode();
    /**
     * Each key's list holds a listener at most once; see add.
     */
    private final Map<Integer, List<IPlayInfoEventListener>> mPlayInfoListeners =
            new HashMap<Integer, List<IPlayInfoEventListener>>();
    private final Map<Integer, List<IInfoUpdateEventListener>> mInfoUpdateListeners =
            new HashMap<Integer, List<IInfoUpdateEventListener>>();
    /**
     * Null until setPlayingNode is first called.
     */
    private Node mPlayingNode;
    private PlayMode mPlayMode = PlayMode.UNKNOWN;
    private boolean mOpenFm;

    public RootNode() {
        nodeName = "root";
    }

    /**
     * The constructor does not set parent on the two owned children, so init must run before
     * anything relies on their parent.
     */
    public void init() {
        mLiveNode.parent = this;
        mRecommendNode.parent = this;
    }

    /**
     * Reads the cached content of the type into the node the map names ("node", with "id" where
     * the cache is kept by id), or into this root's own lists. True when the cache held it.
     */
    public boolean loadDataFromDB(LoadDataType type, Map map) {
        // A null map is allowed and gives null for both node and id.
        Object node = map == null ? null : map.get("node");
        Object id = map == null ? null : map.get("id");
        String json;
        try {
            switch (type) {
                case ALBUM_LIST:
                case LIVE_CHANNLES:
                case VIRTUAL_CHANNELS: {
                    // VIRTUAL_CHANNELS with a CategoryNode is keyed by its categoryId, and every
                    // other case here uses the map's id. Live and virtual channels share the
                    // "channels" table, while albums use "albums".
                    String key = type == LoadDataType.VIRTUAL_CHANNELS && node instanceof CategoryNode
                            ? ((CategoryNode) node).categoryId : (String) id;
                    json = DBManager.getInstance().getCache(type == LoadDataType.ALBUM_LIST ? "albums" : "channels", key);
                    if (json == null) {
                        return false;
                    }
                    // The parsed nodes go into whichever of the two node kinds was given, and are
                    // then linked under that node.
                    List<Node> nodes = fromJsonArray(new JSONArray(json));
                    if (node instanceof CategoryNode) {
                        ((CategoryNode) node).mLstChannelNodes = nodes;
                    } else if (node instanceof SubCategoryNode) {
                        ((SubCategoryNode) node).mLstChannelNodes = nodes;
                    }
                    link(nodes, (Node) node);
                    return true;
                }
                case VIRTUAL_PROGRAMS: {
                    ChannelNode channel = (ChannelNode) node;
                    // Keyed by the channel's own channelId, not the map's id, so the map's node
                    // must be a ChannelNode here.
                    json = DBManager.getInstance().getCache("programs", channel.channelId);
                    if (json != null) {
                        channel.setProgramsSchedule(ProgramsScheduleListNode.fromJson(new JSONObject(json)));
                    }
                    // Returns whether the cache had an entry.
                    return json != null;
                }
                case VIRTUAL_DIMENTION:
                    json = DBManager.getInstance().getCache("subcategories", (String) id);
                    if (json != null && node instanceof CategoryNode) {
                        ((CategoryNode) node).setSubcategories(fromJsonArray(new JSONArray(json)));
                    }
                    // True whenever the entry exists, even if the node was not a CategoryNode and
                    // so received nothing.
                    return json != null;
                case VIRTUAL_CATEGORY:
                    json = DBManager.getInstance().getCache("categories", "virtual");
                    if (json != null && node instanceof LiveNode) {
                        ((LiveNode) node).setCategories(fromJsonArray(new JSONArray(json)));
                    }
                    return json != null;
                case BILLBOARD_CHANNELS:
                case BILLBOARD_PROGRAMS: {
                    // The billboard kind is 1 for channels and 2 for programs; the same number is
                    // both the cache key and the slot passed to setList.
                    int billboard = type == LoadDataType.BILLBOARD_CHANNELS ? 1 : 2;
                    json = DBManager.getInstance().getCache("billboard", String.valueOf(billboard));
                    if (json != null && node instanceof BillboardNode) {
                        ((BillboardNode) node).setList(billboard, fromJsonArray(new JSONArray(json)));
                    }
                    return json != null;
                }
                case FRONT_PAGE:
                case RECOMMEND_CATEGORY:
                    // Front page and recommend category share one cache entry. Without a
                    // RecommendCategoryNode in the map, this root's own recommend node takes the
                    // list.
                    json = DBManager.getInstance().getCache("recommend", "frontpage");
                    if (json != null) {
                        (node instanceof RecommendCategoryNode ? (RecommendCategoryNode) node : mRecommendNode)
                                .lstRecMain = fromJsonArray(new JSONArray(json));
                    }
                    return json != null;
                default:
                    // Reads the "live" entry of the categories table into this root's own live
                    // node, whatever the map holds.
                    json = DBManager.getInstance().getCache("categories", "live");
                    if (json != null) {
                        mLiveNode.setCategories(fromJsonArray(new JSONArray(json)));
                    }
                    return json != null;
            }
        } catch (JSONException e) {
            // Cached text that does not parse as JSON counts as a miss.
            return false;
        }
    }

    public Node getCurrentPlayingNode() {
        return mPlayingNode;
    }

    public PlayMode currentPlayMode() {
        return mPlayMode;
    }

    public boolean isOpenFm() {
        return mOpenFm;
    }

    public void tuneFM(boolean open) {
        mOpenFm = open;
    }

    /** True while a live program is played back from its recording. */
    public boolean isInstantReplay() {
        // A replay counts as instant only for a ProgramNode whose channelType is 0; replaying
        // anything else returns false.
        return mPlayMode == PlayMode.REPLAY && mPlayingNode instanceof ProgramNode
                && ((ProgramNode) mPlayingNode).channelType == 0;
    }

    /** Plays the node in the normal way; listeners of type 1 are told. */
    public void setPlayingNode(Node node) {
        setPlayingNode(node, PlayMode.NORMALPLAY);
    }

    /** Listeners of play info hear it first (type 1), then those of the node's info (id 1). */
    public void setPlayingNode(Node node, PlayMode mode) {
        // The state is set before either dispatch, so a listener that calls getCurrentPlayingNode
        // or currentPlayMode sees the new values.
        mPlayingNode = node;
        mPlayMode = mode;
        dispatchPlayInfo(1);
        dispatchInfoUpdate(1);
    }

    private void dispatchPlayInfo(int type) {
        List<IPlayInfoEventListener> listeners = mPlayInfoListeners.get(type);
        if (listeners != null) {
            // Walks a copy, so a listener that registers or unregisters during its callback does
            // not disturb the loop.
            for (IPlayInfoEventListener listener : new ArrayList<IPlayInfoEventListener>(listeners)) {
                listener.onPlayInfoUpdated(type);
            }
        }
    }

    private void dispatchInfoUpdate(int id) {
        List<IInfoUpdateEventListener> listeners = mInfoUpdateListeners.get(id);
        if (listeners != null) {
            for (IInfoUpdateEventListener listener : new ArrayList<IInfoUpdateEventListener>(listeners)) {
                listener.onInfoUpdated(id);
            }
        }
    }

    /**
     * The argument order here is listener then type, while unRegisterSubscribeEventListener takes
     * the type first.
     */
    public void registerSubscribeEventListener(IPlayInfoEventListener listener, int type) {
        add(mPlayInfoListeners, type, listener);
    }

    public void unRegisterSubscribeEventListener(int type, IPlayInfoEventListener listener) {
        remove(mPlayInfoListeners, type, listener);
    }

    public void registerInfoUpdateListener(IInfoUpdateEventListener listener, int id) {
        add(mInfoUpdateListeners, id, listener);
    }

    public void unRegisterInfoUpdateListener(int id, IInfoUpdateEventListener listener) {
        remove(mInfoUpdateListeners, id, listener);
    }

    private static <T> void add(Map<Integer, List<T>> map, int key, T listener) {
        List<T> listeners = map.get(key);
        if (listeners == null) {
            listeners = new ArrayList<T>();
            map.put(key, listeners);
        }
        // A listener already under this key is not added again, so a single unregister removes it
        // completely.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private static <T> void remove(Map<Integer, List<T>> map, int key, T listener) {
        List<T> listeners = map.get(key);
        if (listeners != null) {
            // Removing a listener that was never added, or under an unknown key, does nothing; an
            // emptied list stays in the map.
            listeners.remove(listener);
        }
    }
}
