/*
 * Builds a launch screen from a logo, a slogan image, a third image (spView) and two centred white
 * text lines on a dark background, all placed through a tree of ViewLayout boxes defined in a 480
 * by 800 design space. The constructor declares the boxes and then creates the child views.
 * onMeasure scales every box to the size the parent offers, parents before children, then measures
 * each child. onLayout places each child inside its box, relative to the area box that contains
 * it. Text sizes come from the scaled box heights, so they only reach their final values once
 * onMeasure has run.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.zaojiaozimu.qtradio.R;

public class LaunchView extends ViewGroupViewImpl {
    private ImageView logoView;
    private ImageView sloganView;
    private ImageView spView;
    private TextView versionView;
    private TextView copyrightView;

    public LaunchView(Context context) {
        super(context);

        // 初始化布局
        standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800,
                480, 800, 0, 0, ViewLayout.FILL);
        // Offsets are in design units and centre each element: the logo at x 95 with width 290
        // leaves 95 on each side of 480.
        logoLayout = standardLayout.createChildLT(290, 114, 95, 150,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
        centerAreaLayout = standardLayout.createChildLT(480, 130, 0, 480,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
        // Children of centerAreaLayout use coordinates relative to that area, so a y of 0 means
        // the top of the band that starts at design y 480. The slogan at x 132 with width 216
        // leaves 132 on each side, so it is centred.
        sloganLayout = centerAreaLayout.createChildLT(216, 28, 132, 0,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
        spLayout = centerAreaLayout.createChildLT(470, 14, 5, 45,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
        loadingLayout = centerAreaLayout.createChildLT(40, 40, 220, 90,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);

        bottomAreaLayout = standardLayout.createChildLT(480, 70, 0, 720,
                ViewLayout.CW | ViewLayout.LB | ViewLayout.SLB);
        versionLayout = bottomAreaLayout.createChildLT(480, 30, 0, 0,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
        copyrightLayout = bottomAreaLayout.createChildLT(480, 30, 0, 40,
                ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);

        buildView();
    }

    private void buildView() {
        setBackgroundColor(0xff151a1c);// 深色背景
        logoView = new ImageView(getContext());
        logoView.setImageResource(R.drawable.logo_03);
        // FIT_XY stretches the logo to fill its scaled box exactly, ignoring the image's aspect
        // ratio.
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(logoView);

        spView = new ImageView(getContext());
        spView.setImageResource(R.drawable.fg_1);
        addView(spView);

        sloganView = new ImageView(getContext());
        sloganView.setImageResource(R.drawable.image_24);
        addView(sloganView);

        versionView = new TextView(getContext());
        versionView.setTextColor(Color.WHITE);
        versionView.setSingleLine();
        versionView.setGravity(Gravity.CENTER);
        versionView.setText(R.string.version);
        addView(versionView);

        copyrightView = new TextView(getContext());
        copyrightView.setTextColor(Color.WHITE);
        copyrightView.setSingleLine();
        copyrightView.setGravity(Gravity.CENTER);
        copyrightView.setText(R.string.copyright);
        addView(copyrightView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        logoLayout.layoutView(logoView);
        // The second argument is the enclosing area box that these children's offsets are relative
        // to. The logo is placed without one because its offsets are relative to the whole view.
        sloganLayout.layoutView(sloganView, centerAreaLayout);
        spLayout.layoutView(spView, centerAreaLayout);
        versionLayout.layoutView(versionView, bottomAreaLayout);
        copyrightLayout.layoutView(copyrightView, bottomAreaLayout);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Every other box is scaled from this root, so it must be scaled first. After it, each box
        // is scaled against its own parent, which must already hold its scaled size.
        standardLayout.scaleToBounds(widthSize, heightSize);
        // 屏幕比例适应
        logoLayout.scaleToBounds(standardLayout);
        centerAreaLayout.scaleToBounds(standardLayout);
        sloganLayout.scaleToBounds(centerAreaLayout);
        spLayout.scaleToBounds(centerAreaLayout);
        loadingLayout.scaleToBounds(centerAreaLayout);

        bottomAreaLayout.scaleToBounds(standardLayout);
        versionLayout.scaleToBounds(bottomAreaLayout);
        copyrightLayout.scaleToBounds(bottomAreaLayout);
        logoLayout.measureView(logoView);
        sloganLayout.measureView(sloganView);
        spLayout.measureView(spView);
        versionLayout.measureView(versionView);
        copyrightLayout.measureView(copyrightView);
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) (versionLayout.height * 0.7));
        copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) (copyrightLayout.height * 0.6));
        // The view reports the size of the scaled root box.
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    // Private layouts

    private ViewLayout standardLayout;
    // 左上角logo位置
    private ViewLayout logoLayout;
    private ViewLayout bottomAreaLayout;
    // 中间标语部分位置
    private ViewLayout centerAreaLayout;
    // 左上角logo下文字位置
    private ViewLayout sloganLayout;// 132 216
    private ViewLayout spLayout;
    // loading位置
    private ViewLayout loadingLayout;
    // 下方版本号位置
    private ViewLayout versionLayout;
    // 下方版权信息位置
    private ViewLayout copyrightLayout;

}
