/*
 * An album node that reads itself from a server JSON object and writes itself back under the same
 * keys, so toJson output can be fed to the JSON constructor. Authors travel as a plain array of
 * name strings and become AuthorItem entries in lstBroadcasters.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of on-demand programs, listed under a category.
 */
public class AlbumNode extends Node {
    public String albumId;
    public String title;
    public String parentId;
    public String categoryId;
    public List<AuthorItem> lstBroadcasters = new ArrayList<AuthorItem>();

    public AlbumNode() {
        nodeName = "album";
    }

    AlbumNode(JSONObject o) {
        this();
        albumId = o.optString("id");
        title = o.optString("title");
        // The null fallback keeps a missing parent or category as null, whereas id and title
        // become an empty string when absent.
        parentId = o.optString("parentId", null);
        categoryId = o.optString("categoryId", null);
        for (String name : strings(o.optJSONArray("authors"))) {
            AuthorItem author = new AuthorItem();
            author.name = name;
            lstBroadcasters.add(author);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray authors = new JSONArray();
        for (AuthorItem author : lstBroadcasters) {
            authors.put(author.name);
        }
        // A null parentId or categoryId removes that key from the JSONObject, and the constructor
        // then reads it back as null.
        return super.toJson().put("id", albumId).put("title", title).put("parentId", parentId)
                .put("categoryId", categoryId).put("authors", authors);
    }
}
