/*
 * Backs a list view with a list of items, one row per item in order, using each row's position as
 * its id. A convertView that is an IView is reused; otherwise the factory makes a view of type 0.
 * Either way, the item is passed to the row under "content".
 */
package fm.qingting.kadai.qtradio.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import fm.qingting.framework.adapter.IAdapterIViewFactory;
import fm.qingting.framework.view.IView;

/**
 * The rows of a channel's program list: each row view comes from the factory and takes its item
 * as "content".
 */
public class VirtualChannelAdapter extends BaseAdapter {
    private final IAdapterIViewFactory mFactory;
    private List<Object> mData;
    private int mFirstIndex = -1;

    public VirtualChannelAdapter(List<Object> data, IAdapterIViewFactory factory) {
        mData = data;
        mFactory = factory;
    }

    /** The row the list starts at, or -1. */
    public void setFirstIndex(int index) {
        mFirstIndex = index;
    }

    /**
     * Replaces the list reference and redraws; a list changed in place needs notifyDataSetChanged
     * on its own.
     */
    public void setData(List<Object> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public Object getData() {
        return mData;
    }

    @Override
    public int getCount() {
        // The list must not be null by the time the view asks for rows.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IView row = convertView instanceof IView ? (IView) convertView : mFactory.createView(0);
        row.update("content", mData.get(position));
        return row.getView();
    }
}
