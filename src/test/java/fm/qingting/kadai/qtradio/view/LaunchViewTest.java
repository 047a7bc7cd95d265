/*
 * Checks the splash layouts by laying each view out at a fixed size, drawing it into an ARGB
 * bitmap under native graphics, and then comparing pixels with the centre pixel of the source
 * drawables and checking child bounds. The 480x800 mdpi configuration makes one dp one pixel, so
 * all expected numbers are pixels.
 */
package fm.qingting.kadai.qtradio.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fm.qingting.kadai.qtradio.QTRadioActivity;
import fm.qingting.zaojiaozimu.qtradio.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LaunchViewTest {

    /**
     * EXACTLY specs make the view take w by h whatever it asks for. It is then laid out at 0,0 and
     * drawn, with no window needed.
     */
    private static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The centre pixel of the drawable decoded for this density, compared against the centre of
     * the box the view draws it in.
     */
    private static int centre(Activity activity, int drawable) {
        Bitmap art = BitmapFactory.decodeResource(activity.getResources(), drawable);
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    @Test
    public void startShowsSplashWithImagesAndTextsInTheirBoxes() {
        QTRadioActivity activity = Robolectric.buildActivity(QTRadioActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is the first child of the first child of the content frame.
        LaunchView splash = (LaunchView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Bitmap screen = draw(splash, 480, 800);

        // Logo box 95,150 290x114; slogan 132,480 216x28; separator 5,525 470x14.
        assertEquals(centre(activity, R.drawable.logo_03), screen.getPixel(240, 207));
        assertEquals(centre(activity, R.drawable.image_24), screen.getPixel(240, 494));
        assertEquals(centre(activity, R.drawable.fg_1), screen.getPixel(240, 532));
        // The bottom strip keeps its 10-unit gap to the bottom edge: version 720..750, copyright 760..790.
        TextView version = (TextView) splash.getChildAt(3);
        TextView copyright = (TextView) splash.getChildAt(4);
        assertEquals(activity.getString(R.string.version), version.getText().toString());
        assertEquals(720, version.getTop());
        assertEquals(760, copyright.getTop());
        assertEquals(790, copyright.getBottom());

        // At 1.5 times the design width every box scales by the width alone.
        draw(splash, 720, 1280);
        View logo = splash.getChildAt(0);
        assertEquals(143, logo.getLeft());
        assertEquals(225, logo.getTop());
        assertEquals(435, logo.getWidth());
        assertEquals(1280 - 15 - 45, copyright.getTop());
    }

    @Test
    public void newLaunchViewStretchesTheLaunchImageOverTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap screen = draw(new LaunchViewNew(activity), 480, 800);
        int launchAll = centre(activity, R.drawable.launch_all);
        // Corners 5,5 and 475,795 both show the image's centre pixel, so the image covers the
        // whole 480x800 area.
        assertEquals(launchAll, screen.getPixel(5, 5));
        assertEquals(launchAll, screen.getPixel(475, 795));
    }
}
