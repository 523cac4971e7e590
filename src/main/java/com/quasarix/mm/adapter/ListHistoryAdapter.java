/*
 * Builds the rows of a history list of Album items, drawing each album's image through Glide with
 * a checkbox for edit mode. getView reuses rows through a ViewHolder stored as the view tag,
 * resets the placeholder and checkbox, and starts a load whose callback sizes the ImageView with
 * resetImageView and stores the measured size on the Album. Outside edit mode a tap builds a Photo
 * from the album's id and url and opens CollectPageActivity with the whole album list; in edit
 * mode it flips the album's checked flag and notifies OnCheckChange. The context is cast to
 * Activity for sizing, so it must be one.
 */
package com.quasarix.mm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.utils.ViewUtil;
import com.quasarix.mm.view.CollectPageActivity;
import com.tellalia.mt.R;

import java.util.ArrayList;

/**
 * 适配器
 */
public class ListHistoryAdapter extends ArrayAdapter<Album> {
    /**
     * Kept only so a tap can hand the full album list to CollectPageActivity along with the chosen
     * album.
     */
    private ArrayList<Album> lists;
    private Context mContext;
    /**
     * When true, every image is shown as a square regardless of its measured proportions.
     */
    private boolean isSquare = false;
    private boolean isEditMode = false;
    public OnCheckChange mOnCheckChange;

    /**
     * Told of a checked-flag change with either the checkbox or the tapped row as argument.
     */
    public interface OnCheckChange {
        void onCheckChange(View v);
    }

    public ListHistoryAdapter(Context c, ArrayList<Album> lists) {
        super(c, 0, lists);
        mContext = c;
        this.lists = lists;
    }

    public ListHistoryAdapter(Context c, ArrayList<Album> lists, boolean square) {
        super(c, 0, lists);
        mContext = c;
        this.isSquare = square;
        this.lists = lists;
    }

    public ListHistoryAdapter(Context c, ArrayList<Album> lists, boolean square, boolean editMode) {
        super(c, 0, lists);
        mContext = c;
        this.isSquare = square;
        this.isEditMode = editMode;
        this.lists = lists;
    }

    public void setOnCheckChange(OnCheckChange mOnCheckChange) {
        this.mOnCheckChange = mOnCheckChange;
    }

    /**
     * Width is half of the screen width less getRealLength(18); height is that width times
     * height/width, halved, or the width itself when square. For a 720 px screen with
     * getRealLength giving 20 and a 600x900 image: 700, then 1050, so the params become 350 by
     * 525.
     */
    public void resetImageView(ImageView pic, int width, int height) {
        ViewGroup.LayoutParams params = pic.getLayoutParams();

        int ScreenWidth = ViewUtil.getScreenWidth((Activity) mContext);

        double imgWidth = ScreenWidth - ViewUtil.getRealLength((Activity) mContext, 18);
        double imgHeight = imgWidth * (1.0 * height / width);
        if (isSquare)
            imgHeight = imgWidth;

        params.width = (int) (imgWidth / 2);
        params.height = (int) (imgHeight / 2);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Album album = this.getItem(position);

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_download, null);

            ViewHolder holder = new ViewHolder();

            holder.wrap = (RelativeLayout) convertView.findViewById(R.id.item_wrap);
            holder.pic = (ImageView) convertView.findViewById(R.id.item_pic);
            holder.check = (CheckBox) convertView.findViewById(R.id.item_check);

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // Reset before loading so a reused row does not briefly show another album's image.
        holder.pic.setImageResource(R.drawable.ic_pic_default);
        // Detaching first means the setChecked below, restoring this album's state, cannot update
        // whichever Album the reused view held before or fire the callback.
        holder.check.setOnCheckedChangeListener(null);

        if (isEditMode) {
            holder.check.setVisibility(View.VISIBLE);
            holder.check.setChecked(album.isChecked());
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }
        // Keeps the Album's flag equal to the checkbox whenever the user taps the box itself.
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                album.setChecked(buttonView.isChecked());
                if (mOnCheckChange != null)
                    mOnCheckChange.onCheckChange(buttonView);
            }
        });

        // A stored width of 0 means the image has not been measured yet; resizing then would
        // divide by zero, so sizing waits for the load.
        if (album.getWidth() != 0)
            resetImageView(holder.pic, album.getWidth(), album.getHeight());

        try {
            // SIZE_ORIGINAL keeps the decoded bitmap at the image's real dimensions, which is what
            // resetImageView and the stored size need. Exceptions thrown while setting up the
            // request are swallowed so getView still returns the row.
            Glide.with(mContext)
                    .load(album.getUrl())
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide carry on with its usual failure handling.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            int width = resource.getWidth();
                            int height = resource.getHeight();

                            resetImageView(holder.pic, width, height);

                            // Storing the measured size allows the next binding of this Album to
                            // size its row before the image arrives.
                            album.setWidth(width);
                            album.setHeight(height);
                            // Returning false lets Glide deliver the bitmap into the ImageView as
                            // usual.
                            return false;
                        }
                    })
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .into(holder.pic);
        } catch (Exception e) {
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditMode) {
                    // CollectPageActivity receives a new Photo carrying only this album's id and
                    // url, plus the full list under albumObject.
                    Photo p = new Photo();
                    p.setAlbumId(album.getId());
                    p.setUrl(album.getUrl());
                    Intent i = new Intent(mContext, CollectPageActivity.class);
                    i.putExtra("albumObject", lists);
                    i.putExtra("photo", p);
                    // Started as a plain activity, so no result returns to this screen.
                    mContext.startActivity(i);
                } else {
                    album.setChecked(!album.isChecked());
                    // With the listener attached, this setChecked also triggers it, so the
                    // callback runs with the checkbox and again below with the row.
                    holder.check.setChecked(album.isChecked());
                    if (mOnCheckChange != null)
                        mOnCheckChange.onCheckChange(v);
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        RelativeLayout wrap;
        ImageView pic;
        TextView count;
        CheckBox check;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Only stores the flag; rows show or hide their checkboxes when getView runs again.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }
}
