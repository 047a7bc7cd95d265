/*
 * setImageUrl clears the current image and starts a new thread that opens the URL and decodes it,
 * then posts the bitmap back to the main looper. Until then, or when the fetch fails,
 * onDrawElement draws the default resource from BitmapResourceCache. When there is no default
 * resource it draws nothing.
 */
package fm.qingting.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import fm.qingting.framework.utils.BitmapResourceCache;

/**
 * An image over the element's bounds: the default image until the one at the given URL has been
 * fetched in the background.
 */
public class NetImageViewElement extends ViewElement {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRect = new Rect();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mDefaultRes;
    private String mUrl;
    private Bitmap mImage;

    public NetImageViewElement(Context context) {
        super(context);
    }

    public void setDefaultImageRes(int res) {
        mDefaultRes = res;
        invalidateAll();
    }

    public void setImageUrl(final String url) {
        // Binding the same URL again does nothing, so it neither refetches nor falls back to the
        // default image.
        if (url == null || url.equals(mUrl)) {
            return;
        }
        mUrl = url;
        mImage = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap image = fetch(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest URL is applied: a fetch for an earlier URL that finishes
                        // after mUrl changed is dropped. A failed fetch leaves the default image
                        // showing.
                        if (image != null && url.equals(mUrl)) {
                            mImage = image;
                            invalidateAll();
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap fetch(String url) {
        // Any failure, such as a malformed URL or an I/O error, gives null, as does data
        // decodeStream cannot decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onMeasureElement(int left, int top, int right, int bottom) {
        mRect.set(left, top, right, bottom);
    }

    @Override
    protected void onDrawElement(Canvas canvas) {
        Bitmap image = mImage;
        if (image == null && mDefaultRes != 0) {
            image = BitmapResourceCache.getInstance().getResourceCacheByParent(
                    getContext().getResources(), mOwnerId, mDefaultRes);
        }
        if (image != null) {
            canvas.drawBitmap(image, null, mRect, mPaint);
        }
    }
}
