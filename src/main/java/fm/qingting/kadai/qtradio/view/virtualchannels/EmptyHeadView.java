package fm.qingting.kadai.qtradio.view.virtualchannels;

import android.content.Context;
import android.view.View;

/**
 * The list's first row, left empty: it keeps the programs below the cover until the cover slides
 * up, cover height less the operate strip, 269 - 70 = 199 design units.
 */
public class EmptyHeadView extends View {
    public EmptyHeadView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the 199/480 ratio: 480 px wide gives 199 px, and 720 gives 298.5, rounded to 299.
        setMeasuredDimension(width, Math.round(width * 199f / 480));
    }
}
