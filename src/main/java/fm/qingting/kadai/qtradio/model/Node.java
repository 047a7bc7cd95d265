package fm.qingting.kadai.qtradio.model;

import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the content tree. Nodes hear InfoManager's node events and keep the results that
 * belong to them; each kind reads and writes its JSON form, the same on the wire and in the
 * database cache.
 */
public class Node implements InfoManager.INodeEventListener {
    public String nodeName;
    public Node parent;
    public Node nextSibling;
    public Node prevSibling;

    @Override
    public void onNodeUpdated(Node newData, String type) {
    }

    @Override
    public void onNodeUpdated(List<Node> newData, String type) {
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("node", nodeName);
    }

    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The node of the kind the object names, or null for an unknown kind. */
    public static Node fromJson(JSONObject o) {
        // A missing "node" reads as "", which matches no kind and gives null.
        String kind = o.optString("node");
        if (kind.equals("channel")) {
            return new ChannelNode(o);
        } else if (kind.equals("program")) {
            return new ProgramNode(o);
        } else if (kind.equals("ondemandprogram")) {
            return new OnDemandProgramNode(o);
        } else if (kind.equals("album")) {
            return new AlbumNode(o);
        } else if (kind.equals("category")) {
            return new CategoryNode(o);
        } else if (kind.equals("subcategory")) {
            return new SubCategoryNode(o);
        } else if (kind.equals("radiochannel")) {
            return new RadioChannelNode(o);
        }
        return null;
    }

    public static List<Node> fromJsonArray(JSONArray array) {
        List<Node> nodes = new ArrayList<Node>();
        // A null array gives an empty list; entries of unknown kinds are dropped.
        for (int i = 0; array != null && i < array.length(); i++) {
            Node node = fromJson(array.optJSONObject(i));
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public static JSONArray toJsonArray(List<? extends Node> nodes) {
        JSONArray array = new JSONArray();
        try {
            for (Node node : nodes) {
                array.put(node.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * The nodes that belong under the category id: channels and albums by their category,
     * sub-categories by their parent.
     */
    protected static List<Node> ownedBy(List<Node> nodes, String id) {
        List<Node> owned = new ArrayList<Node>();
        for (Node node : nodes) {
            String owner = node instanceof ChannelNode ? ((ChannelNode) node).categoryId
                    : node instanceof AlbumNode ? ((AlbumNode) node).categoryId
                    : node instanceof SubCategoryNode ? ((SubCategoryNode) node).parentId : null;
            // A null id matches nothing; nodes of other kinds have no owner and are never matched.
            if (id != null && id.equals(owner)) {
                owned.add(node);
            }
        }
        return owned;
    }

    /** Makes the nodes children of the parent, each linked to its neighbours. */
    public static void link(List<? extends Node> nodes, Node parent) {
        // The first node gets no previous sibling and the last no next; any earlier links are
        // overwritten.
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            node.parent = parent;
            node.prevSibling = i > 0 ? nodes.get(i - 1) : null;
            node.nextSibling = i + 1 < nodes.size() ? nodes.get(i + 1) : null;
        }
    }

    /** Asks InfoManager's database thread to run the write that the code stands for. */
    protected static void store(int what, Node node) {
        android.os.Handler handler = InfoManager.getInstance().getDataStoreHandler();
        // The what code is the message's what and the node its obj; the write happens later, so it
        // sees the node as it is then.
        handler.sendMessage(Message.obtain(handler, what, node));
    }

    protected static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    protected static String join(List<String> urls) {
        StringBuilder joined = new StringBuilder();
        for (String url : urls) {
            // The separator goes only between URLs: ["a", "b"] gives "a;;b", and an empty list
            // gives "".
            joined.append(joined.length() > 0 ? ";;" : "").append(url);
        }
        return joined.toString();
    }
}
