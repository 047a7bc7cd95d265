/*
 * Draws a share popup and turns taps on it into action events. The popup is a rounded, translucent
 * dark panel with a centred title, a divider bitmap and two side-by-side share targets. onMeasure
 * scales the layouts to the view size and sets the text sizes, and onDraw paints everything from
 * those scaled values, so measuring must happen before drawing. A touch down records which target,
 * by panel half below the divider, the finger landed on, or dispatches cancelPop if it landed
 * elsewhere. The matching up sends the share event with the node given through update, unless the
 * finger drifted too far in between; selectedButton and hasMoved carry that state across the touch
 * steps.
 */
package fm.qingting.kadai.qtradio.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.zaojiaozimu.qtradio.R;

public class ShareToChooseView extends ViewImpl{
	
	/**
	 * Which target the current gesture went down on; NONE between gestures and after a drag or
	 * cancel.
	 */
	private enum SelectedButton {
		sina, tencent, NONE
	}

	private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0, ViewLayout.FILL);
	/**
	 * Declared as 306x180 at left 39, top 240 in the 480x800 reference; with isCenter the left
	 * edge is recomputed as (480 - 306) / 2 = 87 instead of using leftMargin.
	 */
	private final ViewLayout titleLayout = ViewLayout.createViewLayoutWithBoundsLT(306, 180, 480, 800, 39, 240, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
	/**
	 * Size of each share button; its leftMargin is also reused as the panel's corner radius.
	 */
	private final ViewLayout titleSingleLayout = titleLayout.createChildLT(138, 114, 6, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
	/**
	 * Its height is the title band above the divider, its width and leftMargin place the divider,
	 * and its topMargin is the divider's thickness.
	 */
	private final ViewLayout titleLineLayout = titleLayout.createChildLT(296, 50, 5, 3, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
	/**
	 * Only its height is used, to size the label text under each button.
	 */
	private final ViewLayout titleTextLayout = titleLayout.createChildLT(296, 40, 0, 0, ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);

	private DrawFilter filter;

	private SelectedButton selectedButton = SelectedButton.NONE;
	
	private Node mNode;
	
	/**
	 * ARGB with a high alpha, so the panel is a mostly opaque dark gray.
	 */
	private final int grayBgColor = 0xee454545;
	private Paint grayBgPaint = new Paint();
	private Paint namePaint = new Paint();
	private TextPaint titlePaint = new TextPaint();
	private Paint buttonPaint = new Paint();

	/**
	 * Set once a MOVE drifts past the threshold; it makes the following UP drop the choice instead
	 * of sharing.
	 */
	private boolean hasMoved = false;
	/**
	 * Down position of the current gesture; handleDownAction hit-tests it and MOVE measures drift
	 * from it.
	 */
	private float touchDownX = 0.0f;
	private float touchDownY = 0.0f;

	// 判断是否居中显示
	private boolean isCenter = true;

	public ShareToChooseView(Context context) {
		super(context);
		filter = SkinManager.getInstance().getDrawFilter();
		grayBgPaint.setColor(grayBgColor);
		grayBgPaint.setStyle(Paint.Style.FILL);
		namePaint.setColor(Color.WHITE);
		titlePaint.setColor(Color.WHITE);
	}
	
	/**
	 * The label's vertical centre sits three quarters down the button: (y1 + 3*y2) / 4 equals y1 +
	 * 0.75*(y2 - y1), e.g. 100 and 214 give 185.5. Subtracting half of bounds.top + bounds.bottom
	 * puts the glyph middle, not the baseline, on that point.
	 */
	private void drawTitleButton(Canvas canvas, String name, int resourceId, float x1, float x2, float y1, float y2, boolean isSelected){
		Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, resourceId);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF dst = new RectF(x1, y1, x2, y2);
		canvas.drawBitmap(bitmap, src, dst, buttonPaint);
		Rect bounds = new Rect();
		namePaint.getTextBounds(name, 0, name.length(), bounds);
		float x = (x1 + x2 - bounds.width()) / 2;
		float y = y1 + 3 * y2;
		y = y / 4 - (bounds.top + bounds.bottom) / 2.0f;
		canvas.drawText(name, x, y, namePaint);
	}
	
	private void drawTitleInfo(Canvas canvas, Resources resources){
		// 建立相对于titlepop基准线的坐标变换
		Rect bounds = new Rect();
		String text = "分享到";
		titlePaint.getTextBounds(text, 0, text.length(), bounds);
		float x = (isCenter ? (standardLayout.width - titleLayout.width)/2 : titleLayout.leftMargin) + (titleLayout.width - bounds.width()) / 2;		
		// bounds.top is negative, so subtracting top and bottom and halving centres the glyphs
		// vertically in the band above the divider.
		float y = titleLayout.topMargin + (titleLineLayout.height - bounds.top - bounds.bottom) / 2;
		canvas.drawText(text, x, y, titlePaint);
	}
	
	private void drawTitleLine(Canvas canvas, Resources resources){
		// 建立相对于titlepop基准线的坐标变换
		float x1 = (isCenter ? (standardLayout.width - titleLayout.width)/2 : titleLayout.leftMargin) + titleLineLayout.leftMargin;
		// The divider starts at the band's bottom edge and is titleLineLayout.topMargin thick.
		float y1 = titleLayout.topMargin + titleLineLayout.height;
		Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(resources, this, R.drawable.pop_divideline);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF dst = new RectF(x1, y1, x1+titleLineLayout.width, y1+titleLineLayout.topMargin);
		canvas.drawBitmap(bitmap, src, dst, buttonPaint);
	}
	
	/**
	 * 绘制弹窗背景、标题和分割线
	 * 
	 * @param canvas
	 * @param resources
	 */
	private void drawTitlePop(Canvas canvas, Resources resources) {
		// 建立相对于titlepop基准线的坐标变换
		float x = (isCenter ? (standardLayout.width - titleLayout.width)/2 : titleLayout.leftMargin);
		float y = titleLayout.topMargin;
		float yLine = y + titleLineLayout.height;
		canvas.drawRoundRect(new RectF(x, y, x + titleLayout.width, y + titleLayout.height), titleSingleLayout.leftMargin, titleSingleLayout.leftMargin, grayBgPaint);

		// With the declared sizes the gaps are (306 - 2*138) / 3 = 10 across and (180 - 50 - 114)
		// / 2 = 8 down, giving equal space beside and above and below the button row.
		float horizontalGap = (titleLayout.width - titleSingleLayout.width * 2) / 3.0f;
		float verticalGap = (titleLayout.height - titleLineLayout.height - titleSingleLayout.height) / 2.0f;
		
		// 绘制标题
		drawTitleInfo(canvas, resources);
		// 绘制分割线
		drawTitleLine(canvas, resources);
		// The two share targets sit side by side under the divider, the gaps spread around them.
		float buttonTop = yLine + verticalGap;
		float left = x + horizontalGap;
		drawTitleButton(canvas, "新浪微博", R.drawable.sina, left, left + titleSingleLayout.width, buttonTop, buttonTop + titleSingleLayout.height, selectedButton == SelectedButton.sina);
		// Step past the first button and one more gap to reach the second.
		left += titleSingleLayout.width + horizontalGap;
		drawTitleButton(canvas, "腾讯微博", R.drawable.tencet, left, left + titleSingleLayout.width, buttonTop, buttonTop + titleSingleLayout.height, selectedButton == SelectedButton.tencent);

	}

	/**
	 * A down selects a target only inside the panel's width and below the divider's top, split at
	 * the panel's centre line. Any other down, including one on the title band, closes the popup.
	 * Sharing waits for the up.
	 */
	private void handleDownAction() {
		float py = titleLayout.topMargin + titleLineLayout.height;
		if (touchDownX > (isCenter ? (standardLayout.width - titleLayout.width)/2 : titleLayout.leftMargin)
				&& touchDownX < (isCenter ? (standardLayout.width - titleLayout.width)/2 : titleLayout.leftMargin) + titleLayout.width
				&& touchDownY > py
				&& touchDownY < (titleLayout.topMargin + titleLayout.height))
			{
				//2个按钮内
				if(touchDownX < ( (isCenter ? (standardLayout.width - titleLayout.width)/2 : titleLayout.leftMargin)+titleLayout.width/2  )){
					selectedButton = SelectedButton.sina;
				}
				else {
					selectedButton = SelectedButton.tencent;
				}
			invalidate();
		}
		else{
			//如果点击区域不在按钮内
			dispatchActionEvent("cancelPop", null);
		}
	}

	/**
	 * The recorded target decides which event goes out, carrying mNode, which is null if update
	 * never set it. Clearing the selection afterwards means an up without a fresh down sends
	 * nothing.
	 */
	private void handleUpAction() {
		if (hasMoved) {
			this.selectedButton = SelectedButton.NONE;
			invalidate();
			return;
		}
		if (selectedButton == SelectedButton.sina) {
			this.dispatchActionEvent("shareToSina", mNode);
		}
		else if(selectedButton == SelectedButton.tencent){
			this.dispatchActionEvent("shareToTencent", mNode);
		}
		this.selectedButton = SelectedButton.NONE;
		invalidate();
	}

	@Override
	public void close(boolean needAnimation) {
		// Releases the bitmaps the cache holds for this view before the framework closes it.
		BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
		super.close(needAnimation);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event is consumed by returning true, so this view keeps getting the whole gesture;
		// action codes not listed fall through unhandled.
		int event = ev.getAction();
		float x, y;
		switch (event) {
		case MotionEvent.ACTION_DOWN:
			x = ev.getX();
			y = ev.getY();
			touchDownX = x;
			touchDownY = y;
			hasMoved = false;
			handleDownAction();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!hasMoved) {
				x = ev.getX();
				y = ev.getY();
				// The drift limit is a tenth of the panel width or a fifth of its height; with the
				// declared 306x180 that is 30 and 36 units.
				if (Math.abs(x - touchDownX) > (titleLayout.width / 10) || Math.abs(y - touchDownY) > (titleLayout.height / 5)) {
					hasMoved = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			handleUpAction();
			hasMoved = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			hasMoved = false;
			selectedButton = SelectedButton.NONE;
			invalidate();
			break;
		}
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Save and restore keep the draw filter from staying on the canvas after this view draws.
		canvas.save();
		canvas.setDrawFilter(filter);
		drawTitlePop(canvas, getResources());
		canvas.restore();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		// Parents scale before children, because each child scales against its parent's
		// already-scaled size.
		standardLayout.scaleToBounds(w, h);

		titleLayout.scaleToBounds(standardLayout);
		titleSingleLayout.scaleToBounds(titleLayout);
		titleLineLayout.scaleToBounds(titleLayout);
		titleTextLayout.scaleToBounds(titleLayout);
		
		// The title text is a fifth of the space below the band, (180 - 50) * 0.2 = 26 with
		// declared sizes; labels are half of 40, i.e. 20.
		titlePaint.setTextSize((titleLayout.height - titleLineLayout.height) * 0.2f);
		namePaint.setTextSize(titleTextLayout.height * 0.5f);

		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}
	
	@Override
	public void update(String command, Object argv) {
		// Only setBubbleData is handled; argv must be a Node or the cast throws.
		if (command.equalsIgnoreCase("setBubbleData")) {
			mNode = (Node) argv;
		}
	}
}
