/*
 * Drives the playback service under Robolectric. Each test gets a fresh data layer from Harness, a
 * started QTRadioService, the sample content served with its first program cut to one second, and
 * a PlayerAgent whose media events are recorded in states. Tests then act through PlayerAgent, the
 * service's IServiceControl binder, its start command, broadcasts or the telephony shadow. They
 * wait on the main looper until the recorded states, the binder's source, the notification or the
 * logs the server received show the result. The service must be created before Harness.serve
 * rewrites the server configuration, and tearDown destroys the service and stops the server after
 * every test.
 */
package fm.qingting.kadai.qtradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;
import fm.qingting.kadai.qtradio.fm.IServiceControl;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.GlobalCfg;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.playlist.PlayListManager;
import fm.qingting.zaojiaozimu.qtradio.R;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private Application app;
    private ContentServer server;
    /**
     * Base URL of the served content, rebuilt from the port read back out of the server
     * configuration; program() forms each replay URL as host + "/media/" + id.
     */
    private String host;
    private QTRadioService service;
    private IServiceControl control;
    /**
     * Every state PlayerAgent reports to the listener added in setUp, in arrival order. Tests
     * clear it before a step, so that waitForState and contains only see the states of that step.
     */
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        // setUpApp drops the singletons first, so static state left by an earlier test in the same
        // Robolectric run does not leak in.
        app = Harness.setUpApp();
        JSONObject content = Harness.sample();
        // A one-second program, so that its end comes soon.
        content.getJSONArray("programs").getJSONObject(0).put("duration", 1);
        // The service reads the app's server configuration as it starts: the test's host comes after.
        service = Harness.startService();
        // Harness.serve starts on port 0 and lets the system pick a free port. Afterwards the port
        // is only known from the "host = ..." line it writes into ServerConfig, which serverPort
        // reads back.
        server = Harness.serve(content);
        host = "http://localhost:" + serverPort();
        // Wraps the binder the service hands to bindService, so tests can call setSource,
        // getSource, play and queryPosition on it directly.
        control = IServiceControl.Stub.asInterface(service.onBind(null));
        PlayerAgent.getInstance().init(app);
        PlayerAgent.getInstance().addMediaEventListener(status -> states.add(status.state));
        // Runs what the setup steps posted to the main looper before the test body starts.
        ShadowLooper.idleMainLooper();
    }

    private int serverPort() throws Exception {
        String url = fm.qingting.framework.data.ServerConfig.getInstance().getUrl("log");
        return Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
    }

    /**
     * JUnit runs this after every test, failing ones too, so each test starts with no service and
     * no server left over.
     */
    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    private ProgramNode program(String id, String title) throws Exception {
        // Parses the program as the app would, through Node.fromJson, with a single replay URL at
        // /media/<id> on the served host; the 100 set here is the node's duration, while setUp
        // cuts p1's served entry to one second.
        ProgramNode program = (ProgramNode) Node.fromJson(new JSONObject().put("node", "program").put("id", id)
                .put("title", title).put("channelType", 1).put("duration", 100)
                .put("replayUrls", new org.json.JSONArray().put(host + "/media/" + id)));
        return program;
    }

    private List<ProgramNode> channelOf(ProgramNode... programs) {
        ChannelNode channel = new ChannelNode();
        channel.channelId = "1001";
        // Links the programs to a channel whose id is 1001; the play list and the listening logs
        // asserted later carry that id.
        Node.link(Arrays.asList(programs), channel);
        return Arrays.asList(programs);
    }

    private String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1234 is the notification id the service posts under; the method's id parameter picks the
        // TextView inside it.
        Notification notification = shadowOf(manager).getNotification(1234);
        // Inflates the notification's RemoteViews so that the text it would show can be read.
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void waitForState(int state) throws InterruptedException {
        // After Harness.waitFor's ten seconds it fails, and the states seen so far go into the
        // message.
        Harness.waitFor("state " + state + " in " + states, () -> states.contains(state));
    }

    @Test
    public void playsAProgramAndNamesItInTheNotification() throws Exception {
        ProgramNode bear = channelOf(program("p2", "B is for Bear"))
                .get(0);
        PlayerAgent.getInstance().play(bear);
        waitForState(4096);
        // Connecting first; the service's own steps (play issued, seek done) are not states.
        assertEquals(Integer.valueOf(4101), states.get(0));
        assertTrue(!states.contains(4116));
        assertTrue(PlayerAgent.getInstance().isPlaying());
        assertEquals(bear, InfoManager.getInstance().root().getCurrentPlayingNode());
        Harness.waitFor("notification names it", () -> notificationText(R.id.infoView).contains("B is for Bear"));

        // Cleared so that the 0 awaited next can only come from the stop.
        states.clear();
        PlayerAgent.getInstance().stop();
        waitForState(0);
        assertTrue(!PlayerAgent.getInstance().isPlaying());
    }

    @Test
    public void aStreamThatDoesNotOpenEndsInTheErrorState() throws Exception {
        // The id "none" makes the replay URL /media/none, a stream that does not open, so the
        // player ends in 8192 and must also have passed through 16384.
        PlayerAgent.getInstance().play(channelOf(program("none", "Gone")).get(0));
        waitForState(8192);
        assertTrue(states.contains(16384));
        assertTrue(!PlayerAgent.getInstance().isPlaying());
    }

    @Test
    public void streamSchemesFallBackToTheirNeighbours() throws Exception {
        // Four sources joined by ";;": an mms URL, an rtmp URL, an entry with no scheme and an
        // http URL.
        control.setSource("mms://radio/a;;rtmp://radio/b;;no-scheme;;http://radio/c");
        // setSource may only take effect on a later looper turn, so the loop polls until getSource
        // is not empty; a RemoteException counts as not yet.
        Harness.waitFor("source set", () -> {
            try {
                return !control.getSource().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // The mms entry expands to rtsp, mmsh and mmst in that order. The rtmp entry is tried
        // first with " live=1" appended, then plain. The entry with no scheme is dropped, http
        // stays as it is, and every entry ends in ";;".
        assertEquals("rtsp://radio/a;;mmsh://radio/a;;mmst://radio/a;;rtmp://radio/b live=1;;rtmp://radio/b;;"
                + "http://radio/c;;", control.getSource());
    }

    @Test
    public void playListCommandsPlayFromTheSavedListAndMoveOnAtItsEnd() throws Exception {
        List<ProgramNode> list = channelOf(program("p1", "A is for Apple"), program("p2", "B is for Bear"),
                program("p3", "C is for Cat"));
        // Saves the three programs as channel 1001's play list; the start command below only names
        // p1 by id.
        PlayListManager.getInstance().setPlayList(list, "1001", true);
        Intent start = new Intent("fm.qingting.kadai.qtradio.START_SERVICE").putExtra("setplaynode", "p1");
        // Delivers the intent as Android would for startService, with start id 1.
        service.onStartCommand(start, 0, 1);
        Harness.waitFor("plays p1", () -> sourceEndsWith("/media/p1;;"));
        // p1 lasts one second; at its end the service plays the next in the list.
        Harness.waitFor("plays p2", () -> sourceEndsWith("/media/p2;;"));
        // A play-info broadcast without a command is passed over.
        app.sendBroadcast(new Intent("android.intent.action.UPDATE_PLAY_INFO_"));
        // Lets the receivers handle the broadcast without a command before the next button press
        // is sent.
        ShadowLooper.idleMainLooper();
        // The notification's next button.
        app.sendBroadcast(new Intent("fm.qingting.kadai.qtradio.MEAID_NEXT").putExtra("type", "playnext"));
        Harness.waitFor("plays p3", () -> sourceEndsWith("/media/p3;;"));

        // The notification's play button.
        app.sendBroadcast(new Intent("fm.qingting.kadai.qtradio.MEDIA_TOGGLE").putExtra("type", "toggleplay"));
        Harness.waitFor("paused", () -> states.contains(1));
    }

    /**
     * True once the service's source ends with the given entry and 4096 has been reported since
     * states was last cleared. The steps above do not clear states, so after the first match only
     * the source decides.
     */
    private boolean sourceEndsWith(String end) {
        try {
            return control.getSource().endsWith(end) && states.contains(4096);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aCallPausesARecordingAndItGoesOnAfter() throws Exception {
        PlayerAgent.getInstance().play(channelOf(program("p2", "B is for Bear")).get(0));
        waitForState(4096);
        // Cleared so that the 1 awaited next comes from the ringing call and not from the start of
        // playback.
        states.clear();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow sends this call-state change to the listeners the service
        // registered.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitForState(1);
        // Cleared again, so the 4096 awaited next shows that playback came back after the call,
        // not the earlier start.
        states.clear();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitForState(4096);
    }

    @Test
    public void switchingItemsWritesTheListeningLog() throws Exception {
        JSONObject content = Harness.sample();
        // Programs[2] is p3; at three seconds long it ends while the test still runs, and
        // setContent swaps in what the running server serves.
        content.getJSONArray("programs").getJSONObject(2).put("duration", 3);
        server.setContent(content);
        List<ProgramNode> list = channelOf(program("p2", "B is for Bear"), program("p3", "C is for Cat"));
        PlayerAgent.getInstance().play(list.get(0));
        waitForState(4096);
        // p2 plays for about 2.2 s of both wall-clock and looper time, so the time logged for it
        // is 2 or 3 seconds, hence the [23] in the patterns.
        Thread.sleep(2200);
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        PlayerAgent.getInstance().play(list.get(1));
        // The log and its older form go out together, in either order.
        Harness.waitFor("logs sent", () -> server.getLogs().size() == 2);
        // String.matches must match the whole log line; the list's toString is the failure
        // message.
        assertTrue(server.getLogs().toString(), server.getLogs().stream()
                .anyMatch(log -> log.matches("playerPlay: 1001,[23]")));
        assertTrue(server.getLogs().toString(), server.getLogs().stream()
                .anyMatch(log -> log.matches("PlayLogWithVisitPathAndCategoryInfo: 1001,p2,null,null,[23],.*")));

        // p3 lasts three seconds; at its end its log counts the time it played once.
        Harness.waitFor("p3's log sent", () -> server.getLogs().size() == 4);
        // p3's log records 2 or 3 seconds, as p2's does.
        assertTrue(server.getLogs().toString(), server.getLogs().stream()
                .anyMatch(log -> log.matches("PlayLogWithVisitPathAndCategoryInfo: 1001,p3,null,null,[23],.*")));
    }

    @Test
    public void listeningAWhileBringsTheCollectionReminder() throws Exception {
        // The reminder comes with the heartbeat (every 10 s) once the listening time passes the
        // setting, here the shortest: one second.
        service.onDestroy();
        GlobalCfg.getInstance(app).setValueToDB("CollectionRemindTime", "Integer", "1");
        GlobalCfg.getInstance(app).saveValueToDB();
        service = Harness.startService();
        control = IServiceControl.Stub.asInterface(service.onBind(null));
        // Sets channel 1001 and program p2 directly on the binder, without PlayerAgent; the
        // reminder's extra is expected to carry that channel id.
        control.setPlayingChannel(0, 1, "B is for Bear", "", "", "", "1001", "", "p2", "B is for Bear", 100, 0, "", "",
                true);
        control.setSource(host + "/media/p2");
        control.play();
        Intent reminder = null;
        // Up to 150 rounds of 100 ms, about 15 s, which covers one 10 s heartbeat plus start-up.
        // Each round scans every broadcast sent so far and keeps the last reminder it finds.
        for (int i = 0; i < 150 && reminder == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                reminder = QTRadioService.IntentCollectionRemind.equals(sent.getAction()) ? sent : reminder;
            }
        }
        assertTrue("reminded", reminder != null);
        assertEquals("1001", reminder.getStringExtra(QTRadioService.IntentCollectionRemindExtra));
    }

    @Test
    public void theSleepTimerStopsPlaybackAndKeepsThePosition() throws Exception {
        PlayerAgent.getInstance().play(channelOf(program("p2", "B is for Bear")).get(0));
        waitForState(4096);
        // Lets playback run a little, so the position saved when the timer stops it is above zero.
        Thread.sleep(600);
        // The quit time is in epoch seconds; one second in the past makes the timer due as soon as
        // it starts.
        GlobalCfg.getInstance(app).setQuitTime(System.currentTimeMillis() / 1000 - 1);
        states.clear();
        PlayerAgent.getInstance().startQuitTimer();
        // Moves looper time ten seconds on, so the timer's posted work runs.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitForState(0);
        // After the timer fires the quit time is back at Long.MAX_VALUE, and p2 with its position
        // is kept as the last played program.
        assertEquals(Long.MAX_VALUE, GlobalCfg.getInstance(app).getQuitTime());
        assertEquals("p2", GlobalCfg.getInstance(app).getPlayedMetaProgramId());
        assertTrue(GlobalCfg.getInstance(app).getPlayedMetaProgramPos() > 0);
    }
}
