/*
 * Tracks apk downloads by file name: startDownload records progress 0 and starts a thread that
 * streams the URL into the apk folder while it updates a shared progress map, read through
 * isDownloading and quaryProcess. The map is guarded by this node's lock. Events are posted to the
 * main looper, so listeners run on the UI thread in the order they were posted.
 */
package fm.qingting.kadai.qtradio.model;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.kadai.qtradio.view.OtherVersionInfo;

/**
 * Downloads the recommended apps' apk files into Download/QtApkFiles, one thread each, and tells
 * its listeners on the main thread: "startDownload", "downloadprocess", "downloadcomplete" and
 * "downloadfailed", each with the file's name.
 */
public class OvDownloadNode extends Node {
    /**
     * File name to percent: 0 to 99 while streaming, 100 when done; an entry is removed only on
     * failure, so a finished file still counts as downloading.
     */
    private final Map<String, Integer> mProgress = new HashMap<String, Integer>();
    private final List<IEventHandler> mListeners = new ArrayList<IEventHandler>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public OvDownloadNode() {
        nodeName = "ovdownload";
    }

    public void addListener(IEventHandler listener) {
        mListeners.add(listener);
    }

    public void removeListener(IEventHandler listener) {
        mListeners.remove(listener);
    }

    private void tell(final String event, final String subName) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so a listener may remove itself inside onEvent.
                for (IEventHandler listener : new ArrayList<IEventHandler>(mListeners)) {
                    listener.onEvent(OvDownloadNode.this, event, subName);
                }
            }
        });
    }

    /** True once the file's download has started in this run, until it fails. */
    public synchronized boolean isDownloading(String subName) {
        return mProgress.containsKey(subName);
    }

    /** The percent downloaded, 100 when done, or null when no download of it has started. */
    public synchronized Object quaryProcess(String subName) {
        return mProgress.get(subName);
    }

    private synchronized void setProgress(String subName, Integer percent) {
        if (percent == null) {
            mProgress.remove(subName);
        } else {
            mProgress.put(subName, percent);
        }
    }

    /** Starts the file's download, unless it is under way or done. */
    public void startDownload(final String subName, final String url) {
        // A finished file keeps its 100 entry, so it is not fetched again unless a failure has
        // removed the entry.
        if (isDownloading(subName)) {
            return;
        }
        setProgress(subName, 0);
        tell("startDownload", subName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = OtherVersionInfo.getApkDir();
                folder.mkdirs();
                File file = new File(folder, subName);
                try {
                    URLConnection connection = new URL(url).openConnection();
                    long length = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Progress is reported only when the server sends a length; otherwise
                            // it stays 0 until completion.
                            if (length > 0) {
                                // Scaled to 99 so that 100 is reached only after the stream
                                // closes; for example, 4096 of 8192 bytes gives 4096 * 99 / 8192 =
                                // 49.
                                setProgress(subName, (int) (done * 99 / length));
                                tell("downloadprocess", subName);
                            }
                        }
                    }
                    // Set after the try-with-resources block has closed the file, so listeners
                    // told of completion find the whole file written.
                    setProgress(subName, 100);
                    tell("downloadcomplete", subName);
                } catch (Exception e) {
                    // The partial file is deleted and the entry removed, so a later startDownload
                    // can try again.
                    file.delete();
                    setProgress(subName, null);
                    tell("downloadfailed", subName);
                }
            }
        }, "OvDownloadNode").start();
    }
}
