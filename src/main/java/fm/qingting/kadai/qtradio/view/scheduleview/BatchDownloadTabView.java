/*
 * Draws a tab bar and turns taps into tab selections. It paints a background bitmap, a highlight
 * image behind the checked tab, centred titles, and optional circular badges next to the first and
 * last titles. Callers supply titles, badge texts and the checked index through update, and each
 * change triggers a redraw. onMeasure must run before drawing, because it scales the layouts, sets
 * text sizes and sizes the rectangles that onDraw uses. A completed tap stores the tab as checked
 * and dispatches a "selectTab" action with its index.
 */
package fm.qingting.kadai.qtradio.view.scheduleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.List;

public class BatchDownloadTabView extends ViewImpl {

	/**
	 * The reference design is 640 by 82 and is scaled to the measured size in onMeasure; each tab
	 * takes a 320-wide half of it.
	 */
	private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(640, 82, 640, 82, 0, 0, ViewLayout.FILL);
	private final ViewLayout titleLayout = standardLayout.createChildLT(320, 82, 0, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
	/**
	 * The badge circle is 41 units across and sits 10 units to the right of the title text.
	 */
	private final ViewLayout tipLayout = titleLayout.createChildLT(41, 41, 10, 0, ViewLayout.SCALE_FLAG_SLTCW);

	private final DrawFilter filter = SkinManager.getInstance().getDrawFilter();
	private final Paint titlePaint = new Paint();
	private final Paint mPaint = new Paint();
	private final Paint titleHighlightPaint = new Paint();

	/**
	 * mSelectedIndex is the tab under the finger during a press, or -1 when there is none;
	 * mCheckedIndex is the committed tab.
	 */
	private int mSelectedIndex = -1;
	private int mCheckedIndex = 0;

	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	/**
	 * Cleared when a press starts off the bar or slides to another tab, so the following ACTION_UP
	 * commits nothing.
	 */
	private boolean mIntouchMode = false;
	private Rect mTextBound = new Rect();
	private Rect mBackgroundRect = new Rect();
	private Rect mCheckRect = new Rect();
	private List<String> mLstTitles;
	private int mItemCnt = 0;
	
	private Paint mTipBgPaint = new Paint();
	private Paint mTipPaint = new Paint();
	private String mLeftTip;
	private String mRightTip;
	
	public BatchDownloadTabView(Context context) {
		super(context);
		titlePaint.setColor(SkinManager.getTextColorNormal());
		titleHighlightPaint.setColor(SkinManager.getTextColorHighlight());
		mTipBgPaint.setColor(SkinManager.getDownloadTipBgColor());
		mTipPaint.setColor(SkinManager.getTextColorNormal());
	}

	private void _drawTitle(Canvas canvas, String title, int index) {
		int xOffset = getOffset(index);
		if (index == mCheckedIndex) {
			drawSelectedBackground(canvas, xOffset);
		}
		titlePaint.getTextBounds(title, 0, title.length(), mTextBound);
		// Centres the text in its tab using its measured bounds, e.g. tab width 320 with bounds
		// 0..100 gives drawX = xOffset + 110; the vertical formula uses the baseline-relative top
		// and bottom the same way.
		int drawX = xOffset + (titleLayout.width - mTextBound.right - mTextBound.left) / 2;
		int drawY = (titleLayout.height - mTextBound.top - mTextBound.bottom) / 2;
		canvas.drawText(title, drawX, drawY, mCheckedIndex == index || mSelectedIndex == index ? titleHighlightPaint : titlePaint);
		//左侧提示
		if(index == 0 && mLeftTip != null){
			// The badge follows the title text; mTextBound still holds the title bounds here,
			// before the badge text is measured into it.
			float drawSpotCx = drawX + mTextBound.width() + tipLayout.leftMargin + tipLayout.width / 2;
			float drawSpotCy = titleLayout.height / 2;
			canvas.drawCircle(drawSpotCx, drawSpotCy, tipLayout.width / 2, mTipBgPaint);
			mTipPaint.getTextBounds(mLeftTip, 0, mLeftTip.length(), mTextBound);
			// The badge text is centred on the circle's centre using its own bounds.
			canvas.drawText(mLeftTip, drawSpotCx - (mTextBound.right + mTextBound.left) / 2, drawSpotCy - (mTextBound.top + mTextBound.bottom) / 2, mTipPaint);
		}
		//右侧提示
		if(index == mLstTitles.size()-1 && mRightTip != null){
			float drawSpotCx = drawX + mTextBound.width() + tipLayout.leftMargin + tipLayout.width / 2;
			float drawSpotCy = titleLayout.height / 2;
			canvas.drawCircle(drawSpotCx, drawSpotCy, tipLayout.width / 2, mTipBgPaint);
			mTipPaint.getTextBounds(mRightTip, 0, mRightTip.length(), mTextBound);
			canvas.drawText(mRightTip, drawSpotCx - (mTextBound.right + mTextBound.left) / 2, drawSpotCy - (mTextBound.top + mTextBound.bottom) / 2, mTipPaint);
		}
		
	}

	private void drawBackground(Canvas canvas) {
		Bitmap mBgBmp = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.categorytab_background);
		if (mBgBmp != null) {
			canvas.drawBitmap(mBgBmp, null, mBackgroundRect, mPaint);
		}
	}

