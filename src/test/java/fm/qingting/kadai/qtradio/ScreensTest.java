/*
 * Exercises the running app's screens through the start, tap, layout, top and root members this
 * class inherits. Each test starts the app on the sample content, sometimes edited first, and then
 * taps coordinates or sends keys to root. It checks the top view, the player, the service's source
 * and position, toasts, shared entries or pixels drawn into 480 by 800 bitmaps. Many coordinates
 * are derived from layout sizes named in the comments, so a layout change moves them. Some checks
 * read private view fields by reflection (buffHandler, buffRunnable, minutesText, secondsText),
 * whose names must stay in step with those views.
 */
package fm.qingting.kadai.qtradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import fm.qingting.kadai.qtradio.alarm.ClockManager;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.GlobalCfg;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.share.ShareToChooseView;
import fm.qingting.kadai.qtradio.view.FakeUpgradeView;
import fm.qingting.kadai.qtradio.view.MainMenuView;
import fm.qingting.kadai.qtradio.view.playingview.PlayButtonsView;
import fm.qingting.kadai.qtradio.view.playingview.PlayProgramInfoView;
import fm.qingting.kadai.qtradio.view.playingview.PlayView;
import fm.qingting.kadai.qtradio.view.playingview.TimerPopView;
import fm.qingting.kadai.qtradio.view.popviews.SharePopView;
import fm.qingting.kadai.qtradio.view.virtualchannels.ChannelDetailViewTest;
import fm.qingting.kadai.qtradio.view.virtualchannels.virtualpops.VirtualActionsPopView;
import fm.qingting.kadai.utils.PlayProcessSyncUtil;
import socialshare.SocialShare;

/** The screens and their pop-ups, through the running app. */
public class ScreensTest extends AppTest {
    @Test
    public void startListsTheChannelsProgramsAndPlaysTheNewestWhenIdle() throws Exception {
        start(Harness.sample());
        // The list runs newest first: D, the newest of the four sample programs, heads it.
        assertEquals("D is for Dog", ((ProgramNode) list().get(0)).title);
        assertEquals(4, list().size());
        Harness.waitFor("newest plays", () -> PlayerAgent.getInstance().isPlaying());
        assertEquals("D is for Dog", playingTitle());
    }

