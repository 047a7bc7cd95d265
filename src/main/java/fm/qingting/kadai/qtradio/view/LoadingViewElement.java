/*
 * Draws a spinning loading bitmap inside the element's measured bounds. startLoading shows the
 * element and posts a Runnable that advances the angle, invalidates, and posts itself again every
 * 40 ms. stopLoading hides the element and removes the pending Runnable, which ends the loop.
 * onMeasureElement must run before drawing so that the destination rectangle is set.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewElement;
import fm.qingting.zaojiaozimu.qtradio.R;

public class LoadingViewElement extends ViewElement {
	private final int LENGTH = 40;

	private final RectF mSrcRectF = new RectF();
	private final RectF mDstRectF = new RectF();
	private final Rect mRect = new Rect();

	private Matrix mMatrix = new Matrix();
	private Paint mPaint = new Paint();

	private int mDegree = 0;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the element, so
	 * every animation tick runs on that thread.
	 */
	private Handler mLoadHandler = new Handler();
	private Runnable mLoadRunnable = new Runnable() {

		@Override
		public void run() {
			mDegree = mDegree + 10;
			// The angle steps 0, 10 … 360, then 370 exceeds the limit and wraps to 0. One cycle
			// therefore takes 37 ticks, about 1.5 s.
			if (mDegree > 360)
				mDegree = 0;

			invalidateAll();
			mLoadHandler.postDelayed(mLoadRunnable, LENGTH);
		}

	};

	public LoadingViewElement(Context context) {
		super(context);
	}

	/**
	 * draw loading
	 * 
	 * @param canvas
	 *            draw the elements on this canvas
	 */
	private void drawLoading(Canvas canvas) {
		Bitmap bmp = BitmapResourceCache.getInstance().getResourceCacheByParent(getContext().getResources(), this.mOwnerId,
				R.drawable.loading);
		mSrcRectF.set(0, 0, bmp.getWidth(), bmp.getHeight());
		// This maps the whole bitmap onto the measured bounds. preRotate applies before that
		// mapping, rotating in bitmap coordinates around the bitmap's own centre, so the spinner
		// turns in place within its box.
		mMatrix.setRectToRect(mSrcRectF, mDstRectF, Matrix.ScaleToFit.FILL);
		mMatrix.preRotate(mDegree, bmp.getWidth() / 2, bmp.getHeight() / 2);
		canvas.drawBitmap(bmp, mMatrix, mPaint);
	}

	@Override
	protected void onDrawElement(Canvas canvas) {
		canvas.save();
		drawLoading(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasureElement(int left, int top, int right, int bottom) {
		mRect.set(left, top, right, bottom);
		mDstRectF.set(left, top, right, bottom);
	}

	public void startLoading() {
		this.setVisible(View.VISIBLE);
		// Removing any pending Runnable first keeps a repeated startLoading from running two
		// self-posting chains at once, which would double the spin rate.
		mLoadHandler.removeCallbacks(mLoadRunnable);
		mLoadHandler.postDelayed(mLoadRunnable, LENGTH);
	}

	public void stopLoading() {
		this.setVisible(View.INVISIBLE);
		mLoadHandler.removeCallbacks(mLoadRunnable);
	}

}
