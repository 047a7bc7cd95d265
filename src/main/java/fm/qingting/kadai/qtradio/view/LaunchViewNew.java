/*
 * Draws a full-screen launch picture as one bitmap. The drawable is chosen by the build's
 * channel_letter string: "c360" in any letter case picks launch, and any other value picks
 * launch_all. onMeasure scales a 480 by 800 design box to the offered size. onDraw uses that box
 * both to ask SkinManager for the source rectangle cut from the bitmap and as the destination
 * rectangle.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.zaojiaozimu.qtradio.R;

public class LaunchViewNew extends ViewImpl {

    public LaunchViewNew(Context context) {
        super(context);
        // Fixed at construction, so the picture choice does not change for the life of the view.
        m360 = "c360".equalsIgnoreCase(getResources()
                .getString(R.string.channel_letter));
    }

    // Override functions
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(SkinManager.getInstance().getDrawFilter());
        canvas.save();
        drawBG(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        standardLayout.scaleToBounds(widthSize, heightSize);

        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    // Private functions
    private void drawBG(Canvas canvas) {
        Bitmap bg = BitmapResourceCache.getInstance().getResourceCache(
                getResources(), this,
                m360 ? R.drawable.launch : R.drawable.launch_all);
        // The source rectangle is computed by SkinManager from the bitmap and the scaled view
        // size, then stretched over the whole view rect.
        canvas.drawBitmap(bg, SkinManager.getTrimedBitmapRectBaseBottom(bg,
                        standardLayout.width, standardLayout.height),
                standardLayout.getRect(), new Paint());
    }

    private final ViewLayout standardLayout = ViewLayout
            .createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0,
                    ViewLayout.FILL);

    private boolean m360 = false;
}
