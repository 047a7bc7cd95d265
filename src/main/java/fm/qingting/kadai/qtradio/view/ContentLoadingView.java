/*
 * Holds one loading element on a 480 by 459 design that is scaled to the space given, and places
 * the element in the middle of it.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;

import fm.qingting.framework.view.QtView;
import fm.qingting.framework.view.ViewLayout;

/**
 * The spinner shown, centred, while content loads.
 */
public class ContentLoadingView extends QtView {
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 459, 480, 459, 0, 0,
            ViewLayout.FILL);
    /**
     * A 40-unit square set 220 units from the left of the 480-unit design, which leaves 220 units
     * on the right as well, so it is centred across.
     */
    private final ViewLayout loadingLayout = standardLayout.createChildLT(40, 40, 220, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final LoadingViewElement mLoading;

    public ContentLoadingView(Context context) {
        super(context);
        mLoading = new LoadingViewElement(context);
        addElement(mLoading);
    }

    /**
     * The view is made visible before the element starts, so a view that was hidden shows the
     * spinner again.
     */
    public void startLoading() {
        setVisibility(VISIBLE);
        mLoading.startLoading();
    }

    public void stopLoading() {
        mLoading.stopLoading();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        standardLayout.scaleToBounds(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        loadingLayout.scaleToBounds(standardLayout);
        // The design's top offset of 0 is replaced by half of the leftover height, which centres
        // the spinner from top to bottom.
        int top = (standardLayout.height - loadingLayout.height) / 2;
        mLoading.measure(loadingLayout.leftMargin, top, loadingLayout.getRight(), top + loadingLayout.height);
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }
}
