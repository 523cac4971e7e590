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
            ItemViewHolder holder2 = new ItemViewHolder(view);
            holder = holder2;
            holder2.mLinearLayout = (LinearLayout)view;
            holder2.mTextView = (TextView)view.findViewById(R.id.index_nav_txt);
            holder2.mDivider = (View)view.findViewById(R.id.index_nav_divider);

        } else if (viewType == TYPE_FOOTER) {
            View view = View.inflate(parent.getContext(), R.layout.item_index_nav, null);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {

            Cate cate = mList.get(position);
            ItemViewHolder holder2 = (ItemViewHolder) holder;
            holder2.mTextView.setText(cate.getName());
            holder2.mTextView.setTextColor(cate.isCurrent() ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.white_transparent));
            holder2.mDivider.setVisibility(cate.isCurrent() ? View.VISIBLE : View.INVISIBLE);
            if (mOnItemClickLitener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickLitener.onItemClick(((ItemViewHolder) holder).itemView, position);
                    }
                });
            }
        }
    }


    @Override
    public int getItemCount() {
        return mList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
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
