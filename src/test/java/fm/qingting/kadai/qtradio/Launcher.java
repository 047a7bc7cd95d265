package fm.qingting.kadai.qtradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;

/**
 * The start command's host part (not a test): Robolectric stands in for the device. It starts
 * the content server stand-in on the port the app's serverconfig names, does what Android would
 * do for the playback service (creates it and hands its binder to bindService), builds the
 * launcher activity, lets the main looper run and saves the window as target/launcher.png.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Launcher {

    @Test
    public void run() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/contentserver/content.json"));
        // The fixed port has to match the one in the app's packaged serverconfig, because no host
        // override is loaded here. If the port is taken, the start fails.
        server.start(8090);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the activity so that the activity's bindService finds the
        // binder.
        QTRadioService service = Robolectric.buildService(QTRadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, QTRadioService.class), service.onBind(null));
        QTRadioActivity activity = Robolectric.buildActivity(QTRadioActivity.class).setup().get();
        // -Dlauncher.seconds sets how long to run. The default of 3 gives 30 steps of 100 ms.
        long seconds = Long.getLong("launcher.seconds", 3);
        for (long waited = 0; waited < seconds * 10; waited++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // The window's size comes from the qualifiers: 480 by 800 dp at mdpi, which is 480 by 800
        // pixels.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        System.out.println("Saved target/launcher.png");
    }
}
