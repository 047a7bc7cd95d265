/*
 * Base for Robolectric tests that run the whole app against a local content server. start brings
 * up a fresh process, storage stats, the content server and the service, builds the activity,
 * finds the root view and waits until the channel screen lists the expected programs. The helpers
 * find the channel screen, its list, the top view and the playing title, and send taps to the root
 * after a full measure, layout and draw. tearDown stops the server after each test.
 */
package fm.qingting.kadai.qtradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.view.MainView;
import fm.qingting.kadai.qtradio.view.virtualchannels.ChannelDetailViewTest;

/** The app as it starts, on a 480x800 screen: taps go to the root view at these coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Set by start; tearDown checks for null in case a test never started it.
     */
    protected ContentServer server;
    protected org.robolectric.android.controller.ActivityController<QTRadioActivity> controller;
    protected QTRadioActivity activity;
    protected MainView root;
    protected QTRadioService service;

    /**
     * Starts the app as the launcher does: the content server on the port the app's own server
     * configuration names, so that what the app loads as it starts reaches it.
     */
    protected void start(JSONObject content) throws Exception {
        Harness.newProcess();
        // Reports ample storage on external storage, so space checks pass unless a test registers
        // less.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        server = new ContentServer(content, new java.io.File("stubs/contentserver"));
        server.start(8090);
        service = Harness.startService();
        controller = Robolectric.buildActivity(QTRadioActivity.class).setup();
        activity = controller.get();
        root = (MainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Runs the main looper 2100 ms ahead, so work the app posted with delays as it starts gets
        // done.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // The list is expected to hold at most 20 entries: 25 matching programs give 20, three
        // give 3.
        int expected = Math.min(20, programs(content));
        Harness.waitFor("programs listed", () -> list().size() == expected);
    }

    private static int programs(JSONObject content) throws Exception {
        int count = 0;
        JSONArray programs = content.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            // Counts only entries whose channelId is "1001".
            count += programs.getJSONObject(i).getString("channelId").equals("1001") ? 1 : 0;
        }
        return count;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Scans the root's children; returns null while no channel screen is among them.
     */
    protected ChannelDetailViewTest channelScreen() {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ChannelDetailViewTest) {
                return (ChannelDetailViewTest) root.getChildAt(i);
            }
        }
        return null;
    }

    protected List<Object> list() {
        ChannelDetailViewTest screen = channelScreen();
        // Gives an empty list while the screen is absent, so waitFor keeps polling instead of
        // failing on null.
        return screen == null ? java.util.Collections.emptyList() : (List<Object>) screen.getValue("list", null);
    }

    protected View top() {
        // The last child is the one drawn on top.
        return root.getChildAt(root.getChildCount() - 1);
    }

    protected String playingTitle() {
        // Assumes the playing node is a ProgramNode; another node type fails the cast.
        ProgramNode playing = (ProgramNode) InfoManager.getInstance().root().getCurrentPlayingNode();
        return playing == null ? null : playing.title;
    }

    protected void tap(float x, float y) {
        // A frame first, so the tap hits views where the current state places them.
        layout();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a click with no movement.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted on the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** A frame: the views lay out and draw, as they do before anyone can tap them. */
    protected void layout() {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Draws into a screen-sized bitmap so that work done during drawing runs as on a device.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

}
