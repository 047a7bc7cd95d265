/*
 * Drives the app's channel-update push against a ContentServer on localhost port 8090, built from
 * Harness.sample() content. It covers four paths: a quit-time NotificationService run that ends in
 * a notification whose play button starts QTRadioService on the pushed program; PushModule's hour
 * window and once-a-day limit; repeated polling; and QueryModule's filtering of updates. Push
 * decisions reach the server as log requests of type push, which pushLogs reads back, so most
 * assertions compare those log strings. PushConfig's hours are static fields, so setUp widens them
 * for each test and tearDown sets them back.
 */
package fm.qingting.kadai.qtradio.pushcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;
import fm.qingting.kadai.qtradio.Harness;
import fm.qingting.kadai.qtradio.QTRadioService;
import fm.qingting.kadai.qtradio.fm.IServiceControl;
import fm.qingting.kadai.qtradio.model.GlobalCfg;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.notification.NotificationService;
import fm.qingting.zaojiaozimu.qtradio.R;

/** The channel-update push, with the content server stand-in on the port the app's configuration names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = Harness.setUpApp();
        // Requests under /apk/ and /img/ are answered from files in stubs/contentserver.
        server = new ContentServer(Harness.sample(), new File("stubs/contentserver"));
        server.start(8090);
        // Hours 0 to 24 put every hour of the day inside the push window, so pushes in the other
        // tests don't depend on when the test runs.
        PushConfig.StartHour = 0;
        PushConfig.EndHour = 24;
    }

    @After
    public void tearDown() {
        // Stopping frees port 8090 for the next setUp's start on the same port.
        server.stop();
        // The static hours are set to 8 and 22 here so the widened window doesn't carry over into
        // later tests.
        PushConfig.StartHour = 8;
        PushConfig.EndHour = 22;
    }

    private List<Notification> notifications() {
        // The notifications currently posted through the app's NotificationManager, as
        // Robolectric's shadow records them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The server keeps each log request as "type: log". This keeps only type push and cuts the
     * 6-character "push: " prefix, so "push: pushed,1001,p4,1765500000" becomes
     * "pushed,1001,p4,1765500000". The result is a copy in arrival order.
     */
    private List<String> pushLogs() {
        List<String> logs = new ArrayList<String>();
        for (String log : server.getLogs()) {
            if (log.startsWith("push: ")) {
                logs.add(log.substring(6));
            }
        }
        return logs;
    }

    /**
     * Builds a bean through its JSON parser with the fields the server's
     * GET_CHANNEL_PROGRAM_UPDATE_TIME answer carries, with name and pname fixed. A null pid
     * removes the key, because JSONObject.put drops a null value.
     */
    private static ChannelUpdateInfoBean update(String channelId, String pid, long time) throws Exception {
        return ChannelUpdateInfoBean.fromJson(new JSONObject().put("channelId", channelId).put("name", "N")
                .put("pid", pid).put("pname", "P").put("updateTime", time));
    }

    @Test
    public void afterQuittingANewProgramIsPushedAndItsButtonPlaysIt() throws Exception {
        // Quitting is expected to start NotificationService. Robolectric only records started
        // services, so the test checks the intent and then runs the service itself.
        InfoManager.getInstance().startNotificationInQuit();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        // The service polls the server and posts on its own schedule, so the test waits instead of
        // asserting at once.
        Harness.waitFor("pushed", () -> notifications().size() == 1);
        // contentView is a RemoteViews; applying it inflates the real layout so its texts can be
        // read and its button clicked.
        View view = notifications().get(0).contentView.apply(app, null);
        assertEquals("Alphabet Radio---有更新啦", ((TextView) view.findViewById(R.id.iTitleView)).getText().toString());
        assertEquals("D is for Dog", ((TextView) view.findViewById(R.id.iInfoView)).getText().toString());

        view.findViewById(R.id.iPlayView).performClick();
        // The click fires a PendingIntent, and idling the main looper delivers it before the
        // started service is read.
        ShadowLooper.idleMainLooper();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("fm.qingting.kadai.qtradio.START_SERVICE", play.getAction());
        QTRadioService service = Robolectric.buildService(QTRadioService.class, play).create().get();
        server.stop();
        server = new ContentServer(Harness.sample(), new File("stubs/contentserver"));
        server.start(8090);
        service.onStartCommand(play, 0, 1);
        // Wraps the service's binder in IServiceControl so the test can ask for the current source
        // in-process.
        IServiceControl control = IServiceControl.Stub.asInterface(service.onBind(null));
        Harness.waitFor("plays the pushed program", () -> {
            try {
                // The server builds replay URLs as base + "/media/" + id, so a source ending in
                // /media/p4 means the pushed program p4 was loaded.
                return control.getSource().endsWith("/media/p4;;");
            } catch (Exception e) {
                // getSource can fail while the service is still starting; that counts as not yet
                // playing and the wait goes on.
                return false;
            }
        });
        // Nothing else in the test ends the service, so it is destroyed here.
        service.onDestroy();
    }

    @Test
    public void aPushWaitsForItsHoursAndComesOnceADay() throws Exception {
        PushModule push = new PushModule(app);
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // At the hour that ends the window the next check waits for the next day's window.
        PushConfig.StartHour = hour;
        PushConfig.EndHour = hour;
        push.tryPush(new ArrayList<ChannelUpdateInfoBean>(Arrays.asList(update("1001", "p4", 1765500000))));
        // tryPush works off the calling thread, so the test waits for its first log. The 300 ms
        // sleep then lets any extra log arrive before the exact-list assertion.
        Harness.waitFor("out of hours", () -> !pushLogs().isEmpty());
        Thread.sleep(300);
        assertEquals(Arrays.asList("notpushed,not within time range " + hour + ",1001,p4,1765500000"), pushLogs());

        // The window opens when the check comes back a day later: one push, one notification.
        PushConfig.StartHour = 0;
        PushConfig.EndHour = 24;
        // The main looper is paused under Robolectric, so the check scheduled a day ahead only
        // runs when its clock is moved on 24 hours.
        ShadowLooper.idleMainLooper(24, java.util.concurrent.TimeUnit.HOURS);
        Harness.waitFor("pushed", () -> pushLogs().size() > 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // subList(1, ...) skips the earlier refusal, leaving exactly one push decision after the
        // window opened.
        assertEquals(Arrays.asList("pushed,1001,p4,1765500000"), pushLogs().subList(1, pushLogs().size()));
        assertEquals(1, notifications().size());

        // A second program on the same day, expected to be refused by the once-a-day limit.
        push.tryPush(new ArrayList<ChannelUpdateInfoBean>(Arrays.asList(update("1001", "p5", 1765600000))));
        Harness.waitFor("already pushed today", () -> pushLogs().size() > 2);
        Thread.sleep(300);
        assertEquals(Arrays.asList("notpushed,have pushed one item today,1001,p5,1765600000"),
                pushLogs().subList(2, pushLogs().size()));

        // The next day's push plays its own program, though the earlier one's button was not used.
        JSONObject content = Harness.sample();
        // Adds p5 to the served programs, because the server looks up schedules and /media/ bytes
        // by program id.
        content.getJSONArray("programs").put(new JSONObject().put("id", "p5").put("channelId", "1001")
                .put("title", "E is for Egg").put("duration", 90).put("publishTime", 1765600000));
        server.setContent(content);
        // 86400000 ms is one day, so a LastPushTime two days back lets the once-a-day limit pass
        // without waiting.
        GlobalCfg.getInstance(app).setValueToDB("LastPushTime", "Long", String.valueOf(System.currentTimeMillis() - 86400000L * 2));
        push.tryPush(new ArrayList<ChannelUpdateInfoBean>(Arrays.asList(update("1001", "p5", 1765600000))));
        Harness.waitFor("pushed the next day", () -> pushLogs().contains("pushed,1001,p5,1765600000"));
        ShadowLooper.idleMainLooper();
        notifications().get(0).contentView.apply(app, null).findViewById(R.id.iPlayView).performClick();
        ShadowLooper.idleMainLooper();
        // The play intent carries the program id under the setplaynode extra.
        assertEquals("p5", shadowOf(app).getNextStartedService().getStringExtra("setplaynode"));
        int before = pushLogs().size();

        GlobalCfg.getInstance(app).setValueToDB("LastPushTime", "Long", String.valueOf(System.currentTimeMillis() - 86400000L * 2));
        // "gone" is in no program list, so the module can't find it and logs programerror instead
        // of pushing.
        push.tryPush(new ArrayList<ChannelUpdateInfoBean>(Arrays.asList(update("1001", "gone", 1765500000))));
        Harness.waitFor("program not found", () -> pushLogs().size() > before);
        assertEquals("programerror,1001,gone,1765500000", pushLogs().get(before));
        // A program not in the schedule is checked again half an hour later.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MINUTES);
        Harness.waitFor("checked again", () -> pushLogs().size() > before + 1);
        assertEquals("programerror,1001,gone,1765500000", pushLogs().get(before + 1));
    }

    @Test
    public void afterAPushTheQueryKeepsPollingAndRefusesASecondProgramThatDay() throws Exception {
        // An interval of 300 replaces the server's default of 600 in the update-time answer; the 6
        // minutes advanced below pass it once.
        JSONObject content = Harness.sample().put("interval", 300);
        server.setContent(content);
        InfoManager.getInstance().startNotificationInQuit();
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Harness.waitFor("pushed", () -> notifications().size() == 1);

        content.getJSONArray("programs").put(new JSONObject().put("id", "p5").put("channelId", "1001")
                .put("title", "E is for Egg").put("duration", 90).put("publishTime", 1765600000));
        server.setContent(content);
        // Runs the next poll, which now sees p5 as the channel's newest program.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.MINUTES);
        String refused = "notpushed,have pushed one item today,1001,p5,1765600000";
        Harness.waitFor("the next pass", () -> pushLogs().contains(refused));
        Thread.sleep(300);
        // Exactly one refusal and still one notification: the extra pass ran once and posted
        // nothing.
        assertEquals(1, pushLogs().stream().filter(refused::equals).count());
        assertEquals(1, notifications().size());
    }

    @Test
    public void onlyNewOrNewerChannelUpdatesAreQueued() throws Exception {
        // Of the first two updates, the one for 2001 has no pid and is dropped. The 1001 update is
        // kept and stored with view time 0 and update time 200.
        QueryModule query = new QueryModule(null, app);
        List<ChannelUpdateInfoBean> first = query.filterUpdates(Arrays.asList(update("1001", "p4", 200),
                update("2001", null, 300)));
        assertEquals(1, first.size());
        Map<String, TimeBean> saved = new ChannelTimingDB(app).load();
        assertEquals(0, saved.get("1001").getViewTime());
        assertEquals(200, saved.get("1001").getUpdateTime());

        // The same update time again is not newer, so nothing is queued.
        assertTrue(query.filterUpdates(Arrays.asList(update("1001", "p4", 200))).isEmpty());
        // Viewed up to 250, then updated at 240: the view time comes back to the update.
        saved.get("1001").setViewTime(250);
        new ChannelTimingDB(app).save(saved);
        // A fresh QueryModule is built after the save so it starts from the stored times.
        QueryModule again = new QueryModule(null, app);
        // 240 is newer than the stored 200, so it is queued even though it is below the view time
        // of 250.
        assertEquals(1, again.filterUpdates(Arrays.asList(update("1001", "p5", 240))).size());
        TimeBean moved = new ChannelTimingDB(app).load().get("1001");
        assertEquals(240, moved.getUpdateTime());
        assertEquals(240, moved.getViewTime());
    }
}
