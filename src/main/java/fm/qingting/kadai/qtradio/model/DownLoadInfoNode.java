package fm.qingting.kadai.qtradio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The programs queued for download and downloaded, kept in the database. Each is fetched in
 * turn from its recording's URL into the app's storage; state 1 is waiting, 2 downloading and 3
 * downloaded. A downloaded program plays from its file as an on-demand program of type
 * "DownloadProgram".
 */
public class DownLoadInfoNode extends Node {
    /**
     * The state column's values; a listed program is always in one of these three.
     */
    public static final int WAITING = 1;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOADED = 3;

    /**
     * One thread, so downloads run one at a time in the order they were queued, off the caller's
     * thread.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public DownLoadInfoNode() {
        nodeName = "downloadinfo";
    }

    /**
     * Null for any other kind of node; addToDownloadList refuses such a node.
     */
    private static String idOf(Node node) {
        return node instanceof ProgramNode ? ((ProgramNode) node).programId
                : node instanceof OnDemandProgramNode ? ((OnDemandProgramNode) node).programId : null;
    }

    /** The ids of the programs listed, in the order they were added, with the given state or any (0). */
    private static List<String> ids(int state) {
        List<String> ids = new ArrayList<String>();
        // ORDER BY rowid keeps insertion order, which is what the returned positions count in.
        Cursor cursor = state == 0
                ? DBManager.getInstance().getDatabase().rawQuery("SELECT id FROM downloads ORDER BY rowid", null)
                : DBManager.getInstance().getDatabase().rawQuery("SELECT id FROM downloads WHERE state = ? ORDER BY rowid",
                        new String[] {String.valueOf(state)});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /** The node's place in the download list, or -1. */
    public int hasInDownLoadList(Node node) {
        return ids(0).indexOf(idOf(node));
    }

    /** The node's place among the programs waiting to download, or -1. */
    public int hasInPreDownloadingNodes(Node node) {
        return ids(WAITING).indexOf(idOf(node));
    }

    /** 3 once downloaded, 1 or 2 while queued, 0 when not listed. */
    public int hasDownLoad(Node node) {
        Cursor cursor = DBManager.getInstance().getDatabase().rawQuery(
                "SELECT state FROM downloads WHERE id = ?", new String[] {String.valueOf(idOf(node))});
        // No row means the program is not listed, reported as 0.
        int state = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return state;
    }

    /** Programs can be downloaded, not channels. */
    public boolean allowDownLoad(Node node) {
        return node instanceof OnDemandProgramNode || node instanceof ProgramNode;
    }

    /** A recording to fetch: an on-demand program, or a program that has aired. */
    private static boolean isRecording(Node node) {
        return node instanceof OnDemandProgramNode
                || node instanceof ProgramNode && ((ProgramNode) node).getCurrPlayStatus() == 3;
    }

    /** Bytes free on the external storage. */
    public long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts only the bytes available to the app, not the whole free space.
        return stat.getAvailableBytes();
    }

    public void addToDownloadList(List<Node> nodes) {
        for (Node node : nodes) {
            addToDownloadList(node);
        }
    }

    /** Queues a recording, unless it is listed already, and starts its download in turn. */
    public void addToDownloadList(Node node) {
        final String id = idOf(node);
        // The duplicate check keeps one row per id; a live program that has not aired yet is
        // refused.
        if (id == null || !isRecording(node) || hasInDownLoadList(node) != -1) {
            return;
        }
        // Only the first of the ";;"-joined URLs is fetched.
        final String url = (node instanceof ProgramNode ? ((ProgramNode) node).getReplayUrls()
                : ((OnDemandProgramNode) node).getSourceUrls()).split(";;")[0];
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("data", node.toJsonString());
        values.put("state", WAITING);
        // The row must exist before the task runs, because setState only updates rows by id.
        DBManager.getInstance().getDatabase().insert("downloads", null, values);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                download(id, url);
            }
        });
    }

    private static void setState(String id, int state, String file) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("file", file);
        DBManager.getInstance().getDatabase().update("downloads", values, "id = ?", new String[] {id});
    }

    private static void download(String id, String url) {
        Context context = InfoManager.getInstance().getContext();
        File folder = context.getExternalFilesDir("downloads");
        // Falls back to internal storage when no external files folder is available. The file is
        // named by id, so a new download overwrites the old file.
        File file = new File(folder != null ? folder : context.getFilesDir(), id + ".mp3");
        // Marked downloading before the connection opens, so a slow connect already shows as under
        // way.
        setState(id, DOWNLOADING, null);
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            setState(id, DOWNLOADED, file.getPath());
        } catch (Exception e) {
            // A partial file is removed, and the row goes back to waiting with no file.
            file.delete();
            setState(id, WAITING, null);
        }
    }

    /** The downloaded programs, to play from their files. */
    public List<OnDemandProgramNode> getDownloadedNodes() {
        List<OnDemandProgramNode> nodes = new ArrayList<OnDemandProgramNode>();
        Cursor cursor = DBManager.getInstance().getDatabase().rawQuery(
                "SELECT data, file FROM downloads WHERE state = ? ORDER BY rowid",
                new String[] {String.valueOf(DOWNLOADED)});
        try {
            while (cursor.moveToNext()) {
                // The stored data is the program as it was queued; only its id, title and duration
                // carry over.
                JSONObject program = new JSONObject(cursor.getString(0));
                // Rebuilt as an on-demand program whose one URL is the local file, so the player
                // needs no network.
                nodes.add((OnDemandProgramNode) Node.fromJson(new JSONObject()
                        .put("node", "ondemandprogram").put("id", program.optString("id"))
                        .put("title", program.optString("title")).put("type", "DownloadProgram")
                        .put("duration", program.optInt("duration"))
                        .put("urls", new JSONArray().put("file://" + cursor.getString(1)))));
            }
        } catch (JSONException e) {
            // One row that fails to parse ends the whole listing instead of being skipped.
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        // The downloaded programs become this node's children.
        link(nodes, this);
        return nodes;
    }
}
