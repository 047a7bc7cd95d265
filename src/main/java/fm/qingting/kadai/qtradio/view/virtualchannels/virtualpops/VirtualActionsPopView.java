/*
 * Shows a modal panel of action buttons for one content node and reports which one the user taps.
 * `update("setBubbleData")` stores the node and fills the action list with share and download,
 * then asks for a new layout. `onMeasure` scales a 480×800 reference layout to the view size and
 * builds the background and button rectangles, which `onDraw` uses to paint a rounded panel, a
 * title and one button per action. `onTouchEvent` maps touches to rows: a press outside the panel
 * sends `"cancelPop"`, and a release on the same row that was pressed sends that action's type
 * together with the node.
 */
package fm.qingting.kadai.qtradio.view.virtualchannels.virtualpops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.AlbumNode;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.List;

public class VirtualActionsPopView extends ViewImpl {

    /**
     * Each constant supplies the label drawn on its button and the type string sent to listeners
     * and to the statistics message.
     */
    private enum PopAction {
        SHARE, DOWNLOAD, GROUP;
        public String getName() {
            String name = "收藏";
            switch (this) {
                case SHARE:
                    name = "分享";
                    break;
                case DOWNLOAD:
                    name = "下载";
                    break;
                case GROUP:
                    name = "群";
                    break;
            }
            return name;
        }

        public String getType() {
            String type = "collection";
            switch (this) {
                case SHARE:
                    type = "shareChoose";
                    break;
                case DOWNLOAD:
                    type = "download";
                    break;
                case GROUP:
                    type = "group";
                    break;
            }
            return type;
        }
    }

    /**
     * Sizes are in units of a 480×800 reference screen and are rescaled in `onMeasure`. Each row
     * is 450×77 with a 15-unit side margin, and each button image is 436×70, inset 7 units from
     * the row's left edge.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0, ViewLayout.FILL);
    private final ViewLayout itemLayout = standardLayout.createChildLT(450, 77, 15, 200, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout buttonLayout = itemLayout.createChildLT(436, 70, 7, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout nameLayout = itemLayout.createChildLT(300, 30, 80, 0, ViewLayout.SCALE_FLAG_SLTCW);
    /**
     * Its width and height serve as the x and y corner radii of the background.
     */
    private final ViewLayout roundLayout = itemLayout.createChildLT(4, 4, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);

    private final ViewLayout titleLayout = itemLayout.createChildLT(450, 40, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);

    private Paint bgPaint = new Paint();
    private Paint mPaint = new Paint();
    private Paint mNamePaint = new Paint();
    private TextPaint mTitlePaint = new TextPaint();

    /**
     * Holds the latest Y of the gesture, because `ACTION_MOVE` overwrites it as well as
     * `ACTION_DOWN`.
     */
    private float ondownPositionY = 0;
    private List<PopAction> functions = new ArrayList<PopAction>();
    /**
     * Index into `functions` of the highlighted row; -1 means none.
     */
    private int selectedIndex = -1;
    /**
     * True while the current gesture can still select a row on release. Leaving the panel or
     * sliding onto another row clears it.
     */
    private boolean mInTouchMode = false;
    private Rect textBound = new Rect();
    private Rect mButtonRect = new Rect();
    private RectF mBgRect = new RectF();
    private Node mNode;
    private float touchX = 0;
    private DrawFilter filter;

    public VirtualActionsPopView(Context context) {
        super(context);
        mNamePaint.setColor(SkinManager.getTextColorNormal());
        mTitlePaint.setColor(SkinManager.getTextColorNormal());
        bgPaint.setColor(SkinManager.getPopBgColor());
        filter = SkinManager.getInstance().getDrawFilter();
    }

    /**
     * The bounds check drops -1, which comes from a press on the title, and any index past the
     * last action.
     */
    private void dispatchSelectEvent() {
        if (functions != null && functions.size() > selectedIndex && selectedIndex >= 0) {
            String type = functions.get(selectedIndex).getType();
            QTMSGManage.getInstance().sendStatistcsMessage("VirtualProgramPopClick",
                    type);
            if (type != null && type.equalsIgnoreCase("download")) {
                QTMSGManage.getInstance().sendStatistcsMessage("downloadclick",
                        "programpop");
            }
            dispatchActionEvent(type, mNode);
        }
    }

