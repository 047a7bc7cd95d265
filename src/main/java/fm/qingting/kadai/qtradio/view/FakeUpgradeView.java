/*
 * Shows a white alert panel filled in from an AlertParam passed through update. The panel holds a
 * title, a message, two buttons and an optional checkbox with a caption. onMeasure fixes each
 * element's horizontal bounds and height at a top of 0. On every draw, drawBg sizes the panel from
 * the current title and message heights, centres it vertically and moves each element down by
 * translation, so the vertical layout follows the text. Button taps go to the AlertParam's
 * listener with code 1 or 2 plus the checkbox state, and a touch down outside the last drawn panel
 * dispatches cancelPop.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ButtonViewElement;
import fm.qingting.framework.view.QtView;
import fm.qingting.framework.view.TextViewElement;
import fm.qingting.framework.view.ViewElement;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.view.popviews.AlertParam;
import fm.qingting.kadai.qtradio.view.popviews.CheckBoxElement;
import fm.qingting.zaojiaozimu.qtradio.R;

public class FakeUpgradeView extends QtView {
	private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0, ViewLayout.FILL);
	/**
	 * The panel is 430 wide at left 25 of the 480 reference; its drawn height comes from drawBg
	 * rather than from this layout.
	 */
	private final ViewLayout bgLayout = standardLayout.createChildLT(430, 300, 25, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout titleLayout = bgLayout.createChildLT(430, 50, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout lineLayout = bgLayout.createChildLT(390, 2, 20, 0, ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * Its topMargin is the spacing between the title and message, and twice over around the button
	 * row.
	 */
	private final ViewLayout buttonLayout = bgLayout.createChildLT(200, 50, 0, 10, ViewLayout.SCALE_FLAG_SLTCW);	
	/**
	 * Its topMargin is extra space above the button row; its height is the bottom bound given to
	 * mContent.measure.
	 */
	private final ViewLayout textLayout = bgLayout.createChildLT(350, 265, 40, 30, ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * Frame of the checkbox; checkLayout is the mark centred inside it.
	 */
	private final ViewLayout checkBgLayout = bgLayout.createChildLT(30, 30, 20, 5, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout checkLayout = checkBgLayout.createChildLT(18, 17, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout tipLayout = bgLayout.createChildLT(300, 30, 5, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout roundLayout = bgLayout.createChildLT(5, 5, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);

	/**
	 * Panel rectangle from the last drawBg, also used as the hit area in dispatchTouchEvent.
	 * Before the first draw it is empty, so every down counts as outside.
	 */
	private final RectF mBgRectF = new RectF();
	private Paint mBgPaint = new Paint();
	private AlertParam mAlertParam;
	
	/**
	 * True when the current AlertParam asks for the checkbox. It adds the checkbox row to the
	 * panel height and makes the button callbacks report the box's state.
	 */
	private boolean mHasTip = false;
	
	private TextViewElement mAlertTitle;
	private ButtonViewElement mLeftButton;
	private ButtonViewElement mRightButton;
	
	private TextViewElement mContent;
	private CheckBoxElement mCheckBox;
	private TextViewElement mTip;
	private Paint mLinePaint = new Paint();
	/**
	 * Divider under the title, kept at y 0 and shifted only while it is being drawn.
	 */
	private final Rect mLineRect = new Rect();
	
	public FakeUpgradeView(Context context) {
		super(context);		
		int mode = hashCode();

		mAlertTitle = new TextViewElement(context);
		mAlertTitle.setAlignment(Layout.Alignment.ALIGN_CENTER);
		mAlertTitle.setColor(Color.BLACK);
		mAlertTitle.setMaxLineLimit(1);
		mAlertTitle.setText(MainView.TITLE);
		addElement(mAlertTitle);
		
		mLeftButton = new ButtonViewElement(context);
		mLeftButton.setBackgroundColor(SkinManager.getTextColorHighlight(), SkinManager.getBackgroundColor());
		mLeftButton.setTextColor(Color.BLACK, Color.WHITE);
		mLeftButton.setText("退出");
		mLeftButton.setOnElementClickListener(new ViewElement.OnElementClickListener() {
			
			@Override
			public void onElementClick(ViewElement element) {
				// A tap before setBubbleData, or with no listener set, does nothing; the checkbox
				// state counts only while it is shown, else false is sent.
				if(mAlertParam!=null&&mAlertParam.getListener()!=null){
					mAlertParam.getListener().onClick(1, mHasTip ? mCheckBox.isChecked() : false);
				}
			}
		});
		addElement(mLeftButton, mode);
		
		mRightButton = new ButtonViewElement(context);
		mRightButton.setBackgroundColor(SkinManager.getBackgroundColor(), SkinManager.getTextColorHighlight());
		mRightButton.setTextColor(SkinManager.getTextColorNormal(), Color.BLACK);
		mRightButton.setText("后台播放");
		mRightButton.setOnElementClickListener(new ViewElement.OnElementClickListener() {
			
			@Override
			public void onElementClick(ViewElement element) {
				if(mAlertParam!=null&&mAlertParam.getListener()!=null){
					mAlertParam.getListener().onClick(2, mHasTip ? mCheckBox.isChecked(): false);
				}
			}
		});
		addElement(mRightButton, mode);
				
		mContent = new TextViewElement(context);
		mContent.setColor(Color.BLACK);
		mContent.setAlignment(Layout.Alignment.ALIGN_NORMAL);
		mContent.setMaxLineLimit(10);
		addElement(mContent);
		
		
		mCheckBox = new CheckBoxElement(context);
		mCheckBox.setIconRes(R.drawable.check_download_bg, R.drawable.check_download_ing);
		addElement(mCheckBox, mode);
		// The checkbox and its caption start hidden until an AlertParam asks for them.
		mCheckBox.setVisible(View.INVISIBLE);
		
		mTip = new TextViewElement(context);
		mTip.setColor(SkinManager.getTextColorNormal());
		mTip.setText("不再提示", false);
		mTip.setAlignment(Layout.Alignment.ALIGN_NORMAL);
		mTip.setMaxLineLimit(1);
		addElement(mTip);
		mTip.setVisible(View.INVISIBLE);
		
		mBgPaint.setColor(Color.WHITE);
		mBgPaint.setStyle(Paint.Style.FILL);
		mLinePaint.setColor(Color.BLACK);
		mLinePaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Panel height is the title, textLayout.topMargin, the message, the button height, two button
	 * margins and, when shown, the checkbox row. With the declared sizes (title 50, margin 30,
	 * button 50 plus 2*10, checkbox 30 plus 2*5) and a 100-pixel message that is 290.
	 */
	private void drawBg(Canvas canvas) {
		int titleHeight = mAlertTitle.getHeight();
		int contentHeight = mContent.getHeight();
		int cheboxHeight = mHasTip ? checkBgLayout.height+checkBgLayout.topMargin*2 : 0 ;
		int height = textLayout.topMargin + contentHeight + buttonLayout.height + buttonLayout.topMargin*2+cheboxHeight+titleHeight;
		// Centres the panel vertically, e.g. (800 - 290) / 2 = 255.
		int top = (standardLayout.height - height)/2;
		mBgRectF.set(bgLayout.leftMargin, top, bgLayout.leftMargin+bgLayout.width, top+height);
		canvas.drawRoundRect(mBgRectF, roundLayout.width, roundLayout.height, mBgPaint);
		mAlertTitle.setTranslationY(top);
		// The message sits one button margin under the title: 255 + 10 + 50 = 315 in the example.
		mContent.setTranslationY(top + buttonLayout.topMargin+titleHeight);
		// The buttons go below the message, the checkbox row and textLayout's margin: 255 + 10 +
		// 30 + 100 + 40 + 50 = 485. They end at 535, one margin above the panel bottom at 545.
		mLeftButton.setTranslationY(top + buttonLayout.topMargin + textLayout.topMargin + contentHeight+cheboxHeight+titleHeight);
		mRightButton.setTranslationY(top + buttonLayout.topMargin + textLayout.topMargin + contentHeight+cheboxHeight+titleHeight);
		if(mHasTip){
			// The checkbox row sits two button margins plus its own margin under the title: 255 +
			// 20 + 100 + 5 + 50 = 430, ending at 460, before the buttons start.
			mCheckBox.setTranslationY(top + buttonLayout.topMargin*2 + contentHeight + checkBgLayout.topMargin+titleHeight);
			mTip.setTranslationY(top + buttonLayout.topMargin*2 + contentHeight + checkBgLayout.topMargin+titleHeight);
		}
		// The rect is shifted in place for drawing, then shifted back so the next draw starts
		// again from y 0.
		mLineRect.offset(0, top+titleHeight);
		canvas.drawRect(mLineRect, mLinePaint);
		mLineRect.offset(0, -top-titleHeight);
	}
	
	@Override
	public void close(boolean needAnimation) {
		// Releases the bitmaps the cache holds for this view before the framework closes it.
		BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
		super.close(needAnimation);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A down outside the last drawn panel dismisses the popup and is consumed here; every
		// other event goes to the superclass.
		if(event.getAction()==MotionEvent.ACTION_DOWN&&!mBgRectF.contains(event.getX(), event.getY())){
			this.dispatchActionEvent("cancelPop", null);
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// drawBg runs first so the panel lies under whatever super.onDraw paints, and this frame's
		// translations are set before that.
		drawBg(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		standardLayout.scaleToBounds(w, h);
		// Parents scale before children, since each child scales against its parent's scaled size.
		bgLayout.scaleToBounds(standardLayout);
		
		buttonLayout.scaleToBounds(bgLayout);
		textLayout.scaleToBounds(bgLayout);
		roundLayout.scaleToBounds(bgLayout);
		
		checkBgLayout.scaleToBounds(bgLayout);
		checkLayout.scaleToBounds(checkBgLayout);
		tipLayout.scaleToBounds(bgLayout);
		titleLayout.scaleToBounds(bgLayout);
		lineLayout.scaleToBounds(bgLayout);
		// The divider is inset by lineLayout.leftMargin inside the panel and placed at y 0, to be
		// shifted in drawBg.
		mLineRect.set(bgLayout.leftMargin+lineLayout.leftMargin, 0, bgLayout.leftMargin+lineLayout.leftMargin+lineLayout.width, lineLayout.height);
		mAlertTitle.measure(bgLayout.leftMargin, 0, bgLayout.leftMargin+titleLayout.width, titleLayout.height);
		mContent.measure(bgLayout.leftMargin + textLayout.leftMargin, 0, bgLayout.leftMargin + textLayout.leftMargin + textLayout.width, textLayout.height);
		
		// Two buttons with three equal gaps: (430 - 2*200) / 3 = 10, so with the declared sizes
		// the left button spans 35 to 235 and the right spans 245 to 445.
		int buttonGap = (bgLayout.width - buttonLayout.width * 2)/3;
		mLeftButton.measure(bgLayout.leftMargin+buttonGap, 0, bgLayout.leftMargin+buttonGap+buttonLayout.width, buttonLayout.height);
		mRightButton.measure(bgLayout.leftMargin + buttonGap*2+buttonLayout.width, 0, bgLayout.leftMargin + buttonGap*2+buttonLayout.width*2, buttonLayout.height);
		
		mCheckBox.measure(bgLayout.leftMargin + checkBgLayout.leftMargin, 0, bgLayout.leftMargin + checkBgLayout.leftMargin + checkBgLayout.width, checkBgLayout.height);
		// The mark is centred in the frame: with integer division, (30 - 18) / 2 = 6 across and
		// (30 - 17) / 2 = 6 down.
		mCheckBox.setCheckSize(bgLayout.leftMargin + checkBgLayout.leftMargin + (checkBgLayout.width - checkLayout.width)/2, (checkBgLayout.height - checkLayout.height)/2, bgLayout.leftMargin + checkBgLayout.leftMargin + (checkBgLayout.width + checkLayout.width)/2, (checkBgLayout.height + checkLayout.height)/2);

		// The caption is placed from the checkbox's measured edges, so mCheckBox must be measured
		// before this line.
		mTip.measure(mCheckBox.getRightMargin() + tipLayout.leftMargin, mCheckBox.getTopMargin(), mCheckBox.getRightMargin() + tipLayout.leftMargin + tipLayout.width, mCheckBox.getBottomMargin());
		
		mLeftButton.setTextSize(buttonLayout.height * 0.4f);
		mRightButton.setTextSize(buttonLayout.height * 0.4f);
		
		// Message text scales with the text area width; the other sizes follow their own layout
		// heights.
		mContent.setTextSize(textLayout.width * 0.055f);
		mTip.setTextSize(tipLayout.height * 0.6f);
		mAlertTitle.setTextSize(titleLayout.height * 0.45f);
		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}
	
	@Override
	public void update(String command, Object argv) {
		// argv must be a non-null AlertParam; null throws at getMsg, and any other type fails the
		// cast.
		if (command.equalsIgnoreCase("setBubbleData")) {
			mAlertParam = (AlertParam) argv;
			mContent.setText(mAlertParam.getMsg());
			mLeftButton.setText(mAlertParam.getButton1());
			mRightButton.setText(mAlertParam.getButton2());
			
			// Visibility follows the flag each time, so a later AlertParam without the box hides
			// it again.
			mHasTip = mAlertParam.hasForbidBox();
			if(mHasTip){
				mCheckBox.setVisible(View.VISIBLE);
				mTip.setVisible(View.VISIBLE);
			}
			else{
				mCheckBox.setVisible(View.INVISIBLE);
				mTip.setVisible(View.INVISIBLE);
			}
			invalidate();
		}
		else if(command.equalsIgnoreCase("changeRight")){
			// argv must be a String; only the label changes, not the click listener.
			mRightButton.setText((String)argv);
			invalidate();
		}
		else if(command.equalsIgnoreCase("startDownload")){
			// The right button's click listener is cleared along with the relabel, so tapping it
			// no longer reaches the AlertParam listener.
			mRightButton.setText("开始下载");
			mRightButton.setOnElementClickListener(null);
		}
	}
}
