/*
 * Shows one row for another app version: a one-line title, an optional network icon, and either an
 * action button or a progress element, with a divider drawn along the bottom. update("content",
 * ...) stores the VersionInfo and calls judgePackageState. That method reads the package state and
 * the download node's progress to pick the button images and whether the button or the progress
 * element is shown. The click listener then acts on the cached mPackageState. onMeasure scales
 * every child layout from the 688x100 reference before placing elements, and onDraw shifts the
 * title right while the icon is visible.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import fm.qingting.framework.view.ButtonViewElement;
import fm.qingting.framework.view.NetImageViewElement;
import fm.qingting.framework.view.QtView;
import fm.qingting.framework.view.TextViewElement;
import fm.qingting.framework.view.ViewElement;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.zaojiaozimu.qtradio.R;

class UpgradeItemView extends QtView{
	
	/**
	 * Reference row of 688x100. The child layouts below are in these units and are rescaled from
	 * it in onMeasure.
	 */
	private final ViewLayout standardLayout=ViewLayout.createViewLayoutWithBoundsLT(688, 100, 688, 100, 0, 0,ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout lineLayout=standardLayout.createChildLT(688, 3,  30, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout titleLayout=standardLayout.createChildLT(480, 50, 30, 0,ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * The button and progress layouts share a size and left offset, so both sit in the same spot.
	 * judgePackageState shows one and hides the other.
	 */
	private final ViewLayout buttonLayout=standardLayout.createChildLT(132, 81, 520, 3,ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout processLayout=standardLayout.createChildLT(132, 81, 520, 10, ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * Only this layout's size and top offset are used. The icon's left edge comes from the title's
	 * left margin in onMeasure.
	 */
	private final ViewLayout iconLayout=standardLayout.createChildLT(70, 70, 5, 15, ViewLayout.SCALE_FLAG_SLTCW);
	
	private TextViewElement mTitle;
	private ButtonViewElement mButton;
	private UpgradeMainProcessElement mProcessElement;
	private NetImageViewElement mIcoNetImageViewElement;
	
	private VersionInfo mInfo;
	/**
	 * Cached by judgePackageState and read by the click listener. It is promoted to DOWNLOADED
	 * when progress reaches 100.
	 */
	private int mPackageState;
	
	public UpgradeItemView(Context context) {
		super(context);
		mTitle=new TextViewElement(context);
		mTitle.setColor(SkinManager.getTextColorNormal());
		mTitle.setMaxLineLimit(1);
		addElement(mTitle);
		
		mButton=new ButtonViewElement(context);
		addElement(mButton);
		mButton.setOnElementClickListener(new ViewElement.OnElementClickListener() {
			
			@Override
			public void onElementClick(ViewElement e) {
				// Clicks do nothing before content is set and while the progress element is
				// visible, that is, while a download is showing.
				if (mInfo!=null&&mProcessElement.getVisiblity()!=View.VISIBLE) {
					// installed: open, downloaded: install, clear or unknown: download
					switch (mPackageState){
					case OtherVersionInfo.PACKAGESTATE_INSTALLED:
						OtherVersionInfo.openActivity(mInfo.packageName);
						break;
					case OtherVersionInfo.PACKAGESTATE_DOWNLOADED:
						OtherVersionInfo.installApkByName(mInfo.getSubName());
						break;
					case OtherVersionInfo.PACKAGESTATE_CLEAR:
					case OtherVersionInfo.PACKAGESTATE_UNDEF:
						// Both start a download of the subpackage from the item's url.
						OtherVersionInfo.INSTANCE.downloadOtherVersion(getContext(), mInfo.getSubName(), mInfo.url);
						break;
					}
				}
			}
		});
		
		mProcessElement=new UpgradeMainProcessElement(context);
		addElement(mProcessElement);
		mProcessElement.setVisible(View.INVISIBLE);
		
		mIcoNetImageViewElement=new NetImageViewElement(context);
		addElement(mIcoNetImageViewElement);
		mIcoNetImageViewElement.setVisible(View.INVISIBLE);
	}
	private void drawLine(Canvas canvas){
		// The divider starts at the line layout's left margin and runs to full width, centred so
		// it ends at the bottom edge. At reference size, 100 - 3/2 = 99 is its centre.
		SkinManager.getInstance().drawHorizontalLine(canvas, lineLayout.leftMargin, standardLayout.width, standardLayout.height-lineLayout.height/2, lineLayout.height);	
	}
	/**
	 * mInfo must be non-null here, because both its name and its subpackage name are read.
	 */
	private void judgePackageState(boolean post){
		mPackageState=OtherVersionInfo.INSTANCE.getPackageState(mInfo.name);
		switch(mPackageState){
			case OtherVersionInfo.PACKAGESTATE_INSTALLED:
				mButton.setBackground(R.drawable.ug_btn_open_s, R.drawable.ug_btn_open);
				mProcessElement.setVisible(View.INVISIBLE);
				mButton.setVisible(View.VISIBLE);
				break;
			case OtherVersionInfo.PACKAGESTATE_DOWNLOADED:
				mButton.setBackground(R.drawable.ug_btn_install_s, R.drawable.ug_btn_install);
				mProcessElement.setVisible(View.INVISIBLE);
				mButton.setVisible(View.VISIBLE);
				break;
			case OtherVersionInfo.PACKAGESTATE_CLEAR:
			case OtherVersionInfo.PACKAGESTATE_UNDEF:
			{
				// While a download of the subpackage runs, its progress decides the display. A
				// null progress falls back to the download button.
				if (InfoManager.getInstance().root().mOvDownloadNode.isDownloading(mInfo.getSubName())) {
					Object processObj=InfoManager.getInstance().root().mOvDownloadNode.quaryProcess(mInfo.getSubName());
					if (processObj==null) {
						mButton.setBackground(R.drawable.ug_btn_download_s, R.drawable.ug_btn_download);
						mProcessElement.setVisible(View.INVISIBLE);
						mButton.setVisible(View.VISIBLE);
					}else{
						int process=(Integer)processObj;
						if (process==100) {//下载完成
							// Moves to downloaded so a click installs instead of downloading again.
							mPackageState=OtherVersionInfo.PACKAGESTATE_DOWNLOADED;
							mButton.setBackground(R.drawable.ug_btn_install_s, R.drawable.ug_btn_install);
							mProcessElement.setVisible(View.INVISIBLE);
							mButton.setVisible(View.VISIBLE);
						}else{
							// Progress is in percent, so 45 becomes 0.45 for the progress element.
							mProcessElement.setProcess(process/100f);
							mProcessElement.setVisible(View.VISIBLE);
							mButton.setVisible(View.INVISIBLE);
						}
					}
				}else{
					mButton.setBackground(R.drawable.ug_btn_download_s, R.drawable.ug_btn_download);
					mButton.setVisible(View.VISIBLE);
					mProcessElement.setVisible(View.INVISIBLE);
				}
			}
			break;
			
		}
	}
	@Override
	protected void onDraw(Canvas canvas){
		// The icon is drawn at the title's left margin, so the title is shifted past the icon's
		// right edge to avoid overlapping it.
		if (mIcoNetImageViewElement.getVisiblity()==View.VISIBLE) {
			mTitle.setTranslationX(iconLayout.getRight());
		}else{
			mTitle.setTranslationX(0);
		}
		// The divider is painted before super.onDraw, so the elements draw over it.
		drawLine(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The root layout must be scaled first, because each child layout scales from it.
		standardLayout.scaleToBounds(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		lineLayout.scaleToBounds(standardLayout);
		titleLayout.scaleToBounds(standardLayout);
		buttonLayout.scaleToBounds(standardLayout);
		processLayout.scaleToBounds(standardLayout);
		iconLayout.scaleToBounds(standardLayout);
		
		// Centres the title vertically. At reference size, a 50-high title in a 100-high row spans
		// 25 to 75.
		mTitle.measure(titleLayout.leftMargin, (standardLayout.height-titleLayout.height)/2, titleLayout.getRight(), (standardLayout.height+titleLayout.height)/2);
		// Text is 60% of the title height, 30 units at reference size.
		mTitle.setTextSize(titleLayout.height*.6f);
		mButton.measure(buttonLayout);
		
		mProcessElement.measure(processLayout);
		mIcoNetImageViewElement.measure(titleLayout.leftMargin, iconLayout.topMargin, titleLayout.leftMargin+iconLayout.width, iconLayout.getBottom());
		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}
	/**
	 * Only the "content" id is handled, case-insensitively. content must be a VersionInfo, or the
	 * cast throws.
	 */
	public void update(String id, Object content){
		if (id.equalsIgnoreCase("content")) {
			mInfo=(VersionInfo)content;
			judgePackageState(false);
			mTitle.setText(mInfo.name, true);
			// A null or empty icon URL hides the icon, which also resets the title shift on the
			// next draw.
			if (mInfo.mIcon!=null&&mInfo.mIcon.length()>0) {
				mIcoNetImageViewElement.setImageUrl(mInfo.mIcon);
				mIcoNetImageViewElement.setVisible(View.VISIBLE);
			}else{
				mIcoNetImageViewElement.setVisible(View.INVISIBLE);
			}
		}
	}
}
