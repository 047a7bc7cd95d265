/*
 * Header view that shows the banner entry's image with one action button and a progress bar. The
 * button face and its click action follow mPackageState: download when clear, open when installed,
 * install when downloaded. Each click also sends a statistics message. update commands drive the
 * view: setData loads the image and state from OtherVersionInfo, packageChanged re-reads the
 * state, and the download commands swap the button for the progress bar and back.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;

import fm.qingting.framework.view.ButtonViewElement;
import fm.qingting.framework.view.NetImageViewElement;
import fm.qingting.framework.view.QtView;
import fm.qingting.framework.view.ViewElement;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

class UpgradeHeadView extends QtView {
	private NetImageViewElement mBgElement;
	private ButtonViewElement mBtnElement;
	private UpgradeMainProcessElement mProcessElement;
	/**
	 * Design size is 688x532. The children are placed in these units, for example the button at
	 * left 296, top 369, size 387x125, and rescaled in onMeasure.
	 */
	private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(688, 532, 688, 532, 0, 0, ViewLayout.FILL);
	private final ViewLayout buttonLayout = standardLayout.createChildLT(387, 125, 296, 369, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout processLayout = standardLayout.createChildLT(356, 53, 312, 410, ViewLayout.SCALE_FLAG_SLTCW);

	/**
	 * Starts as CLEAR, so a click before setData starts a download.
	 */
	private int mPackageState = OtherVersionInfo.PACKAGESTATE_CLEAR;

	public UpgradeHeadView(Context context) {
		super(context);
		int id = hashCode();
		mBgElement = new NetImageViewElement(context);
		mBgElement.setDefaultImageRes(R.drawable.upgrade_bg);
		addElement(mBgElement, id);

		mProcessElement = new UpgradeMainProcessElement(context);
		addElement(mProcessElement);
		mProcessElement.setVisible(INVISIBLE);

		ViewElement.OnElementClickListener listener = new ViewElement.OnElementClickListener() {
			@Override
			public void onElementClick(ViewElement elem) {
				// ignore clicks while a download is in progress
				if (mProcessElement.getVisiblity() != VISIBLE) {
					VersionInfo version = OtherVersionInfo.INSTANCE.getBannerVersionInfo();
					if (version != null) {
						// UNDEF is handled like CLEAR, though getPackageState never returns it.
						switch (mPackageState) {
						case OtherVersionInfo.PACKAGESTATE_UNDEF:
							OtherVersionInfo.INSTANCE.downloadOtherVersion(getContext(), version.getSubName(), version.url);
							QTMSGManage.getInstance().sendStatistcsMessage("downloadmainversion");
							break;
						case OtherVersionInfo.PACKAGESTATE_INSTALLED:
							OtherVersionInfo.openActivity(version.packageName);
							QTMSGManage.getInstance().sendStatistcsMessage("openmainversion");
							break;
						case OtherVersionInfo.PACKAGESTATE_DOWNLOADED:
							OtherVersionInfo.installApkByName(version.getSubName());
							QTMSGManage.getInstance().sendStatistcsMessage("installmainversion");
							break;
						case OtherVersionInfo.PACKAGESTATE_CLEAR:
							OtherVersionInfo.INSTANCE.downloadOtherVersion(getContext(), version.getSubName(), version.url);
							QTMSGManage.getInstance().sendStatistcsMessage("downloadmainversion");
							break;
						}						
					}
				}
			}
		};
		// The background and the button share one listener, so tapping either triggers the same
		// action.
		mBgElement.setOnElementClickListener(listener);

		mBtnElement = new ButtonViewElement(context);
		addElement(mBtnElement, id);
		mBtnElement.setOnElementClickListener(listener);
	}

	private void judgePackageState(String name, boolean forced) {
		// A name with no recorded state reads as CLEAR. UNDEF leaves the button face unchanged.
		mPackageState = OtherVersionInfo.INSTANCE.getPackageState(name);
		switch (mPackageState) {
		case OtherVersionInfo.PACKAGESTATE_INSTALLED:
			mBtnElement.setBackground(R.drawable.upgrade_btn_open_s, R.drawable.upgrade_btn_open);
			break;
		case OtherVersionInfo.PACKAGESTATE_DOWNLOADED:
			mBtnElement.setBackground(R.drawable.upgrade_btn_install_s, R.drawable.upgrade_btn_install);
			break;
		case OtherVersionInfo.PACKAGESTATE_CLEAR:
			mBtnElement.setBackground(R.drawable.upgrade_btn_download_s, R.drawable.upgrade_btn_download);
			break;
		case OtherVersionInfo.PACKAGESTATE_UNDEF:
			break;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// The order matters: the child layouts scale from standardLayout's new size, so it must be
		// scaled first.
		standardLayout.scaleToBounds(w, h);
		buttonLayout.scaleToBounds(standardLayout);
		mBgElement.measure(standardLayout);
		mBtnElement.measure(buttonLayout);
		processLayout.scaleToBounds(standardLayout);
		mProcessElement.measure(processLayout);
		setMeasuredDimension(standardLayout.width, standardLayout.height);
	}

	@Override
	public void update(String command, Object argv) {
		if (command.equalsIgnoreCase("startDownload")) {
			// The button is hidden while the bar shows. Background clicks still fire, but the
			// visibility check in the listener ignores them.
			mProcessElement.setProcess(0f);
			mProcessElement.setVisible(VISIBLE);
			mBtnElement.setVisible(INVISIBLE);
		} else if (command.equalsIgnoreCase("downloadprocess")) {
			VersionInfo version = OtherVersionInfo.INSTANCE.getBannerVersionInfo();
			if (version != null) {
				Object process = InfoManager.getInstance().root().mOvDownloadNode.quaryProcess(version.getSubName());
				if (process != null) {
					// The value is read as a percentage: 45 becomes 0.45f. A null value leaves the
					// bar as it was.
					int procInt = ((Integer) process).intValue();
					float procf = procInt / 100f;
					mProcessElement.setProcess(procf);
				}
			}
		} else if (command.equalsIgnoreCase("downloadcomplete")) {
			mProcessElement.setVisible(INVISIBLE);
			mBtnElement.setVisible(VISIBLE);
			mBtnElement.setBackground(R.drawable.upgrade_btn_install_s, R.drawable.upgrade_btn_install);
			// The state is set locally without rescanning the file system, so a click now
			// installs.
			mPackageState = OtherVersionInfo.PACKAGESTATE_DOWNLOADED;
		} else if (command.equalsIgnoreCase("downloadfailed")) {
			mProcessElement.setVisible(INVISIBLE);
			mBtnElement.setVisible(VISIBLE);
			mBtnElement.setBackground(R.drawable.upgrade_btn_download_s, R.drawable.upgrade_btn_download);
			// Reset to CLEAR so the next click retries the download.
			mPackageState = OtherVersionInfo.PACKAGESTATE_CLEAR;
		} else if (command.equalsIgnoreCase("packageChanged")) {
			VersionInfo version = OtherVersionInfo.INSTANCE.getBannerVersionInfo();
			if (version != null) {
				// Only the state is refreshed here. The banner image stays as it was.
				judgePackageState(version.name, true);
			}
		} else if (command.equalsIgnoreCase("setData")) {
			VersionInfo version = OtherVersionInfo.INSTANCE.getBannerVersionInfo();
			if (version != null) {
				mBgElement.setImageUrl(version.mBanner);
				judgePackageState(version.name, true);
			}
		}
	}

}
