/*
 * Supplies views for a horizontal list whose items are either Photo objects, shown as thumbnails
 * with a highlight behind the one at curPlayPosition, or plain strings shown as text. getView
 * inflates a row through initConvertView when no recycled view is given, keeps its child views in
 * a ViewHolder stored as the view's tag, and then setView fills it for the item.
 */
package com.quasarix.mm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.model.Photo;
import com.tellalia.mt.R;

import java.util.List;

/**
 * TwoWayView Adapter，用于显示当前一组图的画面缩略图
 */
public class TwoWayViewAdpter<T> extends BaseAdapter {
    /**
     * Index of the photo whose background is shown; starts at the first item.
     */
    private int curPlayPosition = 0;
    private Context mContext;
    private List<T> mList;

    public TwoWayViewAdpter(List<T> list, Context context) {
        mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = mList.get(position);
        // The item's type decides both which layout is inflated and how setView fills it.
        boolean isPhoto = item instanceof Photo;

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = initConvertView(holder, isPhoto);
            convertView.setTag(holder);
        } else {
            // A recycled view brings its holder in the tag, so no findViewById lookups are
            // repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        setView(position, holder, item, isPhoto);

        return convertView;
    }

    private void setView(int position, ViewHolder holder, Object item, boolean isPhoto) {
        if (isPhoto) {
            // INVISIBLE rather than GONE keeps the background's space, so thumbnails do not shift
            // when the highlight moves.
            if (position == curPlayPosition) {
                holder.bgView.setVisibility(View.VISIBLE);
            } else {
                holder.bgView.setVisibility(View.INVISIBLE);
            }
            try {
                Glide.with(mContext)
                        .load(((Photo)item).getUrl())
                        .dontAnimate()
                        .into(holder.fItemIcon);
            } catch (Exception e) {
            }
        } else {
            // Any item that is not a Photo is cast to String here.
            holder.textView.setText((String) item);
        }
    }

    public View initConvertView(ViewHolder holder, boolean isPhoto) {
        View convertView = LayoutInflater.from(mContext).inflate(isPhoto ? R.layout.item_twoway_view : R.layout.item_more_tag_page, null);
        // Only the holder fields of the chosen layout are set; the others stay null.
        if (isPhoto) {
            holder.bgView = (RelativeLayout) convertView.findViewById(R.id.fItemIconBg);
            holder.fItemIcon = (ImageView) convertView.findViewById(R.id.fItemIcon);
        } else {
            holder.textView = (TextView) convertView.findViewById(R.id.more_cate_txt);
        }
        return convertView;
    }

    /**
     * Only stores the index; views already shown change only when getView binds them again.
     */
    public void setCurPlayPosition(int curPlayPosition) {
        this.curPlayPosition = curPlayPosition;
    }

    class ViewHolder {
        public RelativeLayout bgView;
        public ImageView fItemIcon;
        public TextView textView;
    }
}
