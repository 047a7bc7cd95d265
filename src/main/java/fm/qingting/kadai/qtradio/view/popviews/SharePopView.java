/*
 * Draws a share panel as a grid of platform icons with labels, anchored to the bottom of a 480x800
 * reference layout, and turns taps on it into action events. onMeasure scales the nested layouts
 * and precomputes a cell-relative icon rectangle; onDraw paints a white strip for the item row,
 * then each cell, shading the pressed one. onTouchEvent maps touches to a cell through
 * getSelectIndex, keeping the gesture in mSelectIndex and mInTouchMode. A down outside the grid
 * dispatches "cancelPop"; an up on a still-selected cell logs an analytics event and dispatches
 * "shareToPlatform" with the platform.
 */
package fm.qingting.kadai.qtradio.view.popviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.umeng.analytics.MobclickAgent;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.QtListItemView;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.List;

public class SharePopView extends QtListItemView {
	public static enum PlatformType {
		weixin, weixin_friend, qqzone, qq_friend, sina, tencent, renren, douban;

		/**
		 * Starts from the weixin icon, so weixin keeps it and every other constant overrides it in
		 * the switch.
		 */
		public int getIconRes() {
			int res = R.drawable.wechat;
			switch (this) {
			case weixin:
				break;
			case weixin_friend:
				res = R.drawable.pengyouquan;
				break;
			case qqzone:
				res = R.drawable.qqzone;
				break;
			case qq_friend:
				res = R.drawable.qq;
				break;
			case sina:
				res = R.drawable.sina;
				break;
			case tencent:
				res = R.drawable.tencet;
				break;
			case renren:
				res = R.drawable.renren;
				break;
			case douban:
				res = R.drawable.douban;
				break;
			default:
				break;
			}
			return res;
		}

		/**
		 * Same pattern as getIconRes: the weixin label is the starting value and each other
		 * constant replaces it.
		 */
		public String getName() {
			String res = "微信";
			switch (this) {
			case weixin:
				break;
			case weixin_friend:
				res = "朋友圈";
				break;
			case qqzone:
				res = "QQ空间";
				break;
			case qq_friend:
				res = "QQ好友";
				break;
			case sina:
				res = "新浪微博";
				break;
			case tencent:
				res = "腾讯微博";
				break;
			case renren:
				res = "人人";
				break;
			case douban:
				res = "豆瓣网";
				break;
			default:
				break;
			}
			return res;
		}
	}

