/*
 * A popup container with an UpgradeSectionView at the top and an arrow image directly below it,
 * laid out on a 720x1200 reference. A touch-down below the section view's measured height
 * dispatches "cancelPop" and is consumed, while other touches reach the children. Only
 * "setBubbleData" updates are forwarded to the section view.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.zaojiaozimu.qtradio.R;

public class UpgradePopView extends ViewGroupViewImpl {

    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(720, 1200, 720, 1200, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    /**
     * The arrow is horizontally centred: 306 + 108/2 = 360, which is half of 720.
     */
    private final ViewLayout arrowLayout = standardLayout.createChildLT(108, 36, 306, 0, ViewLayout.SCALE_FLAG_SLTCW);

    private UpgradeSectionView mSectionView;
    private ImageView mArrow;

    public UpgradePopView(Context context) {
        super(context);
        mSectionView = new UpgradeSectionView(context);
        this.addView(mSectionView);
        
        mArrow=new ImageView(context);
        mArrow.setBackgroundResource(R.drawable.upgrade_arrow);
        this.addView(mArrow);
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A touch-down below the section view, including on the arrow, counts as outside and
		// closes the popup.
		if (event.getAction()==MotionEvent.ACTION_DOWN&&event.getY()>mSectionView.getMeasuredHeight()) {
			dispatchActionEvent("cancelPop", null);
			return true;
		}else{
			return super.dispatchTouchEvent(event);
		}
		
	}
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
        // The section view gets the full scaled width and its own measured height.
        mSectionView.layout(0, 0, standardLayout.width, mSectionView.getMeasuredHeight());
        // The arrow's top is the section view's bottom, so the two touch.
        mArrow.layout(arrowLayout.leftMargin, mSectionView.getMeasuredHeight(), arrowLayout.getRight(), mSectionView.getMeasuredHeight()+arrowLayout.height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The root layout is scaled before the arrow layout, which derives from it.
    	standardLayout.scaleToBounds(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        standardLayout.measureView(mSectionView);
        arrowLayout.scaleToBounds(standardLayout);
        arrowLayout.measureView(mArrow);
        
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }
    @Override
    public void update(String type, Object para) {
        if (type.equalsIgnoreCase("setBubbleData")) {
            mSectionView.update(type, para);
        }
    }
}