	private void drawSelectedBackground(Canvas canvas, int xOffset) {
		Bitmap mCheckedImage = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.categorytab_selected);
		if (mCheckedImage != null) {
			// The rectangle is moved back after drawing, so it always keeps its origin at x 0 for
			// the next call.
			mCheckRect.offset(xOffset, 0);
			canvas.drawBitmap(mCheckedImage, null, mCheckRect, mPaint);
			mCheckRect.offset(-xOffset, 0);
		}
	}

	private void drawTitles(Canvas canvas) {
		int i = 0;
		for (; i < mLstTitles.size(); i++) {
			_drawTitle(canvas, mLstTitles.get(i), i);
		}
	}

	private void generatePaths() {
		// Both rectangles depend on the scaled layout sizes, so they are rebuilt on every measure.
		mBackgroundRect.set(0, 0, standardLayout.width, standardLayout.height);
		mCheckRect.set(0, 0, titleLayout.width, titleLayout.height);
	}

	/**
	 * Only index 1 is shifted, to the right edge (640 - 320 = 320 at design size); index 0 and any
	 * higher index draw at x 0.
	 */
	private int getOffset(int index) {
		int offset = 0;
		switch (index) {
		case 0:
			break;
		case 1:
			offset = standardLayout.width - titleLayout.width;
			break;
		}
		return offset;
	}

	/**
	 * Maps a touch to a tab by dividing X by the tab width, e.g. x 400 with width 320 gives 1; a Y
	 * outside the bar gives -1.
	 */
	private int getSelectIndex() {
		if ((mLastMotionY < 0) || (mLastMotionY > standardLayout.height)) {
			return -1;
		} else {
			return (int) (mLastMotionX / titleLayout.width);
		}
	}

	@Override
	public void close(boolean animation) {
		super.close(animation);
		// Releases the bitmaps cached under this view.
		BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(filter);
		// Nothing is drawn until "setData" has supplied titles.
		if (mLstTitles != null) {
			canvas.save();
			drawBackground(canvas);
			drawTitles(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);

		standardLayout.scaleToBounds(w, h);
		titleLayout.scaleToBounds(standardLayout);
		tipLayout.scaleToBounds(titleLayout);
		titlePaint.setTextSize(titleLayout.height * 0.3f);
		titleHighlightPaint.setTextSize(titleLayout.height * 0.3f);
		mTipPaint.setTextSize(tipLayout.height * 0.5f);
		generatePaths();
		setMeasuredDimension(standardLayout.width, titleLayout.height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			mIntouchMode = true;
			mSelectedIndex = getSelectIndex();
			if (mSelectedIndex < 0) {
				mIntouchMode = false;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Commits only an index within the title count; a touch past the last tab yields a
			// larger index and is ignored.
			if (mIntouchMode && (mSelectedIndex < mItemCnt) && (mSelectedIndex > -1)) {
				mCheckedIndex = mSelectedIndex;
				dispatchActionEvent("selectTab", mCheckedIndex);
				mSelectedIndex = -1;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mSelectedIndex = -1;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIntouchMode) {
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
				int idx = getSelectIndex();
				// Sliding onto a different tab or off the bar aborts the press.
				if ((mSelectedIndex > -1) && (idx != mSelectedIndex)) {
					mIntouchMode = false;
					mSelectedIndex = -1;
					invalidate();
				}
			}
			break;
		}
		// Returning true consumes every event, so ACTION_MOVE and ACTION_UP keep arriving after
		// ACTION_DOWN.
		return true;
	}

	@Override
	public void update(String id, Object object) {
		// Ids are matched case-insensitively and unknown ids are ignored; "changeIndex" expects an
		// Integer and redraws only when the value differs.
		if (id.equalsIgnoreCase("changeIndex")) {
			int index = (Integer) object;
			if (mCheckedIndex != index) {
				mCheckedIndex = index;
				invalidate();
			}
		} else if(id.equalsIgnoreCase("setData")){
			mLstTitles = (List<String>) object;
			// Caches the title count that bounds which touched index may be committed.
			mItemCnt = mLstTitles.size();
			invalidate();
		}else if(id.equalsIgnoreCase("setLeftTip")){
			// A null string hides the badge, since drawing checks for null.
			mLeftTip = (String)object;
			invalidate();
		}else if(id.equalsIgnoreCase("setRightTip")){
			mRightTip = (String)object;
			invalidate();
		}
	}
}
