/*
 * Shows one Photo passed in the fragment arguments, loading it with Glide from a downloaded local
 * file when the database records one that still exists, otherwise from its remote URL. initContent
 * shows the loading overlay through mHandler, and Glide's listener then posts success or failure
 * messages that hide it or show the error view. Once the bitmap is ready a PhotoViewAttacher adds
 * zoom and tap handling. Taps on the image, the error info or the zoomable view go to the host
 * activity through Callbacks. A tap on the error area retries the load.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.utils.ViewUtil;
import com.tellalia.mt.R;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片显示Fragment
 *
 */
public class PhotoFragment extends BaseFragment {

	/**
	 * Message codes handled by mHandler to switch between the loading and error overlays.
	 */
	public static final int LOAD_DATA_LOADING = 0x001;
	public static final int LOAD_DATA_SUCCESS = 0x002;
	public static final int LOAD_DATA_EXCEPTION = 0x003;

	@ViewInject(R.id.photo_item)
	private ImageView mItem;
	@ViewInject(R.id.photo_error)
	private LinearLayout mError;
	@ViewInject(R.id.photo_loading)
	private LinearLayout mLoading;
	private Photo mPhoto;
	private Callbacks mCallbacks;
	private PhotoViewAttacher mAttacher;

	/**
	 * Overlay visibility is changed only here, so listener callbacks never touch the views
	 * directly.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_LOADING:
				mLoading.setVisibility(View.VISIBLE);
				mError.setVisibility(View.GONE);
				break;
			case LOAD_DATA_SUCCESS:
				mLoading.setVisibility(View.GONE);
				mError.setVisibility(View.GONE);
				break;
			case LOAD_DATA_EXCEPTION:
				// On failure the error view appears, while the loading view keeps its current
				// visibility.
				mError.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};


	@OnClick(R.id.photo_error)
	public void onErrorClick(View v){
		// Retrying reruns the whole load, which first shows the loading overlay again.
		initContent();
	}

	@OnClick(R.id.photo_error_info)
	public void onErrorPageClick(View v) {
		mCallbacks.onPhotoClick(mPhoto);
	}


	@OnClick(R.id.photo_item)
	public void onItemClick(View v){
		mCallbacks.onPhotoClick(mPhoto);
	}



	public interface Callbacks{
		public void onPhotoClick(Photo photo);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, otherwise this cast throws
		// ClassCastException on attach.
		mCallbacks = (Callbacks)activity;
	}



	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}



	/**
	 * 实例化
	 * @param photo
	 */
	public static PhotoFragment newInstance(Photo photo){
		Bundle args = new Bundle();
		// Stored under "photo" and read back in onCreate, so Photo must be Serializable.
		args.putSerializable("photo", photo);
		PhotoFragment fragment = new PhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPhoto = (Photo)getArguments().getSerializable("photo");
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_photo, parent, false);
		ViewUtils.inject(this, v);
		initContent();
		return v;
	}

	private void initContent() {
		mHandler.sendEmptyMessage(LOAD_DATA_LOADING);
		try{
		int width = ViewUtil.getScreenWidth(getActivity());
		int height = ViewUtil.getScreenHeight(getActivity());
		// Screens at least 720 px wide get the image at its original size; narrower ones ask Glide
		// to decode at screen dimensions to save memory.
		if(width>=720){
			width = Target.SIZE_ORIGINAL;
			height = Target.SIZE_ORIGINAL;
		}
		Glide.with(getActivity())															    
		.load(getPhotoUrl())
		.asBitmap()
		.listener(new RequestListener<String, Bitmap>() {					
			@Override
			public boolean onException(Exception e, String model,
					Target<Bitmap> target, boolean isFirstResource) {
				mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
				// Returning false lets Glide carry on with its default handling of the failure.
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap resource, String model,
					Target<Bitmap> target, boolean isFromMemoryCache,
					boolean isFirstResource) {
				mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
				// A new attacher is created on each successful load, after the bitmap has been
				// delivered to mItem.
				mAttacher = new PhotoViewAttacher(mItem);
				mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

					@Override
					public void onViewTap(View view, float x, float y) {
						mCallbacks.onPhotoClick(mPhoto);
					}
				});
				Log.e("fuck","image size()="+resource.getWidth()+"x"+resource.getHeight());
				// Example: 600x1000 gives 0.6, below 0.8, so a tall image fills the view with
				// center crop; 800x1000 gives exactly 0.8 and keeps the default scale type.
				if(resource.getWidth()/(double)resource.getHeight() < 0.8){
					mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				return false;
			}	
		})
		.override(width, height)
		.into(mItem);
		}catch(Exception e){
			
		}
	}

	private String getPhotoUrl(){
		String url = mPhoto.getUrl();
		try {
			db.createTableIfNotExist(Photo.class);
			Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", mPhoto.getUrl()));
			if(p != null && p.getLocalUrl()!= null && new File(p.getLocalUrl()).exists()){
				url = "file://"+p.getLocalUrl() ;
			}
		} catch (DbException e) {
		}
		return url;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the attacher and cancels any Glide request bound to the view; errors during
		// teardown are ignored.
		try{
			if(mAttacher != null) mAttacher.cleanup();
			mAttacher = null;
			Glide.clear(mItem);
		}catch(Exception e){}

	}

	public Photo getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Photo photo) {
		this.mPhoto = photo;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