	/**
	 * Sizes are in 480x800 design units; a 120-wide item makes four cells fill the width.
	 */
	private final ViewLayout standardLayout = ViewLayout
			.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0,
					ViewLayout.FILL);
	private final ViewLayout itemLayout = standardLayout.createChildLT(120,
			120, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout iconLayout = itemLayout.createChildLT(75, 60, 0,
			0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout nameLayout = itemLayout.createChildLT(120, 30, 0,
			0, ViewLayout.SCALE_FLAG_SLTCW);
	private final Paint mPaint = new Paint();
	private final Paint mNamePaint = new Paint();

	/**
	 * -1 means no cell is selected; otherwise it indexes mLstTypes, or up to 7 from
	 * getSelectIndex.
	 */
	private int mSelectIndex = -1;
	private boolean mInTouchMode = false;
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;

	private Rect mIconRect = new Rect();
	private Rect mTextBound = new Rect();

	private List<PlatformType> mLstTypes = new ArrayList<PlatformType>();

	public SharePopView(Context context) {
		super(context);
		setItemSelectedEnable();
		mNamePaint.setColor(SkinManager.getTextColorSubInfo());
		init();
	}

	/**
	 * Only the bottom item-height band is painted white; the area above it is left undrawn.
	 */
	private void drawBg(Canvas canvas) {
		int c = canvas.save();
		canvas.clipRect(0, standardLayout.height - itemLayout.height,
				standardLayout.width, standardLayout.height);
		canvas.drawColor(0xFFFFFFFF);
		canvas.restoreToCount(c);
	}

	private void drawHighlight(Canvas canvas, int x, int y) {
		int c = canvas.save();
		canvas.clipRect(x, y, x + itemLayout.width, y + itemLayout.height);
		canvas.drawColor(0x4f000000);
		canvas.restoreToCount(c);
	}

	private void drawItem(Canvas canvas, int x, int y, PlatformType type) {
		// mIconRect holds cell-relative coordinates from onMeasure, so it is shifted into this
		// cell here and shifted back below so the next call starts from the same base.
		mIconRect.offset(x, y);
		Bitmap icon = BitmapResourceCache.getInstance().getResourceCache(
				getResources(), this, type.getIconRes());
		canvas.drawBitmap(icon, null, mIconRect, mPaint);
		final String desc = type.getName();
		mNamePaint.getTextBounds(desc, 0, desc.length(), mTextBound);
		// Text bounds have a negative top, so subtracting top and bottom centres the glyphs in the
		// name band under the icon; e.g. band 30, top -14, bottom 4 puts the baseline 20 below the
		// icon.
		canvas.drawText(
				desc,
				x + ((itemLayout.width - mTextBound.width()) / 2),
				mIconRect.bottom
						+ ((nameLayout.height - mTextBound.top - mTextBound.bottom) / 2),
				mNamePaint);
		mIconRect.offset(-x, -y);
	}

	private void drawItems(Canvas canvas) {
		for (int i = 0; i < mLstTypes.size(); ++i) {
			// Column is i % 4 and the first four items share the row; e.g. i = 5 gives x = 120 and
			// y one item height below the strip's top.
			int x = (i % 4) * itemLayout.width;
			int y = standardLayout.height - itemLayout.height
					+ (i < 4 ? 0 : 1) * itemLayout.height;
			if (isItemPressed() && mSelectIndex == i) {
				drawHighlight(canvas, x, y);
			}
			drawItem(canvas, x, y, mLstTypes.get(i));
		}
	}

	// Maps the last touch point to a cell of the 4-column grid starting at the item row.
	private int getSelectIndex() {
		if (mLastMotionY < standardLayout.height - itemLayout.height) {
			return -1;
		}
		// With unscaled layouts, a touch at (250, 700) passes the 680 threshold and gives column
		// 2, row 0, index 2.
		int x = (int) Math.floor(mLastMotionX / itemLayout.width);
		int y = (int) Math.floor((mLastMotionY - standardLayout.height + itemLayout.height)
				/ itemLayout.height);
		if (x >= 0 && y >= 0) {
			int index = x + y * 4;
			// Indexes 4 to 7 can pass here even with four platforms; ACTION_UP checks against the
			// list size.
			return index > 7 ? -1 : index;
		}
		return -1;
	}

	private void init() {
		mLstTypes.add(PlatformType.qqzone);
		mLstTypes.add(PlatformType.qq_friend);
		mLstTypes.add(PlatformType.sina);
		mLstTypes.add(PlatformType.tencent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(SkinManager.getInstance().getDrawFilter());
		canvas.save();
		drawBg(canvas);
		drawItems(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		standardLayout.scaleToBounds(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
		itemLayout.scaleToBounds(standardLayout);
		iconLayout.scaleToBounds(itemLayout);
		nameLayout.scaleToBounds(itemLayout);
		// Label text is 60% of the name band height.
		mNamePaint.setTextSize(nameLayout.height * 0.6f);

		// Icon and name are stacked and centred vertically in the cell; unscaled this is (120 - 60
		// - 30) / 2 = 15, giving icon rect (22, 15, 97, 75).
		int offsetY = (itemLayout.height - iconLayout.height - nameLayout.height) / 2;
		mIconRect.set((itemLayout.width - iconLayout.width) / 2, offsetY,
				(itemLayout.width + iconLayout.width) / 2, offsetY
						+ iconLayout.height);
		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unless a DOWN landed on a cell, later events are consumed and ignored.
		if (!mInTouchMode && event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			mSelectIndex = getSelectIndex();
			if (mSelectIndex < 0) {
				mInTouchMode = false;
				dispatchActionEvent("cancelPop", null);
			} else {
				mInTouchMode = true;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			int s = getSelectIndex();
			// Moving onto another cell or off the grid drops the selection for the rest of the
			// gesture, so the following UP shares nothing.
			if (mSelectIndex > -1 && s != mSelectIndex) {
				mInTouchMode = false;
				mSelectIndex = -1;
				if (isItemPressed()) {
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Guards against grid cells that have no platform in the list.
			if (mSelectIndex > -1 && mSelectIndex < mLstTypes.size()) {
				MobclickAgent.onEvent(getContext(), "SharePlatformType", mLstTypes.get(mSelectIndex).name());
				dispatchActionEvent("shareToPlatform", mLstTypes.get(mSelectIndex));
			}
			mInTouchMode = false;

			invalidate();
			break;
		// A cancelled gesture clears the selection without dispatching anything.
		case MotionEvent.ACTION_CANCEL:
			mInTouchMode = false;
			mSelectIndex = -1;
			if (isItemPressed()) {
				invalidate();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
