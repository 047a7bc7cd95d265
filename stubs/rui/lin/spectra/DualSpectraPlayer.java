package rui.lin.spectra;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native audio player. It opens the first of the loaded URLs that answers and
 * reads the stream at its bit rate (16 bytes a millisecond), so that position and duration move
 * as they would, and plays no sound. A stream that gives its length is a recording: its duration
 * is known, it can be paused, resumed and sought, and it ends with END_OF_STREAM; one without a
 * length is live. Events come on the reading thread: DO_PLAY, PLAYING once audio flows,
 * BUFFER_EMPTY when it stalls, PAUSED, STOPPED, END_OF_STREAM and OPEN_STREAM_FAILED.
 */
public class DualSpectraPlayer extends Spectra {
    private static final int BYTES_PER_MS = 16;
    private static final int CHUNK_MS = 100;

    private final List<SpectraEventListener> mListeners = new CopyOnWriteArrayList<SpectraEventListener>();
    private List<String> mUrls = new ArrayList<String>();
    private String mOpenedUrl;
    private String mContentType;
    private volatile Reader mReader;
    private volatile int mPositionMs;
    private volatile int mDurationMs;
    private volatile boolean mLive;
    private volatile boolean mInterrupted;

    /** Reads one opened stream until it ends, is stopped, or fails. */
    private class Reader extends Thread {
        private final InputStream mIn;
        private volatile boolean mStopped;
        private volatile boolean mPaused;

        Reader(InputStream in) {
            super("DualSpectraPlayer");
            mIn = in;
        }

        @Override
        public void run() {
            byte[] chunk = new byte[BYTES_PER_MS * CHUNK_MS];
            boolean flowing = false;
            try {
                while (!mStopped) {
                    if (mPaused) {
                        Thread.sleep(CHUNK_MS);
                        continue;
                    }
                    long start = System.currentTimeMillis();
                    int read = mIn.read(chunk);
                    if (read < 0) {
                        if (!mLive) {
                            fire(SpectraEvent.END_OF_STREAM);
                        }
                        break;
                    }
                    long waited = System.currentTimeMillis() - start;
                    if (flowing && waited > 1000) {
                        fire(SpectraEvent.BUFFER_EMPTY);
                        flowing = false;
                    }
                    if (!flowing) {
                        flowing = true;
                        fire(SpectraEvent.PLAYING);
                    }
                    mPositionMs += read / BYTES_PER_MS;
                    Thread.sleep(Math.max(0, read / BYTES_PER_MS - waited));
                }
            } catch (IOException e) {
                if (!mStopped) {
                    fire(SpectraEvent.BUFFER_EMPTY);
                }
            } catch (InterruptedException e) {
                // stopped
            } finally {
                close(mIn);
            }
        }
    }

    private void fire(SpectraEvent event) {
        for (SpectraEventListener listener : mListeners) {
            listener.onSpectraEvent(this, event);
        }
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void addEventListener(SpectraEventListener listener) {
        mListeners.add(listener);
    }

    public void removeEventListener(SpectraEventListener listener) {
        mListeners.remove(listener);
    }

    public boolean load(List<String> urls) {
        mUrls = new ArrayList<String>(urls);
        return !mUrls.isEmpty();
    }

    private InputStream open(String url, int fromMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (fromMs > 0) {
            connection.setRequestProperty("Range", "bytes=" + (long) fromMs * BYTES_PER_MS + "-");
        }
        if (connection instanceof HttpURLConnection
                && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
        }
        mContentType = connection.getContentType();
        long length = connection.getContentLengthLong();
        mLive = length < 0;
        if (fromMs == 0) {
            mDurationMs = mLive ? 0 : (int) (length / BYTES_PER_MS);
        }
        return connection.getInputStream();
    }

    public synchronized boolean play() {
        stopReader();
        mInterrupted = false;
        fire(SpectraEvent.DO_PLAY);
        for (String url : mUrls) {
            try {
                InputStream in = open(url, 0);
                mOpenedUrl = url;
                mPositionMs = 0;
                mReader = new Reader(in);
                mReader.start();
                return true;
            } catch (IOException | RuntimeException e) {
                // try the next candidate
            }
        }
        fire(SpectraEvent.OPEN_STREAM_FAILED);
        return false;
    }

    private void stopReader() {
        Reader reader = mReader;
        mReader = null;
        if (reader != null) {
            reader.mStopped = true;
            reader.interrupt();
            close(reader.mIn);
        }
    }

    public synchronized boolean stop() {
        boolean wasOpen = mReader != null;
        stopReader();
        mPositionMs = 0;
        fire(SpectraEvent.STOPPED);
        return wasOpen;
    }

    public synchronized boolean pause() {
        Reader reader = mReader;
        if (reader == null || mLive) {
            return false;
        }
        reader.mPaused = true;
        fire(SpectraEvent.PAUSED);
        return true;
    }

    public synchronized boolean resume() {
        Reader reader = mReader;
        if (reader == null) {
            return false;
        }
        reader.mPaused = false;
        fire(SpectraEvent.PLAYING);
        return true;
    }

    /** Moves a recording to the millisecond; a live stream cannot be sought. */
    public synchronized boolean seek(int ms) {
        if (mReader == null || mLive || mOpenedUrl == null) {
            return false;
        }
        try {
            InputStream in = open(mOpenedUrl, ms);
            boolean paused = mReader.mPaused;
            stopReader();
            mPositionMs = ms;
            mReader = new Reader(in);
            mReader.mPaused = paused;
            mReader.start();
            fire(SpectraEvent.SEEK_SUCCEEDED);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Opens the stream again where it was. */
    public synchronized boolean reconnect() {
        int position = mPositionMs;
        return play() && (mLive || position == 0 || seek(position));
    }

    /** True when the last failure came from an interrupt that was asked for. */
    public boolean interrupt() {
        return mInterrupted;
    }

    public void interrupt(boolean interrupted) {
        mInterrupted = interrupted;
    }

    public boolean isLiveStream() {
        return mLive;
    }

    public String queryContainerFormat() {
        return mContentType;
    }

    public int queryDuration() {
        return mDurationMs;
    }

    public int queryPosition() {
        return mPositionMs;
    }

    public List<String> queryUrls() {
        return mUrls;
    }

    public byte[] queryMetadata() {
        return new byte[0];
    }

    public void enableOpt() {
    }

    public void disableOpt() {
    }
}
