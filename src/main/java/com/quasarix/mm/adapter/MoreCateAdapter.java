/*
 * Fills a drag-and-drop grid from the dynamicgrid library with text cells holding either category
 * names or tag strings. The constructor chosen sets isTag, which picks the cell layout, the view
 * IDs CateViewHolder looks up, how getView turns an item into a title, and whether a cell opens
 * TagActivity when tapped.
 */
package com.quasarix.mm.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasarix.mm.model.Cate;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.view.TagActivity;
import com.tellalia.mt.R;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class MoreCateAdapter extends BaseDynamicGridAdapter {

    /**
     * Must match the item type: getView casts to String when true and to Cate when false, so mixed
     * items throw ClassCastException.
     */
    private boolean isTag = false;

    public MoreCateAdapter(Context context, List<Cate> items, int columnCount) {
        super(context, items, columnCount);
    }

    public MoreCateAdapter(Context context, List<String> items, int columnCount, boolean isTag) {
        super(context, items, columnCount);
        this.isTag = isTag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CateViewHolder holder;
        if (convertView == null) {
            // Cells are reused only within one adapter, whose isTag is fixed, so a recycled view
            // always has the layout this branch would inflate.
            convertView = LayoutInflater.from(getContext()).inflate(isTag ? R.layout.item_more_tag_setting : R.layout.item_more_cate, null);
            holder = new CateViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CateViewHolder) convertView.getTag();
        }
        String title;
        if (isTag) {
            title = (String) getItem(position);
        } else {
            title = ((Cate) getItem(position)).getName();
        }
        holder.build(title);

        // Only tag cells get a tap handler, which opens TagActivity with the tag text under
        // Constants.TAG.
        if (isTag) {
            final String text = title;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(view.getContext(), TagActivity.class);
                    i.putExtra(Constants.TAG, text);
                    view.getContext().startActivity(i);
                }
            });
        }
        return convertView;
    }


    private class CateViewHolder {
        public TextView txt;
        private LinearLayout wrap;

        /**
         * Reads the adapter's isTag, so the IDs looked up match the layout inflated in getView.
         */
        private CateViewHolder(View view) {
            wrap = (LinearLayout) view.findViewById(isTag ? R.id.more_tag_wrap : R.id.more_cate_wrap);
            txt = (TextView) view.findViewById(isTag ? R.id.more_tag_txt : R.id.more_cate_txt);
        }

        void build(String title) {
            txt.setText(title);
        }
    }

}
