/*
 * ArrayAdapter that shows album thumbnails. Each cell is half of the screen width less a margin,
 * and its height either follows the album's stored aspect ratio or equals the width in square
 * mode. In edit mode each row shows a checkbox; tapping the row or the box toggles the album's
 * checked flag and reports the change to the optional OnCheckChange listener. Outside edit mode, a
 * tap opens PageActivity with the album. Images are loaded with Glide over a default placeholder.
 */
package com.quasarix.mm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.utils.ViewUtil;
import com.quasarix.mm.view.PageActivity;
import com.tellalia.mt.R;

import java.util.List;

public class ListAdapter extends ArrayAdapter<Album> {
    private Context mContext;
    private boolean isSquare = false;
    private boolean isEditMode = false;

    public ListAdapter(Context c, List<Album> lists) {
        super(c, 0, lists);
        mContext = c;
    }

    public ListAdapter(Context c, List<Album> lists, boolean square) {
        super(c, 0, lists);
        mContext = c;
        isSquare = square;
    }

    public ListAdapter(Context c, List<Album> lists, boolean square, boolean editMode) {
        super(c, 0, lists);
        mContext = c;
        isSquare = square;
        isEditMode = editMode;
    }

    public OnCheckChange mOnCheckChange;

    public void setOnCheckChange(OnCheckChange onCheckChange) {
        mOnCheckChange = onCheckChange;
    }

    public interface OnCheckChange {
        void onCheckChange(View v);
    }

    /**
     * The context must be an Activity, because of the casts. Width becomes (screen width minus the
     * 18-unit margin) / 2, and height keeps the height/width ratio. For example, if the screen is
     * 1080 and the margin converts to 54, imgWidth is 1026; an album of 186x255 then gives a cell
     * of 513 by 703. In square mode the ratio is replaced by the width, so the NaN that a 0,0 call
     * produces is discarded.
     */
    public void resetImageView(ImageView imageView, int width, int height) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int ScreenWidth = ViewUtil.getScreenWidth((Activity) mContext);
        double imgWidth = ScreenWidth - ViewUtil.getRealLength((Activity) mContext, 18);
        double imgHeight = imgWidth * ((double) height / width);
        if (isSquare) {
            imgHeight = imgWidth;
        }
        layoutParams.width = (int) (imgWidth / 2);
        layoutParams.height = (int) (imgHeight / 2);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Album album = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album, null);
            ViewHolder holder = new ViewHolder();
            holder.wrap = ((RelativeLayout) convertView.findViewById(R.id.album_wrap));
            holder.pic = ((ImageView) convertView.findViewById(R.id.album_pic));
            holder.count = ((TextView) convertView.findViewById(R.id.album_count));
            holder.check = ((CheckBox) convertView.findViewById(R.id.album_check));
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // A recycled row would otherwise keep showing the previous album's image until Glide
        // finishes.
        holder.pic.setImageResource(R.drawable.ic_pic_default);
        // The old listener is detached before setChecked so that restoring this row's state does
        // not write into the album the row showed before.
        holder.check.setOnCheckedChangeListener(null);
        if (isEditMode) {
            holder.check.setVisibility(View.VISIBLE);
            holder.check.setChecked(album.isChecked());
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 设置成员的checked状态值
                album.setChecked(buttonView.isChecked());
                if (mOnCheckChange != null) {
                    mOnCheckChange.onCheckChange(buttonView);
                }
            }
        });

        if (isSquare) {
            resetImageView(holder.pic, 0, 0);
        }

        // 处理没有宽度时的原始数据
        if (album.getWidth() == 0) {
            album.setWidth(186);
            album.setHeight(255);
        }

        resetImageView(holder.pic, album.getWidth(), album.getHeight());
        // Any exception thrown while starting the load is ignored, and the placeholder stays in
        // place.
        try {
            Glide.with(mContext)
                    .load(album.getUrl())
                    .dontAnimate()
                    .into(holder.pic);
        } catch (Exception e) {}

        // The count label is shown only for positive counts and is removed from the layout
        // otherwise.
        if (album.getCount() > 0) {
            holder.count.setText("" + album.getCount());
            holder.count.setVisibility(View.VISIBLE);
        } else {
            holder.count.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditMode) {
                    Intent i = new Intent(mContext, PageActivity.class);
                    // Passing the album as an extra means Album must be Serializable or
                    // Parcelable.
                    i.putExtra("albumObject", album);
                    mContext.startActivity(i);
                } else {
                    // 改变check 状态
                    album.setChecked(!album.isChecked());
                    // When this changes the box's state, the checkbox listener also runs, so the
                    // callback is invoked first with the checkbox and then again here with the
                    // row.
                    holder.check.setChecked(album.isChecked());
                    if (mOnCheckChange != null) {
                        mOnCheckChange.onCheckChange(v);
                    }
                }
            }
        });
        return convertView;
    }

    public boolean isEditMode() {return isEditMode;}

    /**
     * This does not refresh the list; rows show or hide their boxes only after the caller calls
     * notifyDataSetChanged.
     */
    public void setEditMode(boolean isEditMode) {this.isEditMode = isEditMode;}

    class ViewHolder {
        RelativeLayout wrap;
        ImageView pic;
        TextView count;
        CheckBox check;
    }

}
