package fm.qingting.kadai.qtradio.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * The app's colours (a dark skin: light text on dark surfaces) and the drawing helpers its views
 * share.
 */
public class SkinManager {
    private static SkinManager sInstance;

    /**
     * Clears no flags and sets anti-aliasing and bitmap filtering on every paint drawn through a
     * canvas using this filter.
     */
    private final DrawFilter mDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mLinePaint = new Paint();

    private SkinManager() {
        // One paint is shared by every line drawn here, so changing it changes them all.
        mLinePaint.setColor(0xff455a64);
    }

    public static synchronized SkinManager getInstance() {
        if (sInstance == null) {
            sInstance = new SkinManager();
        }
        return sInstance;
    }

    public static int getTextColorNormal() {
        return 0xffb0bec5;
    }

    public static int getTextColorHighlight() {
        return 0xff4fc3f7;
    }

    public static int getTextColorSubInfo() {
        return 0xff78909c;
    }

    public static int getBackgroundColor() {
        return 0xff263238;
    }

    public static int getPopBgColor() {
        return 0xff37474f;
    }

    public static int getItemHighlightMaskColor() {
        // Alpha 0x33 (about 20%) over white, so the item underneath still shows through.
        return 0x33ffffff;
    }

    public static int getLiveColor() {
        return 0xffe2463b;
    }

    public static int getDownloadTipBgColor() {
        return 0xffe2463b;
    }

    public DrawFilter getDrawFilter() {
        return mDrawFilter;
    }

    /** Draws a line of the given thickness whose top edge is at y. */
    public void drawHorizontalLine(Canvas canvas, int left, int right, int y, int thickness) {
        // Fills rows y to y + thickness. For example, y 10 and thickness 2 fill rows 10 and 11.
        canvas.drawRect(left, y, right, y + thickness, mLinePaint);
    }

    /** A triangle pointing up: its apex at (x, top), its base h below. */
    public Path getUpperTriangularPath(float x, float top, float w, float h) {
        Path path = new Path();
        // For example, x 50, top 0, w 20, h 10 give the points (50,0), (60,10), (40,10).
        path.moveTo(x, top);
        path.lineTo(x + w / 2, top + h);
        path.lineTo(x - w / 2, top + h);
        path.close();
        return path;
    }

    /** A triangle pointing down: its apex at (x, bottom), its base h above. */
    public Path getLowerTriangularPath(float x, float bottom, float w, float h) {
        Path path = new Path();
        // For example, x 50, bottom 10, w 20, h 10 give the points (50,10), (40,0), (60,0).
        path.moveTo(x, bottom);
        path.lineTo(x - w / 2, bottom - h);
        path.lineTo(x + w / 2, bottom - h);
        path.close();
        return path;
    }

    /** The part of the bitmap with the aspect w:h, centred across and kept to its bottom. */
    public static Rect getTrimedBitmapRectBaseBottom(Bitmap bitmap, int w, int h) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Compares the aspect ratios with long products, so no division and no int overflow. w and
        // h must be above 0. True means the bitmap is wider than w:h.
        if ((long) bw * h > (long) bh * w) {
            // For example, 400x200 at 1:1: the crop is 200 wide, left is 100, and the rect is
            // (100,0,300,200).
            int cropWidth = bh * w / h;
            int left = (bw - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, bh);
        }
        // A taller bitmap keeps its full width. For example, 200x400 at 1:1 gives (0,200,200,400).
        return new Rect(0, bh - bw * h / w, bw, bh);
    }

    /** A copy of the bitmap cut to the aspect w:h, centred across and kept to its top. */
    public static Bitmap trimBitmapBaseTop(Bitmap bitmap, int w, int h) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Same test as in getTrimedBitmapRectBaseBottom, but a taller bitmap keeps its top rows
        // here.
        if ((long) bw * h > (long) bh * w) {
            int cropWidth = bh * w / h;
            return Bitmap.createBitmap(bitmap, (bw - cropWidth) / 2, 0, cropWidth, bh);
        }
        // For example, 200x400 at 1:1 keeps rows 0 to 199.
        return Bitmap.createBitmap(bitmap, 0, 0, bw, bw * h / w);
    }
}
