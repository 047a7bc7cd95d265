package fm.qingting.kadai.qtradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.ServerConfig;
import fm.qingting.kadai.qtradio.data.CommonDS;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.zaojiaozimu.qtradio.R;

/** What the tests share: the content server stand-in, the app's data layer, waiting. */
public final class Harness {
    private Harness() {
    }

    /** The sample content the README's start serves. */
    public static JSONObject sample() throws Exception {
        // The path is relative to the working directory, so tests must run from the project root.
        // Each call reads the file again, so a test can change the returned object without
        // affecting the others.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/contentserver/content.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** Serves the content on a free port and points the app's server configuration at it. */
    public static ContentServer serve(JSONObject content) throws Exception {
        ContentServer server = new ContentServer(content, new File("stubs/contentserver"));
        // Port 0 asks for any free port. The returned host is the one the app is pointed at below.
        String host = server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The packaged configuration is loaded first and the one-line host override after it, so
        // the test server's host is the last one set.
        ServerConfig.getInstance().setServerConfig(app.getResources().openRawResource(R.raw.serverconfig));
        ServerConfig.getInstance().setServerConfig(
                new ByteArrayInputStream(("host = " + host).getBytes(StandardCharsets.UTF_8)));
        return server;
    }

    /**
     * Drops the app's singletons, as a new process would start without them: Robolectric keeps
     * static state from one test to the next.
     */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {InfoManager.class, fm.qingting.framework.manager.EventDispacthManager.class,
                fm.qingting.kadai.qtradio.alarm.ClockManager.class, fm.qingting.kadai.utils.PlayProcessSyncUtil.class,
                fm.qingting.kadai.qtradio.fm.PlayerAgent.class, fm.qingting.kadai.qtradio.controller.ControllerManager.class,
                fm.qingting.kadai.qtradio.manager.NetWorkManage.class, fm.qingting.kadai.qtradio.playlist.PlayListManager.class,
                fm.qingting.kadai.qtradio.model.GlobalCfg.class, fm.qingting.kadai.track.Tracker.class,
                DataManager.class, ServerConfig.class, CommonDS.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                // Only static fields of the class's own type are cleared. Any other static state
                // in these classes carries over to the next test.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // OtherVersionInfo keeps its state in INSTANCE, so its fields are reset rather than the
        // instance. mPackageState gets an empty map, mInfos an empty list, and any other name
        // listed here is set to null.
        for (String field : new String[] {"mPackageState", "mInfos", "mRecommendVersionInfo", "mChangeListeners"}) {
            java.lang.reflect.Field state = fm.qingting.kadai.qtradio.view.OtherVersionInfo.class.getDeclaredField(field);
            state.setAccessible(true);
            state.set(fm.qingting.kadai.qtradio.view.OtherVersionInfo.INSTANCE,
                    field.equals("mPackageState") ? new java.util.HashMap<String, Integer>()
                            : field.equals("mInfos") ? new java.util.ArrayList<Object>() : null);
        }
    }

    /** The data layer and InfoManager as the start sets them up, in a new process. */
    public static Application setUpApp() throws Exception {
        // This runs before the data layer is set up, so the data layer is built on the cleared
        // singletons.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        QTRadioActivity.setUpDataLayer(app);
        InfoManager.getInstance().setContext(app);
        InfoManager.getInstance().initInfoTree();
        return app;
    }

    /** Creates the playback service and hands its binder to whoever binds it, as Android would. */
    public static QTRadioService startService() {
        Application app = RuntimeEnvironment.getApplication();
        QTRadioService service = Robolectric.buildService(QTRadioService.class).create().get();
        // Robolectric does not create bound services itself. Registering the binder here is what
        // lets the app's bindService for this component receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, QTRadioService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms gives ten seconds. The looper's clock is advanced and real time also
        // passes, because the content server answers on its own threads.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The condition is checked once more so that a failure reports the given description.
        assertTrue(what, condition.getAsBoolean());
    }
}
