/*
 * Drives the running app by taps at fixed screen coordinates to check program downloads, their
 * preconditions and the recommended apps. The first test downloads a program from the play screen,
 * plays it from the batch-download screen and seeks by dragging the progress bar; the second
 * checks that a live program and lack of storage each block a download with a toast; the third
 * downloads, installs and opens a recommended app. The last test checks banner selection on the
 * app info directly, without the server or views.
 */
package fm.qingting.kadai.qtradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.view.OtherVersionInfo;
import fm.qingting.kadai.qtradio.view.UpgradePopView;
import fm.qingting.kadai.qtradio.view.VersionInfo;
import fm.qingting.kadai.qtradio.view.scheduleview.BatchDownloadView;
import fm.qingting.kadai.qtradio.view.playingview.PlayView;
import fm.qingting.kadai.qtradio.view.playingview.ProcessBarView;
import fm.qingting.kadai.utils.PlayProcessSyncUtil;

/** Downloading programs and the recommended apps, through the running app. */
public class DownloadsAndAppsTest extends AppTest {

    /**
     * Adds an entry for this app's own package to the sample content; the third test expects it
     * not to appear among the listed apps.
     */
    private static JSONObject withThisApp() throws Exception {
        JSONObject content = Harness.sample();
        content.getJSONArray("versions").put(new JSONObject().put("id", "zaojiaozimu").put("name", "Alphabet Radio")
                .put("packageName", "fm.qingting.zaojiaozimu.qtradio").put("url", "/apk/alphabet.apk"));
        return content;
    }

    @Test
    public void aProgramDownloadedFromThePlayScreenPlaysFromItsFile() throws Exception {
        start(Harness.sample());
        // Opens the play screen for the program at this position, which the test then takes as
        // list().get(0).
        tap(200, 300);
        // The download button: x 398-464 of the buttons along the bottom 178.
        tap(431, 711);
        // The toast confirms the program went into the download list.
        assertEquals("己添加到下载列表", ShadowToast.getTextOfLatestToast());
        ProgramNode dog = (ProgramNode) list().get(0);
        Harness.waitFor("downloaded", () -> InfoManager.getInstance().root().mDownLoadInfoNode.hasDownLoad(dog) == 3);

        // Back returns to the channel screen, where the operate strip is.
        root.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // The strip's download entry opens the batch-download screen; its second tab lists the file.
        tap(80, 234);
        // The batch-download screen is the view on top after the strip tap.
        BatchDownloadView batch = (BatchDownloadView) top();
        // Hits the right tab: the strip is 480 * 82 / 640 = 61 pixels tall, so y 30 is inside it
        // and x 400 in its right half.
        tap(400, 30);
        // Child 1 is the list, since the tab strip is added first.
        ListView downloads = (ListView) batch.getChildAt(1);
        assertEquals(1, downloads.getCount());
        // A frame first, so the list has created its row views and getChildAt(0) is not null.
        layout();
        downloads.performItemClick(downloads.getChildAt(0), 0, 0);
        OnDemandProgramNode offline = (OnDemandProgramNode) InfoManager.getInstance().root().getCurrentPlayingNode();
        // The download type and the file URL show the local copy plays, not the stream.
        assertEquals("DownloadProgram", offline.type);
        assertTrue(offline.getSourceUrls(), offline.getSourceUrls().startsWith("file://"));
        Harness.waitFor("plays the file", () -> PlayerAgent.getInstance().isPlaying());
        // The file shows no broadcasters, and the program played before keeps its own.
        assertEquals(1, dog.mLstBroadcasters.size());

        // Thirty seconds on, a drag from the play screen's thumb seeks on from there.
        root.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // The bar along the bottom opens the play screen for what plays.
        tap(100, 767);
        // Thirty seconds of main-looper time let the played time advance.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        ProcessBarView bar = null;
        // Keeps the last ProcessBarView among the play screen's children.
        for (int i = 0; i < ((PlayView) top()).getChildCount(); i++) {
            bar = ((PlayView) top()).getChildAt(i) instanceof ProcessBarView ? (ProcessBarView) ((PlayView) top()).getChildAt(i) : bar;
        }
        // The thumb's position is a private field, read by reflection to find where to start the
        // drag.
        java.lang.reflect.Field played = ProcessBarView.class.getDeclaredField("currentPlayPosition");
        played.setAccessible(true);
        float thumb = 56 + (Float) played.get(bar);
        long now = SystemClock.uptimeMillis();
        // The events go straight to the bar in its own coordinates, dragging the thumb 20 pixels
        // to the right.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, thumb, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, thumb + 20, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, thumb + 20, 10, 0));
        // A forward drag must leave the played time at 30 s or more; the message shows the actual
        // seconds.
        assertTrue(PlayProcessSyncUtil.getInstance().getCurrentPlayTime() + " s",
                PlayProcessSyncUtil.getInstance().getCurrentPlayTime() >= 30);
    }

