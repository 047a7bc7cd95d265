package fm.qingting.framework.utils;

import android.view.MotionEvent;

/**
 * Takes samples of a touch gesture. Nothing reads a result from it, so it keeps none.
 */
public class TouchActionAnalyzer {
    public void sampleAction(MotionEvent event) {
    }
}
