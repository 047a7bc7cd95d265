/*
 * Draws a 480x70 design-unit bar of three equal-width action cells (download, share and "more"),
 * each with an icon and label, and turns taps on them into actions. onMeasure scales the layouts,
 * text sizes and icon rects. onDraw paints the background, the top and bottom lines, the cells and
 * their dividers. onTouchEvent tracks the pressed cell from the touch x position and runs its
 * action on release. update switches the dark background or sets the node that download and share
 * act on.
 */
package fm.qingting.kadai.qtradio.view.virtualchannels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.QtListItemView;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.controller.ControllerManager;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelOperateView extends QtListItemView {

	/**
	 * Each action maps to a normal drawable, a pressed drawable and a label. MORE uses the same
	 * icon for both states, and every default branch falls back to MORE's values.
	 */
	private enum VirtualAction {
		MORE, SHARE, DOWNLOAD;

		public int getNormalRes() {
			int res = R.drawable.icon_morenew;
			switch (this) {
			case MORE:
				res = R.drawable.icon_morenew;
				break;
			case SHARE:
				res = R.drawable.icon_share;
				break;
			case DOWNLOAD:
				res = R.drawable.icon_download;
				break;
			default:
				res = R.drawable.icon_morenew;
				break;
			}
			return res;
		}

		public int getHighlightRes() {
			int res = R.drawable.icon_morenew;
			switch (this) {
			case MORE:
				res = R.drawable.icon_morenew;
				break;
			case SHARE:
				res = R.drawable.icon_share_s;
				break;
			case DOWNLOAD:
				res = R.drawable.icon_download_s;
				break;
			default:
				res = R.drawable.icon_morenew;
				break;
			}
			return res;
		}

		public String getName() {
			String name = "精彩推荐";
			switch (this) {
			case MORE:
				name = "精彩推荐";
				break;
			case SHARE:
				name = "分享";
				break;
			case DOWNLOAD:
				name = "下载";
				break;
			default:
				name = "精彩推荐";
				break;
			}
			return name;
		}
	}

	private final ViewLayout standardLayout = ViewLayout
			.createViewLayoutWithBoundsLT(480, 70, 480, 70, 0, 0,
					ViewLayout.FILL);
	private final ViewLayout insideLayout = standardLayout.createChildLT(1, 1,
			0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * A 33x33 icon, 6 units from the top. generateRect centres it on x = 0 so drawItem can shift
	 * it to each cell's centre.
	 */
	private final ViewLayout iconLayout = standardLayout.createChildLT(33, 33,
			0, 6, ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * A 44x33 icon at x = 64 inside a cell. It is used for the cell at index 2 and shifted by that
	 * cell's left edge.
	 */
	private final ViewLayout specialLayout = standardLayout.createChildLT(44,
			33, 64, 6, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout titleLayout = standardLayout.createChildLT(100,
			25, 0, 45, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout lineLayout = standardLayout.createChildLT(1, 40,
			0, 0, ViewLayout.SCALE_FLAG_SLTCW);

	private List<VirtualAction> mActions = new ArrayList<VirtualAction>();

	private final DrawFilter filter = SkinManager.getInstance()
			.getDrawFilter();

	private Rect mIconRect = new Rect();
	private Rect mTextBound = new Rect();
	private Rect mSpecialRect = new Rect();

	private final Paint mPaint = new Paint();
	private final TextPaint mNamePaint = new TextPaint();
	private final TextPaint mNameHighlightPaint = new TextPaint();
	private final TextPaint mSpecialPaint = new TextPaint();
	private final Paint mHighlightBgPaint = new Paint();
	private final Paint mLinePaint = new Paint();
	private final Paint mBgPaint = new Paint();

	private Node mNode;

	/**
	 * Index of the pressed cell, or -1 when no cell is pressed.
	 */
	private int mSelectedIndex = -1;
	private float mLastMotionX = 0, mLastMotionY = 0;
	private boolean mInTouchMode = false;

	private boolean mDark = false;

	public ChannelOperateView(Context context) {
		super(context);
		mNamePaint.setColor(0xffdbdbdb);
		mNameHighlightPaint.setColor(0xffffffff);
		mHighlightBgPaint.setColor(0x33000000);
		mSpecialPaint.setColor(SkinManager.getTextColorHighlight());
		mLinePaint.setColor(0xff171717);
		mBgPaint.setColor(0xff171717);
		init();
		this.setItemSelectedEnable();
	}

	/**
	 * Fills the bar with solid 0xff383838 when dark, or with translucent black otherwise.
	 */
	private void drawBg(Canvas canvas) {
		int count = canvas.save();
		canvas.clipRect(0, 0, standardLayout.width,
				standardLayout.height);
		canvas.drawColor(mDark ? 0xff383838 : 0x33000000);
		canvas.restoreToCount(count);
	}

	private void drawItem(Canvas canvas, VirtualAction action, int leftOffset,
			int rightOffset, boolean isPressed, boolean special) {
		if (isPressed) {
			canvas.drawRect(leftOffset, 0, rightOffset, standardLayout.height,
					mHighlightBgPaint);
		}
		Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(
				getResources(), this,
				isPressed ? action.getHighlightRes() : action.getNormalRes());
		// The rects are shifted in place and shifted back after drawing, so they stay anchored at
		// the origin. For cell 0 spanning 0..159, the icon centre lands at (0+159)/2 = 79.
		mSpecialRect.offset(leftOffset, 0);
		mIconRect.offset((leftOffset + rightOffset) / 2, 0);
		if (special) {
			canvas.drawBitmap(bitmap, null, mSpecialRect, mPaint);
		} else {
			canvas.drawBitmap(bitmap, null, mIconRect, mPaint);
		}
		mIconRect.offset(-(leftOffset + rightOffset) / 2, 0);
		mSpecialRect.offset(-leftOffset, 0);
		String name = action.getName();

		mNamePaint.getTextBounds(name, 0, name.length(), mTextBound);
		// The text is centred across the cell. The baseline is chosen so the glyph box starts near
		// titleLayout.topMargin. The special cell always uses the highlight text colour.
		canvas.drawText(name, (leftOffset + rightOffset - mTextBound.width())
				/ 2, titleLayout.topMargin - mTextBound.top
				- mTextBound.bottom, special ? mSpecialPaint : isPressed ? mNameHighlightPaint
				: mNamePaint);
	}

	/**
	 * At width 480 with three actions, each cell is 160 wide. Cells 0 and 1 lose one divider width
	 * on the right, and cell 2 spans 320..480. Dividers are drawn at the left edges of cells 1 and
	 * 2. Index 2 is MORE, given the order set in init.
	 */
	private void drawItems(Canvas canvas) {
		int size = mActions.size();
		for (int j = 0; j < size; j++) {
			int leftOffset = j * (standardLayout.width / size);
			int rightOffset = (j + 1) * (standardLayout.width / size)
					- (j == size - 1 ? 0 : lineLayout.width);
			drawItem(canvas, mActions.get(j), leftOffset, rightOffset,
					isItemPressed() && mSelectedIndex == j, j == 2);
			if (j > 0) {
				drawLine(canvas, leftOffset);
			}
		}
	}

	private void drawLine(Canvas canvas, int xOffset) {
		canvas.drawLine(xOffset,
				(standardLayout.height - lineLayout.height) / 2, xOffset,
				(standardLayout.height + lineLayout.height) / 2, mLinePaint);
	}

	/**
	 * The top and bottom lines are inset by half the stroke width, so the full stroke stays inside
	 * the bar.
	 */
	private void drawSideLines(Canvas canvas) {
		canvas.drawLine(0, lineLayout.width / 2.0f, standardLayout.width,
				lineLayout.width / 2.0f, mLinePaint);
		canvas.drawLine(0, standardLayout.height - lineLayout.width / 2.0f,
				standardLayout.width, standardLayout.height - lineLayout.width
						/ 2.0f, mLinePaint);

	}

	private void generateRect() {
		mIconRect = iconLayout.getRect(-iconLayout.width / 2, 0);
		mSpecialRect = specialLayout.getRect();

	}

	/**
	 * A y outside the bar gives -1. Otherwise x*size/width picks the cell, for example x = 250
	 * gives 250*3/480 = 1 (SHARE). x equal to the width gives 3, which ACTION_UP rejects.
	 */
	private int getSelectedIndex() {
		if (mLastMotionY < 0 || mLastMotionY > standardLayout.height) {
			return -1;
		} else {
			return (int) (mLastMotionX * mActions.size() / standardLayout.width);
		}
	}

	/**
	 * The order here decides cell positions: DOWNLOAD, SHARE, MORE.
	 */
	private void init() {
		mActions.add(VirtualAction.DOWNLOAD);
		mActions.add(VirtualAction.SHARE);
		mActions.add(VirtualAction.MORE);
	}

	@Override
	public void close(boolean animation) {
		BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
		super.close(animation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mActions == null || mActions.size() == 0)
			return;
		canvas.setDrawFilter(filter);
		canvas.save();
		drawBg(canvas);
		drawSideLines(canvas);
		drawItems(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		standardLayout.scaleToBounds(width, height);
		insideLayout.scaleToBounds(standardLayout);
		iconLayout.scaleToBounds(standardLayout);
		titleLayout.scaleToBounds(standardLayout);
		lineLayout.scaleToBounds(standardLayout);
		specialLayout.scaleToBounds(standardLayout);
		// Text is 78% of the title height, which is 19.5 for the 25-unit design height.
		mNamePaint.setTextSize(titleLayout.height * 0.78f);
		mNameHighlightPaint.setTextSize(titleLayout.height * 0.78f);
		mSpecialPaint.setTextSize(titleLayout.height * 0.78f);
		mLinePaint.setStrokeWidth(lineLayout.width);

		// The rects are rebuilt after scaling so they match the new sizes.
		generateRect();

		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mInTouchMode = true;
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			mSelectedIndex = getSelectedIndex();
			invalidate();
			break;
		}
		// Sliding from the pressed cell into another cell, or out of the bar, cancels the press,
		// so the release does nothing.
		case MotionEvent.ACTION_MOVE:
			if (mInTouchMode) {
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();

				int index = getSelectedIndex();
				if (mSelectedIndex > -1 && mSelectedIndex != index) {
					mSelectedIndex = -1;
					mInTouchMode = false;
					if (this.isItemPressed()) {
						invalidate();
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			mInTouchMode = false;
			if (mSelectedIndex > -1) {
				mSelectedIndex = -1;
				invalidate();
			}
			break;
		// The action runs only if the press survived until release. DOWNLOAD passes mNode even
		// while it is null, but SHARE requires a node.
		case MotionEvent.ACTION_UP:
			if (mInTouchMode) {
				if (mSelectedIndex > -1 && mSelectedIndex < mActions.size()) {
					switch (mActions.get(mSelectedIndex)) {
					case MORE:
						QTMSGManage.getInstance().sendStatistcsMessage(
								"click_more", "front");
						EventDispacthManager.getInstance().dispatchAction(
								"showUpgrade", null);
						break;
					case DOWNLOAD:
						QTMSGManage.getInstance().sendStatistcsMessage(
								"opendownload");
						ControllerManager.getInstance()
								.redirectToBatchDownloadView(mNode);
						break;
					case SHARE:
						if (mNode != null) {
							EventDispacthManager.getInstance().dispatchAction(
									"shareChoose", mNode);
						}
						break;
					default:
						break;
					}
				}
			}
			break;
		}

		// Every touch event is consumed, so parent views don't receive it.
		return true;
	}

	@Override
	public void update(String key, Object value) {
		if (key.equalsIgnoreCase("darkBg")) {
			// "darkBg" needs a non-null Boolean value.
			mDark = (Boolean) value;
			invalidate();
		}
		else if (key.equalsIgnoreCase("setData")) {
			// A null node is ignored and the previous node is kept.
			if (value == null)
				return;
			mNode = (Node) value;
			invalidate();
		} 
	}
}
