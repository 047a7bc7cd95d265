/*
 * Draws a pop-up menu anchored to the bottom of the view, with four fixed entries on a rounded
 * background, and turns touches into action events. onMeasure scales the layout boxes to the view
 * size and precomputes the background and button rectangles. Drawing and the touch hit test both
 * rely on those rectangles. A press that starts above the menu dispatches cancelPop. A press on an
 * entry highlights it, and releasing still on it dispatches showQuitAlert for quit or cancelPop
 * for the other three. Dragging onto another entry drops the press.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.QtListItemView;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuView extends QtListItemView {
	private final ViewLayout standardLayout = ViewLayout
			.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0, ViewLayout.FILL);
	private final ViewLayout itemLayout = standardLayout.createChildLT(480, 79, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout buttonLayout = itemLayout.createChildLT(468, 72, 6, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout iconLayout = itemLayout.createChildLT(30, 30, 20, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout nameLayout = itemLayout.createChildLT(400, 30, 20, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout roundLayout = itemLayout.createChildLT(6, 6, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout lineLayout = itemLayout.createChildLT(480, 2, 20, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final Paint mBgPaint = new Paint();
	private final Paint mNamePaint = new Paint();
	private final Paint mPaint = new Paint();
	private List<MenuType> mLstTypes = new ArrayList<MenuType>();
	private RectF mBgRect = new RectF();
	private Rect mTextBound = new Rect();

	private Rect mIconRect = new Rect();
	private Rect mButtonRect = new Rect();
	/**
	 * mSelectedIndex is -1 when nothing is pressed, and mInTouchMode decides whether non-down
	 * events are handled at all.
	 */
	private float mLastMotionY = 0;
	private boolean mInTouchMode = false;
	private int mSelectedIndex = -1;

	private enum MenuType {
		collection, history, search, quit;
		public String getTitle() {
			String title = "我的收藏";
			switch (this) {
			case collection:
				title = "我的收藏";
				break;
			case history:
				title = "最近收听";
				break;
			case search:
				title = "搜索";
				break;
			case quit:
				title = "退出";
				break;
			}
			return title;
		}
	}

	public MainMenuView(Context context) {
		super(context);
		mBgPaint.setColor(SkinManager.getPopBgColor());
		mBgPaint.setStyle(Paint.Style.FILL);
		mNamePaint.setColor(SkinManager.getTextColorNormal());
		mLstTypes.add(MenuType.collection);
		mLstTypes.add(MenuType.history);
		mLstTypes.add(MenuType.search);
		mLstTypes.add(MenuType.quit);
		setItemSelectedEnable();
	}

	/**
	 * mButtonRect holds the button at the top of one item band. It is shifted down by offsetY for
	 * this draw and shifted back afterwards because every item reuses the same rect.
	 */
	private void drawButton(Canvas canvas, int offsetY, boolean selected) {
		mButtonRect.offset(0, offsetY);
		canvas.drawBitmap(
				BitmapResourceCache.getInstance().getResourceCache(getResources(), this,
						selected ? R.drawable.menu_button_s : R.drawable.menu_button), null, mButtonRect, mPaint);
		mButtonRect.offset(0, -offsetY);
	}

	private void drawItem(Canvas canvas, MenuType type, int offsetY, boolean selected) {
		drawButton(canvas, offsetY, selected);
		String title = type.getTitle();
		mNamePaint.getTextBounds(title, 0, title.length(), mTextBound);
		// The text is centred horizontally on the view width. For the baseline, subtracting the
		// bounds top (negative) and bottom centres the glyph box in an item-height band: top -20,
		// bottom 2 and height 79 give (79+20-2)/2 = 48 below offsetY.
		canvas.drawText(title, (standardLayout.width - mTextBound.width()) / 2, (itemLayout.height - mTextBound.top - mTextBound.bottom) / 2 + offsetY,
				mNamePaint);
	}

	private void drawItems(Canvas canvas) {
		canvas.drawRoundRect(mBgRect, roundLayout.width, roundLayout.height, mBgPaint);
		int count = mLstTypes.size();
		// spaceY spreads the spare item height over count+1 gaps. At design size this is
		// (79-72)*4/5 = 5 by integer division, so item i starts at mBgRect.top + 5 + 77*i.
		int spaceY = (itemLayout.height - buttonLayout.height) * count / (count + 1);
		for (int i = 0; i < mLstTypes.size(); i++) {
			drawItem(canvas, mLstTypes.get(i), (int) (mBgRect.top + spaceY + (buttonLayout.height + spaceY) * i), mSelectedIndex == i);
		}
	}

	private void generateRect() {
		// The background covers count item heights at the bottom of the view, from 800 - 4*79 =
		// 484 at design size. Its bottom edge is pushed roundLayout.height below the view, so only
		// the top corners show rounded.
		mBgRect.set(0, standardLayout.height - mLstTypes.size() * itemLayout.height, standardLayout.width, standardLayout.height + roundLayout.height);
		// The button is centred vertically within one item band at its left margin, spanning y 3
		// to 75 at design size.
		mButtonRect.set(buttonLayout.leftMargin, (itemLayout.height - buttonLayout.height) / 2, buttonLayout.leftMargin + buttonLayout.width,
				(itemLayout.height + buttonLayout.height) / 2);
		mIconRect.set(iconLayout.leftMargin, (itemLayout.height - iconLayout.height) / 2, iconLayout.leftMargin + iconLayout.width,
				(itemLayout.height + iconLayout.height) / 2);
	}

	private int getSelectedIndex() {
		int selectedIndex = -1;
		// Touches above the background count as outside the menu and yield -1.
		if (mLastMotionY < mBgRect.top)
			return selectedIndex;
		int count = mLstTypes.size();
		int spaceY = (itemLayout.height - buttonLayout.height) * count / (count + 1);
		// The touch offset is divided by the item pitch. At design size a touch at y 600 gives
		// (600-484)/77 = 1, the history entry, while y 800 gives 4, equal to the list size, which
		// ACTION_UP filters out.
		selectedIndex = (int) ((mLastMotionY - mBgRect.top) / (spaceY + buttonLayout.height));
		return selectedIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(SkinManager.getInstance().getDrawFilter());
		canvas.save();
		drawItems(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		standardLayout.scaleToBounds(widthSize, heightSize);
		itemLayout.scaleToBounds(standardLayout);
		nameLayout.scaleToBounds(itemLayout);
		roundLayout.scaleToBounds(itemLayout);
		lineLayout.scaleToBounds(itemLayout);
		buttonLayout.scaleToBounds(itemLayout);
		iconLayout.scaleToBounds(itemLayout);
		// Name text is 75% of the scaled name box height, 22.5 px at design size.
		mNamePaint.setTextSize(nameLayout.height * 0.75f);
		// generateRect reads the scaled boxes, so it has to run after every scaleToBounds call.
		generateRect();
		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a down event can start handling. Once mInTouchMode is cleared, move and up events
		// are ignored until the next down. Every event is consumed by returning true.
		if (mInTouchMode || event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = event.getY();
				mInTouchMode = true;
				mSelectedIndex = getSelectedIndex();
				// A down outside the menu closes the pop-up and leaves touch mode.
				if (mSelectedIndex == -1) {
					mInTouchMode = false;
					dispatchActionEvent("cancelPop", null);
				} else
					invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				mLastMotionY = event.getY();
				int index = getSelectedIndex();
				// Moving onto another entry, or above the menu, abandons the press. The selection
				// is cleared and touch mode ends, so the following up dispatches nothing.
				if (index != mSelectedIndex) {
					mSelectedIndex = -1;
					mInTouchMode = false;
					if (isItemPressed())
						invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mSelectedIndex = -1;
				if (isItemPressed())
					invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// This bounds check excludes -1 as well as hit-test indices equal to or beyond the
				// list size.
				if (mSelectedIndex > -1 && mSelectedIndex < mLstTypes.size()) {
					MenuType type = mLstTypes.get(mSelectedIndex);
					switch (type) {
					case collection:
						dispatchActionEvent("cancelPop", null);
						break;
					case history:
						dispatchActionEvent("cancelPop", null);
						break;
					case search:
						dispatchActionEvent("cancelPop", null);
						break;
					case quit:
						dispatchActionEvent("showQuitAlert", null);
						break;
					}
				}
				// The selection is cleared and the view redrawn after every handled up, whether or
				// not an action was sent.
				mSelectedIndex = -1;
				invalidate();
				break;
			}
		}
		return true;
	}

}
