/*
 * Exercises pop-up views outside any window. open attaches a handler that records each event's
 * type and argument, then measures and lays the view out at a fixed size. Taps are then sent as
 * down/up pairs through dispatchTouchEvent, and the recorded lists are compared. Pixel checks draw
 * the view into a bitmap and find the first row where a column shows a given colour. Under the
 * 480x800 mdpi configuration, dp equal pixels, so the coordinates are screen pixels.
 */
package fm.qingting.kadai.qtradio.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fm.qingting.framework.view.ViewImpl;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.share.ShareToChooseView;
import fm.qingting.kadai.qtradio.view.navigation.NaviFaceType;
import fm.qingting.kadai.qtradio.view.popviews.AlertParam;
import fm.qingting.kadai.qtradio.view.popviews.SharePopView;
import fm.qingting.kadai.qtradio.view.scheduleview.BatchDownloadTabView;
import fm.qingting.zaojiaozimu.qtradio.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PopViewsTest {
    private Activity activity;
    /**
     * events and args run in parallel: args.get(i) is the argument of events.get(i), collected
     * across all taps in a test.
     */
    private final List<String> events = new ArrayList<String>();
    private final List<Object> args = new ArrayList<Object>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <T extends ViewImpl> T open(T view, int w, int h) {
        view.setEventHandler((sender, type, arg) -> {
            events.add(type);
            args.add(arg);
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        return view;
    }

    /**
     * Call only after open: the size comes from the layout, and a zero width or height makes
     * createBitmap throw.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void tap(View view, float x, float y) {
        // Down and up share one timestamp and point, so the view sees a tap with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first row at or below y whose pixel in column x has the colour. */
    private static int firstRow(Bitmap bitmap, int x, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x, y) == color) {
                return y;
            }
        }
        throw new AssertionError("colour not drawn in column " + x);
    }

    @Test
    public void menuQuitEntryAsksForTheQuitAlertAndATapAboveCancels() {
        MainMenuView menu = open(new MainMenuView(activity), 480, 800);
        // The panel starts at 484; the quit button is the fourth, 484 + 5 + 77 * 3 = 720 to 792.
        tap(menu, 240, 750);
        tap(menu, 240, 520);
        tap(menu, 240, 400);
        assertEquals(Arrays.asList("showQuitAlert", "cancelPop", "cancelPop"), events);
    }

    @Test
    public void quitAlertReportsTheButtonAndTheCheckboxToItsListener() {
        FakeUpgradeView alert = open(new FakeUpgradeView(activity), 480, 800);
        List<String> clicks = new ArrayList<String>();
        alert.update("setBubbleData", new AlertParam("Quit now?", "退出", "后台播放", true,
                (which, checked) -> clicks.add(which + " " + checked)));
        Bitmap card = draw(alert);
        // Buttons are 200 wide with 10 between and beside them: left 35-235, right 245-445.
        int buttonTop = firstRow(card, 135, SkinManager.getBackgroundColor());
        assertEquals(buttonTop, firstRow(card, 345, SkinManager.getTextColorHighlight()));
        Bitmap box = BitmapFactory.decodeResource(activity.getResources(), R.drawable.check_download_bg);
        // The checkbox background's pixel at 15,15, found in column 60, marks the top of the drawn
        // box.
        int boxTop = firstRow(card, 60, box.getPixel(15, 15));
        // The checkbox sits 5 into its 40-unit row, which ends 10 above the buttons' 10 gap and
        // the content's 30-unit top offset: 55 above the buttons in all.
        assertEquals(buttonTop - 55, boxTop);

        // The taps go left button, checkbox, right button, then y 20 above the card. The listener
        // gets "1 false" before the box is ticked and "2 true" after it; only the outside tap
        // reaches the event handler, as cancelPop.
        tap(alert, 135, buttonTop + 25);
        tap(alert, 60, boxTop + 15);
        tap(alert, 345, buttonTop + 25);
        tap(alert, 240, 20);
        assertEquals(Arrays.asList("1 false", "2 true"), clicks);
        assertEquals(Arrays.asList("cancelPop"), events);
    }

    @Test
    public void sharePopReportsThePlatformTappedAndCancelsOutside() {
        SharePopView share = open(new SharePopView(activity), 480, 800);
        // Four 120-wide cells in the bottom band 680..800.
        tap(share, 180, 740);
        tap(share, 470, 700);
        tap(share, 100, 300);
        assertEquals(Arrays.asList("shareToPlatform", "shareToPlatform", "cancelPop"), events);
        assertEquals(Arrays.asList(SharePopView.PlatformType.qq_friend,
                SharePopView.PlatformType.tencent, null), args);
    }

    @Test
    public void shareChooserReportsTheHalfTappedAndCancelsElsewhere() {
        ShareToChooseView chooser = open(new ShareToChooseView(activity), 480, 800);
        ChannelNode channel = new ChannelNode();
        // The channel set as bubble data comes back as the argument of the share event.
        chooser.update("setBubbleData", channel);
        // The panel spans x 87-393 and y 240-420; its two targets lie below the 50-high title.
        tap(chooser, 300, 350);
        tap(chooser, 150, 350);
        tap(chooser, 240, 260);
        tap(chooser, 20, 20);
        assertEquals(Arrays.asList("shareToTencent", "shareToSina", "cancelPop", "cancelPop"), events);
        assertEquals(channel, args.get(0));
    }

    @Test
    public void tabHeaderReportsTheTabTapped() {
        // 640 wide makes two tabs of 320, so x 400 gives index 1 and x 100 gives index 0.
        BatchDownloadTabView tabs = open(new BatchDownloadTabView(activity), 640, 82);
        tabs.update("setData", Arrays.asList("Programs", "Downloads"));
        tap(tabs, 400, 40);
        tap(tabs, 100, 40);
        // A press that slides onto the other tab selects nothing.
        long now = SystemClock.uptimeMillis();
        // Down on tab 0, then a move and up on tab 1; no third selectTab is expected.
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 40, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 400, 40, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 40, 0));
        assertEquals(Arrays.asList("selectTab", "selectTab"), events);
        assertEquals(Arrays.asList(1, 0), args);
    }

    @Test
    public void naviFacesMapToTheirImages() {
        // Every face uses the navi_back images except CONFIRM and SEND; the last assertion ties
        // "own" to not using navi_back.
        for (NaviFaceType face : NaviFaceType.values()) {
            boolean own = face == NaviFaceType.CONFIRM || face == NaviFaceType.SEND;
            int normal = face == NaviFaceType.CONFIRM ? R.drawable.navi_confirm
                    : face == NaviFaceType.SEND ? R.drawable.navi_send : R.drawable.navi_back;
            int highlight = face == NaviFaceType.CONFIRM ? R.drawable.navi_confirm_s
                    : face == NaviFaceType.SEND ? R.drawable.navi_send_s : R.drawable.navi_back_s;
            assertEquals(face.name(), normal, face.getNormalRes());
            assertEquals(face.name(), highlight, face.getHighlightRes());
            assertEquals(own, normal != R.drawable.navi_back);
        }
    }
}
