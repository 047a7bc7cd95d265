/*
 * Reads the system display size once and keeps the short side as width and the long side as
 * height, so the answers don't change with orientation.
 */
package fm.qingting.kadai.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels; a screen longer than the 480x800 design is wide.
 */
public class ScreenType {
    private static ScreenType sInstance;

    private final int mWidth;
    private final int mHeight;

    private ScreenType(DisplayMetrics metrics) {
        mWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        mHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static synchronized ScreenType getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenType(Resources.getSystem().getDisplayMetrics());
        }
        return sInstance;
    }

    public boolean isWideScreen() {
        // Compares aspect ratios without division: 480x854 gives 854 * 480 = 409920 > 480 * 800 =
        // 384000, so wide; 480x800 is equal, so not wide.
        return mHeight * 480 > mWidth * 800;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