    private void drawBg(Canvas canvas) {
        canvas.drawRoundRect(mBgRect, roundLayout.width, roundLayout.height, bgPaint);
    }

    /**
     * `mButtonRect` is kept at row-relative Y (top 7, bottom 77 at reference size). It is shifted
     * to `rectTop` to draw and then shifted back, so every call starts from the same rectangle.
     */
    private void drawButton(Canvas canvas, PopAction function, int rectTop, int rectBottom, boolean isSelected) {
        Bitmap buttonBitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this,
                isSelected ? R.drawable.popbutton_s : R.drawable.popbutton);
        mButtonRect.offset(0, rectTop);
        canvas.drawBitmap(buttonBitmap, null, mButtonRect, mPaint);
        mButtonRect.offset(0, -rectTop);
        String name = function.getName();
        mNamePaint.getTextBounds(name, 0, name.length(), textBound);
        // The text is centred in the whole row. Because `textBound.top` is negative, subtracting
        // top and bottom places the baseline so the glyphs' vertical centre sits at
        // (rectTop+rectBottom)/2.
        canvas.drawText(name, (standardLayout.width - textBound.width()) / 2, (rectTop + rectBottom - textBound.top - textBound.bottom) / 2,
                mNamePaint);
    }

    /**
     * The title is cut with an ellipsis to the row width. It is centred within the 47 reference
     * units above the first button image: the 40-unit title band plus the 7-unit gap at the top of
     * the first row.
     */
    private void drawTitle(Canvas canvas) {
        String title = TextUtils.ellipsize(
                getTitle(),
                mTitlePaint,
                itemLayout.width - titleLayout.leftMargin,
                TextUtils.TruncateAt.END).toString();
        mTitlePaint.getTextBounds(title, 0, title.length(), textBound);
        canvas.drawText(title, (standardLayout.width - textBound.width()) / 2, getBgTop() + (itemLayout.height
                - buttonLayout.height + titleLayout.height - textBound.top - textBound.bottom) / 2, mTitlePaint);
    }

    /**
     * Both rectangles depend on the scaled layouts and on `functions.size()`, so this runs only
     * from `onMeasure`. That is why `update` has to request a layout.
     */
    private void generateRect() {
        mBgRect.set(itemLayout.leftMargin, getBgTop(), standardLayout.width - itemLayout.leftMargin, getBgBottom());
        mButtonRect.set(itemLayout.leftMargin + buttonLayout.leftMargin, itemLayout.height - buttonLayout.height, itemLayout.leftMargin
                + buttonLayout.leftMargin + buttonLayout.width, itemLayout.height);
    }

    /**
     * The panel is vertically centred. At reference size with two actions: top =
     * (800-40-154-77+70)/2 = 299 and bottom = (800+40+154+77-70)/2 = 500. This gives a height of
     * 201, which is the title (40), two rows (154) and one 7-unit gap.
     */
    private int getBgBottom() {
        return (standardLayout.height + titleLayout.height + itemLayout.height * functions.size() + itemLayout.height - buttonLayout.height) / 2;
    }

    private int getBgTop() {
        return (standardLayout.height - titleLayout.height - itemLayout.height * functions.size() - itemLayout.height + buttonLayout.height) / 2;
    }

    /**
     * Chooses the cast from `nodeName`. A null node or any other node type gives an empty title.
     */
    private String getTitle() {
        return mNode == null ? "" : mNode.nodeName.equalsIgnoreCase("program") ? ((ProgramNode) mNode).title
                : mNode.nodeName.equalsIgnoreCase("ondemandprogram") ? ((OnDemandProgramNode) mNode).title : mNode.nodeName
                        .equalsIgnoreCase("channel") ? ((ChannelNode) mNode).name : mNode.nodeName.equalsIgnoreCase("album") ? ((AlbumNode) mNode).title
                        : "";
    }

    @Override
    public void close(boolean animation) {
        // Drops the bitmaps cached under this view through `getResourceCache` before closing.
        BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
        super.close(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no actions there is nothing to lay out, so nothing is drawn.
        if (functions == null || functions.size() == 0)
            return;
        canvas.save();
        canvas.setDrawFilter(filter);
        drawBg(canvas);
        drawTitle(canvas);
        // Row i spans from bgTop+40+77·i to bgTop+40+77·(i+1) at reference size. Only the row at
        // `selectedIndex` uses the pressed bitmap.
        for (int i = 0, count = functions.size(); i < count; i++) {
            drawButton(canvas, functions.get(i), getBgTop() + titleLayout.height + itemLayout.height * i, getBgTop() + titleLayout.height
                    + itemLayout.height * (i + 1), selectedIndex == i);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // Parents are scaled before their children because each child scales from its parent's new
        // size. The text sizes and rectangles then use the scaled values.
        standardLayout.scaleToBounds(w, h);
        itemLayout.scaleToBounds(standardLayout);
        buttonLayout.scaleToBounds(itemLayout);
        nameLayout.scaleToBounds(itemLayout);
        roundLayout.scaleToBounds(itemLayout);
        titleLayout.scaleToBounds(itemLayout);
        mNamePaint.setTextSize(nameLayout.height * 0.75f);
        mTitlePaint.setTextSize(titleLayout.height * 0.5f);
        generateRect();
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                ondownPositionY = event.getY();
                // The horizontal test uses the row width centred on the view. At reference size, X
                // must be within 15..465 and Y within `getBgTop()`..`getBgBottom()`.
                if (touchX < (standardLayout.width - itemLayout.width) / 2 || touchX > (standardLayout.width + itemLayout.width) / 2
                        || ondownPositionY < getBgTop() || ondownPositionY > getBgBottom()) {
                    mInTouchMode = false;
                    dispatchActionEvent("cancelPop", null);
                } else {
                    mInTouchMode = true;
                    // Example at reference size with two actions: Y=350 gives (350-299-40)/77 = 0
                    // (share), and Y=430 gives 91/77 = 1 (download). Y in the last 7 units above
                    // the bottom gives 2, which `dispatchSelectEvent` ignores.
                    selectedIndex = ondownPositionY < getBgTop() + titleLayout.height ? -1 : (int) ((ondownPositionY - getBgTop() - titleLayout.height)
                            / itemLayout.height);
                    if (selectedIndex > -1) {
                        invalidate();
                    }
                }
                break;
            // The action fires only on release of a gesture still being tracked. The highlight is
            // then cleared whether or not an action was sent.
            case MotionEvent.ACTION_UP:
                if (mInTouchMode) {
                    dispatchSelectEvent();
                    selectedIndex = -1;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInTouchMode) {
                    touchX = event.getX();
                    ondownPositionY = event.getY();
                    // Sliding out of the panel, or onto a different row than the one pressed, ends
                    // tracking, so a drag never selects a second row. A press on the title (index
                    // -1) is not re-checked while it moves inside the panel.
                    if (touchX < (standardLayout.width - itemLayout.width) / 2 || touchX > (standardLayout.width + itemLayout.width) / 2
                            || ondownPositionY < getBgTop() || ondownPositionY > getBgBottom()) {
                        mInTouchMode = false;
                        if (selectedIndex > -1) {
                            selectedIndex = -1;
                            invalidate();
                        }
                    } else if (selectedIndex > -1) {
                        int index = ondownPositionY < getBgTop() + titleLayout.height ? -1 : (int) ((ondownPositionY - getBgTop() - titleLayout.height)
                                / itemLayout.height);
                        if (index != selectedIndex) {
                            mInTouchMode = false;
                            selectedIndex = -1;
                            invalidate();
                        }
                    }
                }
                break;
            // Only the highlight is cleared here; no action is sent.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (selectedIndex > -1) {
                    selectedIndex = -1;
                    invalidate();
                }
                break;

        }
        // Every event is consumed so the view keeps receiving the rest of each gesture, including
        // touches outside the panel.
        return true;
    }

    @Override
    public void update(String type, Object arg) {
        // Other update types are ignored. The list is cleared before refilling, so repeated calls
        // do not add duplicate buttons.
        if (type.equalsIgnoreCase("setBubbleData")) {
            mNode = (Node) arg;
            functions.clear();
            functions.add(PopAction.SHARE);
            functions.add(PopAction.DOWNLOAD);
            requestLayout();
        }
    }
}