    @Test
    public void downloadsNeedARecordingAndRoom() throws Exception {
        start(Harness.sample());
        Calendar now = Calendar.getInstance();
        // A program on the channel for the current hour of today, so it is on air as the test
        // runs.
        ProgramNode live = (ProgramNode) Node.fromJson(new JSONObject().put("node", "program").put("id", "l9")
                .put("title", "On air").put("channelType", 0).put("day", now.get(Calendar.DAY_OF_WEEK))
                .put("start", String.format("%02d:00", now.get(Calendar.HOUR_OF_DAY)))
                .put("end", String.format("%02d:59", now.get(Calendar.HOUR_OF_DAY) + 1)));
        // Made the playing node so the play screen opened next shows it.
        InfoManager.getInstance().root().setPlayingNode(live);
        tap(100, 767);
        tap(431, 711);
        // The live program stays out of the download list, and the toast says why.
        assertEquals(-1, InfoManager.getInstance().root().mDownLoadInfoNode.hasInDownLoadList(live));
        assertEquals("直播节目结束后才能下载", ShadowToast.getTextOfLatestToast());

        // Shrinks storage to 100 blocks with 10 free, so the space check before a download fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        root.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Opens the play screen for another program at this position in the list.
        tap(200, 390);
        tap(431, 711);
        assertEquals("存储空间不足,无法下载此节目", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendedAppsDownloadInstallAndOpen() throws Exception {
        start(withThisApp());
        // Polls until the app list loaded from the content server is in place.
        Harness.waitFor("apps listed", () -> OtherVersionInfo.INSTANCE.getBannerVersionInfo() != null);
        assertEquals("Story Radio", OtherVersionInfo.INSTANCE.getBannerVersionInfo().name);
        assertEquals(1, OtherVersionInfo.INSTANCE.getOtherVersionInfos().size());
        assertEquals("Song Radio", OtherVersionInfo.INSTANCE.getOtherVersionInfos().get(0).name);

        // The strip's third entry shows the apps; a tap on the banner downloads its app.
        tap(400, 234);
        // The strip's tap put the recommended-apps pop-up on top.
        assertTrue(top() instanceof UpgradePopView);
        // The banner area of the pop-up; the first tap starts downloading its app.
        tap(240, 100);
        File apk = new File(OtherVersionInfo.getApkDir(), "stories.apk");
        // Waits until the download progress for the file reaches 100.
        Harness.waitFor("downloaded", () -> Integer.valueOf(100)
                .equals(InfoManager.getInstance().root().mOvDownloadNode.quaryProcess("stories.apk")));
        assertTrue(apk.isFile());
        // With the file in place, the same tap hands the file to the system installer.
        tap(240, 100);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at the downloaded file with the package-archive MIME type.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Registers a launcher activity for the package, for both the general and the
        // package-restricted launcher intent, so the app can resolve and start it.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "fm.example.stories";
        launcher.activityInfo.name = "Main";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(main).setPackage("fm.example.stories"), launcher);
        // The system tells the receivers the manifest names that the app is installed.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:fm.example.stories"));
        // Delivers the broadcast to each receiver directly, as the test has no system to send it.
        for (android.content.BroadcastReceiver receiver
                : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added)) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), added);
        }
        // A frame, so the pop-up reflects the installed state before the next tap.
        layout();
        assertEquals(OtherVersionInfo.PACKAGESTATE_INSTALLED, OtherVersionInfo.INSTANCE.getPackageState("Story Radio"));
        // Once installed, the banner tap launches the app instead of installing it.
        tap(240, 100);
        assertEquals("fm.example.stories",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theBannerIsTheFirstAppNotInstalledWithABannerImage() throws Exception {
        // Sets up the app alone, with no content server and no views.
        Harness.setUpApp();
        // The first entry has an empty banner image, so the banner goes to the second even though
        // the first comes earlier.
        VersionInfo plain = new VersionInfo("Plain", "http://h/plain.apk", "", null, "p.plain");
        VersionInfo shown = new VersionInfo("Shown", "http://h/shown.apk", "http://h/b.png", null, "p.shown");
        VersionInfo other = new VersionInfo("Other", "http://h/other.apk", "http://h/o.png", null, "p.other");
        OtherVersionInfo.INSTANCE.setOtherVersionInfo(RuntimeEnvironment.getApplication(),
                Arrays.asList(plain, shown, other));
        assertEquals("Shown", OtherVersionInfo.INSTANCE.getBannerVersionInfo().name);
        // The banner's app leaves the other list, and the rest keep their order.
        assertEquals(Arrays.asList(plain, other), OtherVersionInfo.INSTANCE.getOtherVersionInfos());
        // An app neither downloaded nor installed reports the clear state.
        assertEquals(OtherVersionInfo.PACKAGESTATE_CLEAR, OtherVersionInfo.INSTANCE.getPackageState("Plain"));
    }
}