    @Test
    public void programsPublishedAfterTheChannelWasLastSeenAreMarkedNew() throws Exception {
        java.util.Map<String, fm.qingting.kadai.qtradio.pushcontent.TimeBean> times = new java.util.HashMap<>();
        // Saves a last-seen time for channel 1001 before start reads it, so the programs published
        // after that time count as new.
        times.put("1001", new fm.qingting.kadai.qtradio.pushcontent.TimeBean(1765350000, 1765350000));
        new fm.qingting.kadai.qtradio.pushcontent.ChannelTimingDB(RuntimeEnvironment.getApplication()).save(times);
        start(Harness.sample());
        layout();
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888);
        // Draws the whole window into the bitmap, so the dots can be found by their colour.
        root.draw(new android.graphics.Canvas(screen));
        // A red dot left of the title marks a new program: D and C, the first two rows under the
        // cover's strip (from y 269), not B and A below them.
        int dots = 0;
        boolean inDot = false;
        // Walks column x 27 from y 269 to 727 and counts the runs of the dot's red: each red pixel
        // that follows a non-red pixel starts a new dot.
        for (int y = 269; y < 728; y++) {
            boolean red = screen.getPixel(27, y) == 0xffff161b;
            dots += red && !inDot ? 1 : 0;
            inDot = red;
        }
        assertEquals(2, dots);
        // A dot pixel 32 below 269, inside the first row, confirms that the first of the two dots
        // sits there.
        assertEquals(0xffff161b, screen.getPixel(27, 269 + 32));
    }

    @Test
    public void scrollingToTheEndLoadsMoreAndSlidesTheCoverUp() throws Exception {
        JSONObject content = Harness.sample();
        JSONArray programs = new JSONArray();
        // Makes 35 programs, more than the 20 the first page holds, with rising publish times so
        // that their order is fixed.
        for (int i = 0; i < 35; i++) {
            programs.put(new JSONObject().put("id", "q" + i).put("channelId", "1001").put("title", "Q" + i)
                    .put("duration", 60).put("publishTime", 1765000000 + i));
        }
        start(content.put("programs", programs));
        ViewGroup screen = channelScreen();
        android.widget.ListView programList = null;
        for (int i = 0; i < screen.getChildCount(); i++) {
            programList = screen.getChildAt(i) instanceof android.widget.ListView
                    ? (android.widget.ListView) screen.getChildAt(i) : programList;
        }
        // Selecting row 10 scrolls the list up as far as the cover's slide goes.
        programList.setSelection(10);
        layout();
        // Scrolled up as far as it goes, the cover leaves only its strip in view.
        assertEquals(-199f, screen.getChildAt(3).getTranslationY(), 0);
        assertEquals(20, list().size());
        // Selecting the last row reaches the end of the list, which loads the other 15.
        programList.setSelection(programList.getCount() - 1);
        layout();
        Harness.waitFor("next page", () -> list().size() == 35);
    }

    @Test
    public void miniPlayerPlaysTheNextStopsAndOpensThePlayScreen() throws Exception {
        start(Harness.sample());
        Harness.waitFor("plays", () -> PlayerAgent.getInstance().isPlaying());
        // Row y 767 is the mini player: x 433 is its next button, 363 its play/stop button and 100
        // the strip that opens the play screen.
        tap(433, 767);
        Harness.waitFor("next plays", () -> "C is for Cat".equals(playingTitle()) && PlayerAgent.getInstance().isPlaying());
        tap(363, 767);
        assertFalse(PlayerAgent.getInstance().isPlaying());
        tap(100, 767);
        assertTrue(top() instanceof PlayView);
    }

    @Test
    public void aRowsCornerPopSharesOrQueuesItsProgram() throws Exception {
        start(Harness.sample());
        // The first row lies under the cover's strip: 70 + 199 down, 90 high; its corner is at the right.
        tap(462, 334);
        assertTrue(top() instanceof VirtualActionsPopView);
        // y 450 in the pop-up is the download entry; the toast confirms the program was queued.
        tap(240, 450);
        assertEquals("己添加到下载列表", ShadowToast.getTextOfLatestToast());
        ProgramNode first = (ProgramNode) list().get(0);
        // Waits until hasDownLoad reports 3 for the first program, before queueing it again gives
        // the second toast.
        Harness.waitFor("downloaded", () -> InfoManager.getInstance().root().mDownLoadInfoNode.hasDownLoad(first) == 3);
        tap(462, 334);
        tap(240, 450);
        assertEquals("已在下载列表中", ShadowToast.getTextOfLatestToast());

        tap(462, 334);
        // y 375 in the pop-up is the share entry, which opens the platform chooser.
        tap(240, 375);
        assertTrue(top() instanceof ShareToChooseView);
        // The last entry SocialShare records names the platform, the program title and the
        // channel.
        tap(150, 350);
        assertEquals("新浪微博: D is for Dog - Alphabet Radio", SocialShare.getShared().get(SocialShare.getShared().size() - 1));
    }

    @Test
    public void thePlayScreenSharesToFourPlatformsAndGoesBack() throws Exception {
        start(Harness.sample());
        // y 300 falls in the first row, so D opens in the play screen.
        tap(200, 300);
        assertTrue(top() instanceof PlayView);
        assertEquals("D is for Dog", playingTitle());
        // The buttons span the bottom 178: share at x 16-82, next at 302-368, y 56-122 within.
        tap(350, 711);
        Harness.waitFor("next plays", () -> "C is for Cat".equals(playingTitle()));
        tap(49, 711);
        assertTrue(top() instanceof SharePopView);
        tap(180, 740);
        assertEquals("QQ好友: C is for Cat - Alphabet Radio", SocialShare.getShared().get(SocialShare.getShared().size() - 1));
        // The back arrow, top left.
        tap(40, 30);
        assertTrue(top() instanceof ChannelDetailViewTest);
    }

    @Test
    public void thePlayScreenResumesWhereItStoppedAndSeeks() throws Exception {
        fm.qingting.kadai.qtradio.model.GlobalCfg cfg = GlobalCfg.getInstance(RuntimeEnvironment.getApplication());
        // Saves p2 at 30000 ms as the point where playback last stopped, before start reads it.
        cfg.setPlayedMetaProgramId("p2");
        cfg.setPlayedMetaProgramPos(30000);
        start(Harness.sample());
        // B is for Bear, the third row, 110 seconds long, stopped at 30 last time.
        tap(200, 480);
        assertEquals("B is for Bear", playingTitle());
        assertEquals("从上次停止的地方开始播放", ShadowToast.getTextOfLatestToast());
        // position() gives the service's position in milliseconds.
        Harness.waitFor("resumed at 30 s", () -> PlayerAgent.getInstance().isPlaying() && position() >= 30000);
        PlayView playView = (PlayView) top();
        // Calls the play screen's event handler directly. forward30s moves on 30 s, and seekTime
        // with 0.1f goes to a tenth of the 110 s program, 11 s, hence the check below 15000.
        playView.onEvent(null, "forward30s", null);
        Harness.waitFor("30 s on", () -> position() >= 60000);
        playView.onEvent(null, "seekTime", 0.1f);
        Harness.waitFor("sought back", () -> position() < 15000);
    }

    @Test
    public void thePlayScreenKeepsThePlayersPaceAndBackClosesItsTimerFirst() throws Exception {
        start(Harness.sample());
        Harness.waitFor("plays", () -> PlayerAgent.getInstance().isPlaying());
        // The mini player's strip runs with the player before the play screen was ever opened.
        assertKeepsPace(false);
        // Opens and closes the play screen three times, so the checks below run on a screen that
        // has been opened again.
        for (int i = 0; i < 3; i++) {
            tap(100, 767);
            assertTrue(root.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        }
        // Opened mid-program: the thumb at the player's position, the remaining time and the stop button.
        tap(100, 767);
        PlayView playView = (PlayView) top();
        // getCurrentPlayTime is in seconds and position() in milliseconds, hence the division; a
        // 1.5 s tolerance is allowed.
        assertEquals(position() / 1000f, PlayProcessSyncUtil.getInstance().getCurrentPlayTime(), 1.5f);
        // The time shown follows the clock's ticks, a tick behind.
        assertEquals(100 - position() / 1000f, remaining(playView), 2.5f);
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        android.graphics.Bitmap stop = android.graphics.BitmapFactory.decodeResource(activity.getResources(),
                fm.qingting.zaojiaozimu.qtradio.R.drawable.play_button_pause);
        // Compares the centre pixel of the play_button_pause drawable with the screen at (240,
        // 711), the middle button.
        assertEquals(stop.getPixel(stop.getWidth() / 2, stop.getHeight() / 2), screen.getPixel(240, 711));
        assertKeepsPace(true);

        // (240, 214) is the play screen's clock; it adds TimerPopView as the last child of the
        // play view.
        tap(240, 214);
        assertTrue(playView.getChildAt(playView.getChildCount() - 1) instanceof TimerPopView);
        assertTrue(root.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(playView.getChildAt(playView.getChildCount() - 1) instanceof TimerPopView);
        assertTrue(top() instanceof PlayView);

        // The play button's spinner stops while the screen is closed and spins again when it opens.
        PlayButtonsView buttons = null;
        for (int i = 0; i < playView.getChildCount(); i++) {
            buttons = playView.getChildAt(i) instanceof PlayButtonsView ? (PlayButtonsView) playView.getChildAt(i) : buttons;
        }
        // Feeding 4101 to the buttons sets the spinner running; BACK then stops it, and reopening
        // the screen starts it again.
        buttons.update("playStatus", 4101);
        assertTrue(spinning(buttons));
        assertTrue(root.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(spinning(buttons));
        tap(100, 767);
        assertTrue(spinning(buttons));
    }

    /**
     * True while buffRunnable is queued on buffHandler, read through reflection because both
     * fields are private.
     */
    private static boolean spinning(PlayButtonsView buttons) throws Exception {
        java.lang.reflect.Field handler = PlayButtonsView.class.getDeclaredField("buffHandler");
        java.lang.reflect.Field spin = PlayButtonsView.class.getDeclaredField("buffRunnable");
        handler.setAccessible(true);
        spin.setAccessible(true);
        return ((android.os.Handler) handler.get(buttons)).hasCallbacks((Runnable) spin.get(buttons));
    }

    /** Over five seconds the strip, and the play screen's remaining time, move as far as the player. */
    private void assertKeepsPace(boolean remainingToo) throws Exception {
        // Reads the strip, the remaining time and the player's position, then runs 5 s of
        // wall-clock and looper time together. Each value must then have moved by the seconds
        // played, within 1 s; the remaining time counts down, so it is start minus end.
        PlayView playView = remainingToo ? (PlayView) top() : null;
        int strip = PlayProcessSyncUtil.getInstance().getCurrentPlayTime();
        float remaining = remainingToo ? remaining(playView) : 0;
        int position = position();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        float played = (position() - position) / 1000f;
        assertEquals(played, PlayProcessSyncUtil.getInstance().getCurrentPlayTime() - strip, 1);
        if (remainingToo) {
            assertEquals(played, remaining - remaining(playView), 1);
        }
    }

    /** The remaining time the play screen shows, in seconds. */
    private static int remaining(View view) throws Exception {
        // Reads minutesText as h:mm and drops the first character of secondsText. For "0:01" and
        // "x40" that gives 0 * 3600 + 1 * 60 + 40 = 100.
        if (view instanceof PlayProgramInfoView) {
            String[] time = new String[2];
            for (int i = 0; i < 2; i++) {
                java.lang.reflect.Field text = PlayProgramInfoView.class.getDeclaredField(i == 0 ? "minutesText" : "secondsText");
                text.setAccessible(true);
                time[i] = (String) text.get(view);
            }
            String[] hm = time[0].split(":");
            return Integer.parseInt(hm[0]) * 3600 + Integer.parseInt(hm[1]) * 60 + Integer.parseInt(time[1].substring(1));
        }
        // Otherwise searches the children depth first and returns the first time found, or -1 when
        // no PlayProgramInfoView lies below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int found = remaining(((ViewGroup) view).getChildAt(i));
            if (found >= 0) {
                return found;
            }
        }
        return -1;
    }

    @Test
    public void theScreensFollowTheServiceAtAProgramsEndAndOnTheNotificationsButtons() throws Exception {
        JSONObject content = Harness.sample();
        // D is for Dog, which plays first, lasts two seconds.
        content.getJSONArray("programs").getJSONObject(3).put("duration", 2);
        start(content);
        Harness.waitFor("plays", () -> PlayerAgent.getInstance().isPlaying());
        tap(100, 767);
        // D ends after two seconds and the service moves on to C, whose source ends with
        // /media/p3.
        Harness.waitFor("the next at the end", () -> "C is for Cat".equals(playingTitle()) && plays("/media/p3;;"));
        // The play screen's bar runs over C's length; its play button stops and plays C.
        assertEquals(120, fm.qingting.kadai.utils.PlayProcessSyncUtil.getInstance().getTotalLength());
        // (240, 711) is the play screen's middle button: the first tap stops C and the second
        // plays it again.
        tap(240, 711);
        assertFalse(PlayerAgent.getInstance().isPlaying());
        tap(240, 711);
        Harness.waitFor("plays C again", () -> plays("/media/p3;;") && PlayerAgent.getInstance().isPlaying());

        // The notification's next and play buttons go through the app.
        activity.sendBroadcast(new android.content.Intent("fm.qingting.kadai.qtradio.MEAID_NEXT").putExtra("type", "playnext"));
        Harness.waitFor("the next", () -> "B is for Bear".equals(playingTitle()) && plays("/media/p2;;")
                && PlayerAgent.getInstance().isPlaying());
        activity.sendBroadcast(new android.content.Intent("fm.qingting.kadai.qtradio.MEDIA_TOGGLE").putExtra("type", "toggleplay"));
        Harness.waitFor("stopped", () -> !PlayerAgent.getInstance().isPlaying());
        activity.sendBroadcast(new android.content.Intent("fm.qingting.kadai.qtradio.MEDIA_TOGGLE").putExtra("type", "toggleplay"));
        Harness.waitFor("plays B again", () -> plays("/media/p2;;") && PlayerAgent.getInstance().isPlaying());
        android.app.NotificationManager manager = (android.app.NotificationManager) activity
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Inflates notification 1234's RemoteViews; its title view must name the channel.
        View notification = org.robolectric.Shadows.shadowOf(manager).getNotification(1234).contentView.apply(activity, null);
        assertEquals("Alphabet Radio", ((android.widget.TextView) notification.findViewById(
                fm.qingting.zaojiaozimu.qtradio.R.id.titleView)).getText().toString());

        // With the activity gone the service moves on by itself.
        PlayerAgent.getInstance().seek(109000);
        // The seek above puts B at 109000 ms, one second before its 110 s end. The activity is
        // then paused, stopped and destroyed, and only the service is left to start p1 after B.
        controller.pause().stop().destroy();
        Harness.waitFor("the service plays the next", () -> plays("/media/p1;;"));
    }

    /**
     * Asks the service for its source through a new binder wrapper on each call; a RemoteException
     * counts as no match.
     */
    private boolean plays(String source) {
        try {
            return fm.qingting.kadai.qtradio.fm.IServiceControl.Stub.asInterface(service.onBind(null)).getSource()
                    .endsWith(source);
        } catch (android.os.RemoteException e) {
            return false;
        }
    }

    /**
     * The service's position in milliseconds from queryPosition, or -1 when the call throws.
     */
    private int position() {
        try {
            return fm.qingting.kadai.qtradio.fm.IServiceControl.Stub.asInterface(service.onBind(null)).queryPosition();
        } catch (android.os.RemoteException e) {
            return -1;
        }
    }

    @Test
    public void theSleepTimerQuitsTheAppWhenItEnds() throws Exception {
        start(Harness.sample());
        tap(200, 300);
        // The clock of the play screen: the info sits (60 + 528 - 249) / 2 = 169 down, the clock 90 high.
        tap(240, 214);
        assertTrue(top() instanceof PlayView);
        PlayView playView = (PlayView) top();
        assertTrue(playView.getChildAt(playView.getChildCount() - 1) instanceof TimerPopView);
        // The panel hangs from y 259; its first button, 10 minutes, is in the row from 334.
        tap(122, 390);
        assertTrue(ClockManager.getInstance().getTimerAvailable());
        // The quit time is in epoch seconds: ten minutes is 600, and the range (590, 600] allows
        // for the time passed since the tap.
        long quit = GlobalCfg.getInstance(activity).getQuitTime() - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(quit), quit > 590 && quit <= 600);
        assertFalse(activity.isFinishing());
        // Moving looper time 601 s on passes the ten minutes, so the timer fires and finishes the
        // activity.
        ShadowLooper.idleMainLooper(601, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesThePopUpThenTheScreenAndMenuTogglesTheMenu() throws Exception {
        start(Harness.sample());
        tap(200, 300);
        // The first MENU opens the main menu over the play screen and the second closes it. The
        // third opens it again, so BACK can be seen closing the pop-up before the screen.
        root.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(top() instanceof MainMenuView);
        root.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(top() instanceof PlayView);
        root.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(root.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(top() instanceof PlayView);
        assertTrue(root.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(top() instanceof ChannelDetailViewTest);
        // At the channel screen BACK is the activity's own.
        assertFalse(root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void theMenuAsksBeforeQuittingAndCanBeToldNotToAsk() throws Exception {
        start(Harness.sample());
        root.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(top() instanceof MainMenuView);
        // (240, 400) leaves the menu, which is no longer on top afterwards.
        tap(240, 400);
        assertFalse(top() instanceof MainMenuView);
        root.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // (240, 750) is the menu's quit entry, which brings up the FakeUpgradeView alert.
        tap(240, 750);
        FakeUpgradeView alert = (FakeUpgradeView) top();
        assertNotNull(alert);
        // Lays the alert out before it is drawn, so findButtonTop finds its buttons where they are
        // shown.
        layout();
        // The "don't ask again" box sits 55 above the buttons, then "quit", at the left.
        int buttonTop = findButtonTop(alert);
        // buttonTop - 40 falls in the "don't ask again" box, 55 above the buttons; buttonTop + 25
        // falls in the quit button at the left.
        tap(60, buttonTop - 40);
        tap(135, buttonTop + 25);
        assertTrue(activity.isFinishing());
        // Ticking the box stores quitChoice as "1".
        assertEquals("1", fm.qingting.kadai.qtradio.data.DBManager.getInstance().getValue("quitChoice"));
    }

    /** The top of the alert's buttons: the first row drawn in the right button's colour. */
    private static int findButtonTop(View alert) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888);
        alert.draw(new android.graphics.Canvas(bitmap));
        // Scans column x 345, inside the right button, from the top for the first pixel in
        // SkinManager's highlight text colour, and throws if no row has it.
        for (int y = 0; y < 800; y++) {
            if (bitmap.getPixel(345, y) == fm.qingting.kadai.qtradio.manager.SkinManager.getTextColorHighlight()) {
                return y;
            }
        }
        throw new AssertionError("no buttons drawn");
    }
}
