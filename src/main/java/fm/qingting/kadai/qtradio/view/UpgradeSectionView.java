/*
 * Holds a banner view and, stacked under it, one row view for each app that OtherVersionInfo
 * lists. The rows are filled when the pop-up hands over its data ("setBubbleData"), and refilled
 * on each event from the download node and on each package change. The width follows the width
 * given, with the content at 688/720 of it and centred. The height is the banner's plus the rows',
 * capped at the height given. Both listeners are registered at creation and removed in close.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.kadai.qtradio.AppInstallReceiver;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.InfoManager;

/**
 * The recommended apps: the banner app over a row for each other app, 688 of the pop-up's 720
 * design units wide. It is as tall as its content, and passes download progress and package
 * changes on to the banner and the rows.
 */
public class UpgradeSectionView extends ViewGroupViewImpl implements IEventHandler,
        AppInstallReceiver.OnPackageChangeListener {
    private final UpgradeHeadView mHead;
    private final List<UpgradeItemView> mRows = new ArrayList<UpgradeItemView>();

    public UpgradeSectionView(Context context) {
        super(context);
        setBackgroundColor(SkinManager.getPopBgColor());
        mHead = new UpgradeHeadView(context);
        addView(mHead);
        // These listeners hold this view until close removes them.
        InfoManager.getInstance().root().mOvDownloadNode.addListener(this);
        OtherVersionInfo.INSTANCE.addPackageChangeListener(this);
    }

    /** Shows the apps OtherVersionInfo holds now. */
    private void refresh() {
        mHead.update("setData", null);
        List<VersionInfo> versions = OtherVersionInfo.INSTANCE.getOtherVersionInfos();
        // Rows are reused: extra rows at the end are removed and missing ones added, so the count
        // matches the list; then each row gets its app.
        while (mRows.size() > versions.size()) {
            removeView(mRows.remove(mRows.size() - 1));
        }
        while (mRows.size() < versions.size()) {
            UpgradeItemView row = new UpgradeItemView(getContext());
            mRows.add(row);
            addView(row);
        }
        for (int i = 0; i < versions.size(); i++) {
            mRows.get(i).update("content", versions.get(i));
        }
        // The row count may have changed, so layout runs again.
        requestLayout();
    }

    @Override
    public void update(String key, Object value) {
        if (key.equalsIgnoreCase("setBubbleData")) {
            refresh();
        }
    }

    @Override
    public void onEvent(Object sender, String type, Object subName) {
        // Only events for the banner app's file name reach the banner; the rows are refreshed on
        // every event.
        if (OtherVersionInfo.INSTANCE.isBannerVersion((String) subName)) {
            mHead.update(type, subName);
        }
        refreshRows();
    }

    private void refreshRows() {
        List<VersionInfo> versions = OtherVersionInfo.INSTANCE.getOtherVersionInfos();
        // Stops at the shorter of the rows and the apps, so apps added since the last refresh get
        // no row until the next "setBubbleData".
        for (int i = 0; i < mRows.size() && i < versions.size(); i++) {
            mRows.get(i).update("content", versions.get(i));
        }
    }

    @Override
    public void onPackageChanged() {
        mHead.update("packageChanged", null);
        refreshRows();
    }

    @Override
    public void close(boolean animated) {
        InfoManager.getInstance().root().mOvDownloadNode.removeListener(this);
        OtherVersionInfo.INSTANCE.removeListener(this);
        super.close(animated);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 720 gives 688 of content and a banner 532 high; a width of 360 gives 344 and
        // 266.
        int inner = width * 688 / 720;
        int height = inner * 532 / 688;
        mHead.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        for (UpgradeItemView row : mRows) {
            // Rows are measured at the content width with no height limit, so each takes its own
            // height.
            row.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        // The height is the banner's plus the rows', but never more than the height on offer.
        setMeasuredDimension(width, Math.min(height, MeasureSpec.getSize(heightMeasureSpec)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content is centred: a width of 720 with 688 of content leaves 16 pixels on each
        // side.
        int left = (r - l - mHead.getMeasuredWidth()) / 2;
        mHead.layout(left, 0, left + mHead.getMeasuredWidth(), mHead.getMeasuredHeight());
        // Rows stack directly under the banner in list order.
        int top = mHead.getMeasuredHeight();
        for (UpgradeItemView row : mRows) {
            row.layout(left, top, left + row.getMeasuredWidth(), top + row.getMeasuredHeight());
            top += row.getMeasuredHeight();
        }
    }
}
