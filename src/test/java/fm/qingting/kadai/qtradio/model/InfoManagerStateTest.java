/*
 * Checks what InfoManager keeps across a restart and how it limits channel times. restarted builds
 * a second instance through the private constructor and runs the same start-up steps on it, so
 * that instance sees only what the first one stored. Settings, location, channel view and update
 * times, and data centers are written through the shared instance and read back through a
 * restarted one. The last test pins the text that the time-formatting helpers produce.
 */
package fm.qingting.kadai.qtradio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.TimeZone;

import contentserver.ContentServer;
import fm.qingting.kadai.qtradio.Harness;
import fm.qingting.kadai.qtradio.data.DBManager;
import fm.qingting.kadai.qtradio.pushcontent.ChannelTimingDB;
import fm.qingting.kadai.qtradio.pushcontent.TimeBean;

@RunWith(RobolectricTestRunner.class)
public class InfoManagerStateTest {
    private Application app;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = Harness.setUpApp();
        server = Harness.serve(Harness.sample());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new InfoManager, as a new process would make, set up as the start does. */
    private InfoManager restarted() throws Exception {
        // The constructor is not public; reflection gets a separate instance next to the singleton
        // without touching it.
        Constructor<InfoManager> constructor = InfoManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        InfoManager infoManager = constructor.newInstance();
        infoManager.setContext(app);
        // initInfoTree is where stored settings get read back, which the assertions after a
        // restart rely on.
        infoManager.initInfoTree();
        return infoManager;
    }

    @Test
    public void settingsAndLocationSurviveARestart() throws Exception {
        InfoManager infoManager = InfoManager.getInstance();
        infoManager.setUsedOnlyInWifi(true);
        infoManager.setAutoSeek(false);
        infoManager.setMobileAlert(false);
        infoManager.setAudioQualitySetting(InfoManager.AUDIO_QUALITY_MODE.LOW_QUALITY);
        infoManager.setEnableAudioTips("all");
        infoManager.startLocate();
        Harness.waitFor("IP location", () -> infoManager.getCurrentLocation() != null);
        assertEquals("Hangzhou", infoManager.getCurrentLocation().city);
        // The location is also sent to the server's profile; waiting for that keeps the upload
        // from running into the restart.
        Harness.waitFor("city sent to the server", () -> "Hangzhou".equals(server.getProfile().get("lastlocation")));

        InfoManager again = restarted();
        assertTrue(again.getUsedOnlyInWifi());
        assertFalse(again.getAutoSeek());
        assertFalse(again.getMobileAlert());
        // The quality setting reads back as the ordinal of the mode, not as the enum.
        assertEquals(InfoManager.AUDIO_QUALITY_MODE.LOW_QUALITY.ordinal(), again.getAudioQualitySetting());
        // Setting "all" makes the check true for any program name.
        assertTrue(again.getEnableAudioTips("any program"));
        assertEquals("Hangzhou", DBManager.getInstance().getValue("localCity"));
        assertEquals("Zhejiang", DBManager.getInstance().getValue("localRegion"));
    }

    @Test
    public void viewTimeOnlyMovesForwardAndNeverPassesTheUpdate() throws Exception {
        InfoManager infoManager = InfoManager.getInstance();
        infoManager.insertTime("1001", 100);
        // 50 is below the held 100, so it is ignored; likewise 150 after 200 for the update time.
        infoManager.insertTime("1001", 50);
        infoManager.putUpdateTime("1001", 200);
        infoManager.putUpdateTime("1001", 150);
        assertEquals(100, infoManager.getTime("1001").getViewTime());
        assertEquals(200, infoManager.getTime("1001").getUpdateTime());

        infoManager.updateViewTime("1001", 90);
        assertEquals(100, infoManager.getTime("1001").getViewTime());
        // 500 is capped at the update time of 200: the view time never passes the update time.
        infoManager.updateViewTime("1001", 500);
        assertEquals(200, infoManager.getTime("1001").getViewTime());

        // Raising the update time to 300 leaves the view time at 200; it is not raised with it.
        infoManager.putUpdateTime("1001", 300);
        infoManager.saveChannelsTime();
        TimeBean saved = new ChannelTimingDB(app).load().get("1001");
        assertEquals(200, saved.getViewTime());
        assertEquals(300, saved.getUpdateTime());
        assertEquals(300, restarted().getTime("1001").getUpdateTime());
    }

    @Test
    public void dataCentersComeFromTheServerAndStay() throws Exception {
        InfoManager.getInstance().init();
        Harness.waitFor("data centers", () -> InfoManager.getInstance().getBestDataCenterByName("media", "audio") != null);
        assertEquals(Arrays.asList("http://localhost:8090"),
                InfoManager.getInstance().getBestDataCenterByName("media", "audio"));
        // reset, then stopping the server, leaves storage as the only place the restarted instance
        // can get the data centers from.
        InfoManager.getInstance().reset();
        server.stop();
        InfoManager again = restarted();
        again.initDataCenter();
        assertEquals(Arrays.asList("http://localhost:8090"), again.getBestDataCenterByName("media", "audio"));
        server = Harness.serve(Harness.sample());
    }

    @Test
    public void timeHelpersFormatAsTheirCommentsSay() {
        // 61500 ms is 61.5 s, shown as one minute and two seconds, so half a second rounds up.
        // With an hour part (3723000 ms is 1 h 2 min 3 s), seconds are dropped, and a zero part is
        // left out, as in 120000.
        assertEquals("1分2秒", InfoManager.mSecToTime1(61500));
        assertEquals("2分", InfoManager.mSecToTime1(120000));
        assertEquals("45秒", InfoManager.mSecToTime1(45000));
        assertEquals("1小时2分", InfoManager.mSecToTime1(3723000));
        assertEquals("01:02", InfoManager.mSecToTime2(61500));
        assertEquals("01:02:03", InfoManager.mSecToTime2(3723000));
        TimeZone zone = TimeZone.getDefault();
        // The date helpers use the default zone, so it is fixed to GMT here and restored in
        // finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        try {
            // 123456000 ms is one day plus 37056 s, which is 10:17:36 in GMT.
            assertEquals("1970-01-02 10:17:36", InfoManager.msToDate(123456000));
            assertEquals("10:17", InfoManager.msToDate3(123456000));
            assertEquals("01月02日", InfoManager.msToDate5(123456000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
