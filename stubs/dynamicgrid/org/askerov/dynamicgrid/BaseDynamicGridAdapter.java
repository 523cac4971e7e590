// Stand-in for the DynamicGrid library (org.askerov.dynamicgrid), written for this app:
// only the members the app and DynamicGridView use.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可拖动排序网格的适配器：持有数据的副本，每项的 id 在排序后保持不变
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private Context mContext;
    private List<Object> mItems = new ArrayList<Object>();
    private List<Long> mIds = new ArrayList<Long>();

    // columnCount 由网格自身的 numColumns 决定，这里不需要
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        if (items != null) {
            for (Object item : items) {
                mIds.add((long) mItems.size());
                mItems.add(item);
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mIds.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** 把 from 位置的项移到 to 位置并刷新网格 */
    public void reorderItems(int from, int to) {
        if (from < 0 || from >= mItems.size() || to < 0 || to >= mItems.size() || from == to) {
            return;
        }
        mItems.add(to, mItems.remove(from));
        mIds.add(to, mIds.remove(from));
        notifyDataSetChanged();
    }
}
