package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks for more when its end comes into view, one load at a time until
 * cancelLoadState, and reports how far its header has slid up, from 0 down to -crossScope.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    public interface onLoadMoreListener {
        /** index is the number of items the list holds. */
        void onLoadMore(int index);
    }

    public interface OnCrossTopListener {
        void onCrossTop(int offset);
    }

    private onLoadMoreListener mLoadMoreListener;
    private OnCrossTopListener mCrossTopListener;
    private boolean mLoading;
    private int mCrossScope;

    public LoadMoreListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(onLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setOnCrossTopListener(OnCrossTopListener listener) {
        mCrossTopListener = listener;
    }

    /** The load asked for has come: the next end of the list may ask again. */
    public void cancelLoadState() {
        mLoading = false;
    }

    public void setCrossScope(int scope) {
        mCrossScope = scope;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        // visible > 0 keeps an empty layout from reporting.
        if (mCrossTopListener != null && visible > 0) {
            View top = getChildAt(0);
            // While row 0 is on screen its top is reported, clamped at -crossScope; once it has
            // scrolled off, -crossScope. With scope 100, top -30 gives -30 and top -150 gives
            // -100.
            int offset = first == 0 && top != null ? Math.max(top.getTop(), -mCrossScope) : -mCrossScope;
            mCrossTopListener.onCrossTop(offset);
        }
        // Headers are not items, so a list holding only headers never asks for more.
        int items = total - getHeaderViewsCount();
        // mLoading keeps repeated onScroll calls at the end from asking twice; it stays set until
        // cancelLoadState.
        if (!mLoading && mLoadMoreListener != null && items > 0 && first + visible >= total) {
            mLoading = true;
            mLoadMoreListener.onLoadMore(items);
        }
    }
}
