/*
 * RecyclerView adapter that lists category names, drawing the current category in white with its
 * divider visible and the others in a transparent white with the divider hidden. One extra footer
 * row follows the categories; it uses the same layout but is never bound. Row taps are passed to
 * the optional click listener together with the adapter position.
 */
package com.quasarix.mm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasarix.mm.model.Cate;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.List;

public class IndexNavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list, so a null list fails as
     * soon as getItemCount runs.
     */
    private List<Cate> mList = new ArrayList<>();
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private Context mContext;

    public IndexNavAdapter(Context context, List<Cate> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            View view = View.inflate(parent.getContext(), R.layout.item_index_nav, null);
            ItemViewHolder itemHolder = new ItemViewHolder(view);
            holder = itemHolder;
            // The root view of item_index_nav must be a LinearLayout, or this cast throws.
            itemHolder.mLinearLayout = (LinearLayout)view;
            itemHolder.mTextView = (TextView)view.findViewById(R.id.index_nav_txt);
            itemHolder.mDivider = view.findViewById(R.id.index_nav_divider);

        } else if (viewType == TYPE_FOOTER) {
            // onBindViewHolder skips the footer, so it keeps whatever the layout shows by default.
            View view = View.inflate(parent.getContext(), R.layout.item_index_nav, null);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {

            Cate cate = mList.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.mTextView.setText(cate.getName());
            itemHolder.mTextView.setTextColor(cate.isCurrent() ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.white_transparent));
            itemHolder.mDivider.setVisibility(cate.isCurrent() ? View.VISIBLE : View.INVISIBLE);
            // The listener is read at bind time, so it must be set before rows are bound;
            // otherwise rows already on screen get no click handler until they are rebound.
            if (mOnItemClickLitener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is the one captured at bind time.
                        mOnItemClickLitener.onItemClick(holder.itemView, position);
                    }
                });
            }
        }
    }


    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still reports a count of 1.
        return mList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer. For example, with 3 categories positions 0 to 2 are
        // items, and position 3 is the footer because 3 + 1 equals the count of 4.
        return (position + 1 == getItemCount()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public TextView mTextView;
        public View mDivider;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
}
