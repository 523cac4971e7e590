/*
 * Shows a full-screen pager of photos with a matching thumbnail strip, letting the user save a
 * photo to local storage, mark or unmark it as collected, share it, or open its album. The photos
 * come either from the local database (every row marked collected, ordered by date) or from an
 * album list passed in the intent. Startup, loading, page changes and load failures all go through
 * mHandler messages: ON_CREATE_VIEW starts iniPage, which posts LOAD_DATA_SUCCESS or
 * LOAD_DATA_EXCEPTION, and each pager selection posts ON_CURRENT_CHANGE. mCurrent is the shared
 * index into both mLists and mFragmentList, and the pager, strip, title, progress nav and buttons
 * all read it. On leaving, the activity returns whether any collect state changed.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.adapter.TwoWayViewAdpter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.PhotoViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tellalia.mt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class CollectPageActivity extends BaseActivity implements
		PhotoFragment.Callbacks,
		RecommendFragmentNew.Callbacks {

	/**
	 * Message codes handled by mHandler: a pager selection carrying the new position in obj, and a
	 * request to build the page.
	 */
	public static final int ON_CURRENT_CHANGE = 11;
	public static final int ON_CREATE_VIEW = 12;

	/**
	 * Index of the shown photo; each photo gets one fragment in the same order, so it indexes both
	 * mLists and mFragmentList.
	 */
	private int mCurrent = 0;

	private Activity mContext;
	private Photo mPhoto;
	private List<Photo> mLists = new ArrayList<>();
	private List<Album> albumLists;
	private FragmentAdapter mFragmentAdapter;
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private SharedPreferences mSharedPreferences;
	private View mView;

	/**
	 * How many pages apart showBarAd is called, read from settings with a default of 3; barAd is
	 * read but not used by the shown code.
	 */
	private int barAd;
	private int barRefresh;

	/**
	 * Set by any collect toggle and returned to the caller so it knows to reload its list.
	 */
	private boolean isDataChange = false;

	@ViewInject(R.id.page_viewpager)
	private PhotoViewPager mViewPager;
	@ViewInject(R.id.page_nav)
	private LinearLayout mNav;
	@ViewInject(R.id.page_btn_warp)
	private LinearLayout mPageBtnWrap;
	@ViewInject(R.id.page_btn_warp_root)
	private FrameLayout mPageBtnWrapRoot;
	@ViewInject(R.id.page_download)
	private ImageView mBtnDownload;
	@ViewInject(R.id.page_collect)
	private ImageView mBtnCollect;
	@ViewInject(R.id.title_wrap)
	private View mBarWrap;
	@ViewInject(R.id.title_title)
	private TextView mBarTitle;
	@ViewInject(R.id.title_right)
	private LinearLayout mBarShare;
	@ViewInject(R.id.title_gotoAlbum)
	private TextView mGotoAlbum;
	@ViewInject(R.id.id_twowayview)
	private TwoWayView twoWayView;

	private TwoWayViewAdpter<Photo> twoWayViewAdpter;
	

	public static final String ISDATACHANGE = "isDataChange";

	/**
	 * Puts isDataChange into the result intent under ISDATACHANGE, with
	 * CollectActivity.REQUEST_ISDATACHANGE as the result code, before closing.
	 */
	@OnClick(R.id.title_left)
	public void onFinish(View view) {
		Intent i = new Intent();
		i.putExtra(ISDATACHANGE, isDataChange);
		setResult(CollectActivity.REQUEST_ISDATACHANGE, i);
		finish();
	}

	@OnClick(R.id.title_gotoAlbum)
	public void onGotoAlbum(View v) {
		// Builds an Album with only its id set from the current photo and passes it to
		// PageActivity under "albumObject".
		Photo photo = mLists.get(mLoaderModel.getRealPosition());
		Intent i = new Intent(mContext, PageActivity.class);
		/**
		 * 初始化someObject这个对象,之后只需要传递相应的参数即可
		 */
		Album someObject = new Album();
		someObject.setId(photo.getAlbumId());
		i.putExtra("albumObject", someObject);
		mContext.startActivity(i);
	}

	@OnClick(R.id.title_right)
	public void onShareClick(View v) {
		mViewModel.showShare(mContext);
	}

	@OnClick(R.id.page_collect)
	public void onCollectLoadClick(View v) {
		// The tag holds the collected state; an untagged button counts as not collected.
		if (v.getTag() == null) {
			v.setTag(false);
		}
		boolean flag = (Boolean) v.getTag();
		if (flag) {
			// Un-collecting clears the flag in the database row found by URL but sends no counter
			// request, unlike the collect branch below.
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(false);
			mLoaderModel.addToCollect(photo);
			mViewModel.showTipCollectCancel();
			mBtnCollect.setImageResource(R.drawable.ic_collect);
			mBtnCollect.setTag(false);
		} else {
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(true);
			mLoaderModel.addToCollect(photo);
			mViewModel.showTipCollected();
			mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
			mBtnCollect.setTag(true);
			
			// Only collecting, not un-collecting, bumps the album's collect counter on the server.
			sendRequest(false,photo.getAlbumId());
		}
		isDataChange = true;
	}

	@OnClick(R.id.page_download)
	public void onDownLoadClick(View v) {
		if (v.getTag() == null) {
			v.setTag(false);
		}
		boolean flag = (Boolean) v.getTag();
		// A true tag means the photo already has a saved file, so only the tip is shown and
		// nothing is fetched again.
		if (flag) {
			mViewModel.showTipDownload();
		} else {
			Fragment fragment = mFragmentList.get(mCurrent);
			// Recommendation and ad pages have no photo to save, so a click there does nothing.
			if (fragment instanceof PhotoFragment) {
				/**
				 * 开始下载
				 */
				final Photo p = mLists.get(mLoaderModel.getRealPosition());

				final String url = p.getUrl();
				// p is captured at click time, so the callbacks save that photo even if the user
				// has paged away meanwhile.
				ImageLoader.getInstance().loadImage(url,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								mViewModel.showTipDownloading();
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								/**
								 * 如果用户还停留在此页
								 */
								if (mFragmentList.get(mCurrent) instanceof PhotoFragment
										&& imageUri
												.equals(mLists.get(
														mLoaderModel.getRealPosition())
														.getUrl())) {
									mViewModel.showTipDownloadError();
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// File name is the album id, an underscore and the last URL path
								// segment; album 7 with a URL ending in /b/pic.jpg gives
								// 7_pic.jpg.
								String[] strarray = p.getUrl().split("/");
								String fileName = p.getAlbumId() + "_"
										+ strarray[strarray.length - 1];
								File file = Helper.getDownloadPath(mContext);
								String path = file.getPath() + "/" + fileName;

								/**
								 * 将图片从imageloader的缓存文件夹中提取出来保存到本地
								 */
								if (!mLoaderModel.saveBitmap(loadedImage, path)) {
									return;
								}

								p.setLocalUrl(path);
								if (!mLoaderModel.addToDownload(p)) {
									return;
								}

								/**
								 * 如果用户还停留在此页
								 */
								if (mFragmentList.get(mCurrent) instanceof PhotoFragment
										&& imageUri
												.equals(mLists.get(
														mLoaderModel.getRealPosition())
														.getUrl())) {
									mViewModel.showTipDownload();
									mBtnDownload
											.setImageResource(R.drawable.ic_download_cur);
									mBtnDownload.setTag(true);
								}

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
				// The download counter request goes out as soon as the load starts, before the
				// file is written.
				sendRequest(true,p.getAlbumId());
			}
		}
	}
	/**
	 * 
	 * @param isDownload true为下载,false为收藏
	 */
	private void sendRequest(boolean isDownload,int albumId){
		// Picks the download or collect counter endpoint from the flag and appends the album id as
		// the query value.
		mLoaderModel.LoadData(LoaderModel.LOAD_FLAG_NONE,
				(isDownload ? "https://counter.example/api/v1/album/download-counter?album_id="
						: "https://counter.example/api/v1/album/collect-counter?album_id=")
						+ albumId, true,
				null);
	}
	
	@Override
	public void onPhotoClick(Photo mPhoto) {
		// Tapping a photo or the recommendation page shows or hides the bars.
		mViewModel.toggleBar();
	}

	@Override
	public void onRecommendClick(View v) {
		mViewModel.toggleBar();
	}

	@Override
	public void onBackPressed() {
		// Returns the same result as onFinish so the caller gets isDataChange whichever way the
		// user leaves.
		Intent i = new Intent();
		i.putExtra(ISDATACHANGE, isDataChange);
		setResult(CollectActivity.REQUEST_ISDATACHANGE, i);
		finish();
		super.onBackPressed();
	}
	
	

	/**
	 * View side of the page; its methods read the activity's fields directly and are called in a
	 * fixed order from mHandler.
	 */
	private class PageViewModel extends ViewModel {
		private Context mContext;
		public PageViewModel(Context context, View rootView) {
			super(context, rootView);
			mContext=context;
			// Tapping the failure or no-network view retries the whole load through iniPage.
			mViewFailure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iniPage();
				}
			});
			mViewWifi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iniPage();
				}
			});
		}

		public void showBar() {
			mGotoAlbum.setVisibility(View.VISIBLE);
			mNav.setVisibility(View.VISIBLE);
			mPageBtnWrap.setVisibility(View.VISIBLE);
		}

		/**
		 * Builds one equal-width segment per fragment and colours every segment up to and
		 * including mCurrent, so with 5 pages and mCurrent 2 the first three are highlighted as a
		 * progress bar.
		 */
		public void iniNav() {
			mNav.removeAllViews();
			for (int i = 0; i < mFragmentList.size(); i++) {
				View v = new View(mContext);
				v.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				if (i <= mCurrent) {
					v.setBackgroundColor(getResources().getColor(
							R.color.page_nav_cur));
				} else {
					v.setBackgroundColor(getResources().getColor(
							R.color.page_nav_background));
				}
				mNav.addView(v);
			}
		}

		/**
		 * Passing the current visibility flips it: visible buttons are hidden, hidden ones shown.
		 */
		public void toggleBar() {
			toggleBar(mPageBtnWrap.getVisibility() == View.VISIBLE);
		}

		/**
		 * Saves 0 when the bars are hidden and 1 when shown, so checkPhotoStatus can restore the
		 * same state on the next page; the thumbnail strip's parent is removed from layout (GONE)
		 * while the bars are only made INVISIBLE.
		 */
		public void toggleBar(boolean isVisible) {
			mSharedPreferences
					.edit()
					.putInt(Constants.SETTING_PHOTOBAR, isVisible == true ? 0 : 1)
					.commit();
			mBarWrap.setVisibility(isVisible == true ? View.INVISIBLE
					: View.VISIBLE);
			mPageBtnWrap.setVisibility(isVisible == true ? View.INVISIBLE
					: View.VISIBLE);
			((View) twoWayView.getParent()).setVisibility(isVisible == true ? View.GONE : View.VISIBLE);
		}

		public void iniBarAd() {
		}

		private void showBarAd() {
		}

		/**
		 * For photo pages the title is the 1-based position over the total, so index 0 of 10
		 * photos shows 1/10.
		 */
		public void iniTitle() {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragmentNew) {
				mBarTitle.setText("精彩推荐");
			} else if (fragment instanceof BaseAdFragment) {
				mBarTitle.setText("");
			} else {
				mBarTitle.setText((mLoaderModel.getRealPosition() + 1) + "/"
						+ mLists.size());
			}
		}

		public void showShare(Context context) {
			final AlertDialog quitDialog = new AlertDialog.Builder(context)
					.create();
			quitDialog.show();
			// 使用getWindow().setContentView(),然后可以在XML界面设置对话框样式啦
			quitDialog.getWindow().setContentView(R.layout.view_share);
			Button btnNeg = (Button) quitDialog.getWindow().findViewById(R.id.share_cancel);
			btnNeg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quitDialog.cancel();
				}
			});
		}

		/**
		 * Recommendation pages always show the bars and hide the strip; photo pages restore the
		 * saved bar state, where a stored 0 hides the bars and any other value shows them.
		 */
		public void checkPhotoStatus() {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragmentNew) {
				mBarWrap.setVisibility(View.VISIBLE);
				mPageBtnWrap.setVisibility(View.VISIBLE);
				((View) twoWayView.getParent()).setVisibility(View.GONE);
			} else {
				toggleBar(mSharedPreferences.getInt(Constants.SETTING_PHOTOBAR, 1) != 0 ? false: true);
			}
			// With the default barRefresh of 3, pages 0, 3, 6 and so on call showBarAd.
			if (mCurrent % barRefresh == 0) {
				showBarAd();
			}
			if (fragment instanceof PhotoFragment) {
				if (mBtnDownload.getVisibility() == View.INVISIBLE) {
					mBtnDownload.setVisibility(View.VISIBLE);
				}
				if (mBtnCollect.getVisibility() == View.INVISIBLE) {
					mBtnCollect.setVisibility(View.VISIBLE);
				}
				if (mGotoAlbum.getVisibility() == View.INVISIBLE) {
					mGotoAlbum.setVisibility(View.VISIBLE);
				}
				Photo photo = mLists.get(mLoaderModel.getRealPosition());
				/**
				 * 检查此图是否已经保存，设置按钮
				 */
				try {
					// Looks up the database row with the same URL; a non-empty local path means
					// the photo was already saved.
					Photo p = db.findFirst(Selector.from(Photo.class).where(
							"url", "=", photo.getUrl()));
					if (p != null && p.getLocalUrl() != null
							&& !p.getLocalUrl().equals("")) {
						mBtnDownload.setTag(true);
						mBtnDownload
								.setImageResource(R.drawable.ic_download_cur);
					} else {
						mBtnDownload.setTag(false);
						mBtnDownload.setImageResource(R.drawable.ic_download);
					}
				} catch (DbException e) {
					mBtnDownload.setTag(false);
					mBtnDownload.setImageResource(R.drawable.ic_download);
				}
				/**
				 * 检查此图是否已经收藏，设置按钮
				 */
				try {
					// The same row's collected flag sets the collect button and its tag, which
					// onCollectLoadClick reads.
					Photo p = db.findFirst(Selector.from(Photo.class).where(
							"url", "=", photo.getUrl()));
					if (p != null && p.isCollected()) {
						mBtnCollect.setTag(true);
						mBtnCollect
								.setImageResource(R.drawable.ic_collect_cur);
					} else {
						mBtnCollect.setTag(false);
						mBtnCollect.setImageResource(R.drawable.ic_collect);
					}
				} catch (DbException e) {
					mBtnCollect.setTag(false);
					mBtnCollect.setImageResource(R.drawable.ic_collect);
				}

			} else {
				// Non-photo pages hide all three photo actions; INVISIBLE keeps their space so the
				// layout does not shift.
				mBtnDownload.setVisibility(View.INVISIBLE);
				mBtnCollect.setVisibility(View.INVISIBLE);
				mGotoAlbum.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Mobile-data warning: proceed posts ON_CREATE_VIEW to build the page, while cancel closes
		 * the activity.
		 */
		public void showWifiDialog() {
			final AlertDialog quitDialog = new AlertDialog.Builder(mContext)
					.create();
			quitDialog.show();
			// 使用getWindow().setContentView(),然后可以在XML界面设置对话框样式啦
			quitDialog.getWindow().setContentView(R.layout.view_alertdialog);

			// 自定义按钮
			Button btnNeg = (Button) quitDialog.getWindow().findViewById(
					R.id.btn_neg);
			Button btnPos = (Button) quitDialog.getWindow().findViewById(
					R.id.btn_pos);
			// 自定义标题
			TextView txtTitle = (TextView) quitDialog.getWindow().findViewById(
					R.id.txt_title);
			txtTitle.setVisibility(View.GONE);
			// 自定义显示
			TextView txtMssage = (TextView) quitDialog.getWindow()
					.findViewById(R.id.txt_msg);
			btnNeg.setText(R.string.cancel);
			txtMssage.setPadding(0, 30, 0, 30);
			txtMssage.setText(R.string.page_wifi_alert);

			btnPos.setText(R.string.proceed);

			// With the dialog not cancelable, back and outside taps do nothing, so only the cancel
			// button reaches onCancel and finishes.
			quitDialog.setCancelable(false);

			btnNeg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quitDialog.cancel();
				}
			});
			btnPos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(ON_CREATE_VIEW);
					quitDialog.dismiss();
				}
			});
			quitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}

		public void showTipDownload() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_download);
			mTipDialog.setTxtSource(R.string.tip_download);
			mTipDialog.show();
		}

		public void showTipCollected() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_collect);
			mTipDialog.setTxtSource(R.string.tip_collect);
			mTipDialog.show();
		}

		public void showTipCollectCancel() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_collect_cancel);
			mTipDialog.setTxtSource(R.string.tip_collect_cancel);
			mTipDialog.show();
		}

		/**
		 * Unlike the other tips, the in-progress tip does not auto-hide.
		 */
		public void showTipDownloading() {
			mTipDialog.setAutoHide(false);
			mTipDialog.setPicURL(R.drawable.tipdialog_loading);
			mTipDialog.setTxtSource(R.string.tip_downloading);
			mTipDialog.show();
		}

		public void showTipDownloadError() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.tipdialog_alert);
			mTipDialog.setTxtSource(R.string.tip_downloaderror);
			mTipDialog.show();
		}

		/**
		 * Loads the photo list, attaches the adapter and page listener, then posts
		 * LOAD_DATA_SUCCESS so the fragments are built on the handler's next turn; a failed load
		 * posts LOAD_DATA_EXCEPTION instead.
		 */
		@Override
		public void iniPage() {
			mViewModel.showLoading();
			if (!mLoaderModel.loadData()) {
				mHandler.sendEmptyMessage(LoaderModel.LOAD_DATA_EXCEPTION);
				return;
			}
			// Any exception from attaching the adapter is ignored and loading continues.
			try {
				mViewPager.setAdapter(mFragmentAdapter);
			} catch (Exception e) {
			}
			// Keeps up to three pages on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(3);
			// Clearing first stops a retry through iniPage from stacking a second listener that
			// would post each page change twice.
			mViewPager.clearOnPageChangeListeners();
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int pos) {
					// The new position is posted to mHandler rather than handled here, so
					// resetView and the title, nav and buttons update in one handler step.
					Message message = new Message();
					message.obj = pos;
					message.what = ON_CURRENT_CHANGE;
					mHandler.sendMessage(message);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int state, float offset,
										   int offsetPixels) {
				}
			});
			
			mHandler.sendEmptyMessage(LoaderModel.LOAD_DATA_SUCCESS);
		}
	}

	/**
	 * Data side of the page: loads the list, writes the collected and saved states to the database
	 * and builds the fragments.
	 */
	private class PageLoaderModel extends LoaderModel {

		public PageLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);
		}

		/**
		 * Sets mCurrent to the first photo whose URL matches the one passed in the intent; with no
		 * match mCurrent stays unchanged.
		 */
		public void iniCurrent() {
			/**
			 * 把当前image做定位设置
			 */
			for (Photo oPhoto : mLists) {
				if (oPhoto.getUrl().equals(mPhoto.getUrl())) {
					mCurrent = mLists.indexOf(oPhoto);
					break;
				}
			}
		}

		/**
		 * Without an album list this shows every collected photo in the database ordered by date;
		 * with one it hides the download and collect buttons' container and builds photos from the
		 * albums. Only a database error returns false.
		 */
		public boolean loadData() {
			if (albumLists == null) {
				List<Photo> lists = new ArrayList<Photo>();
				try {
					db.createTableIfNotExist(Photo.class);
					lists = db.findAll(Selector.from(Photo.class)
							.where("isCollected", "=", true)
							.orderBy("date"));
				} catch (DbException e) {
					e.printStackTrace();
					return false;
				}
				mLists.clear();
				mLists.addAll(lists);
			} else {
				mPageBtnWrapRoot.setVisibility(View.GONE);
				initPhotoList();
			}
			return true;
		}

		/**
		 * Appends photos whose id is not already in mLists, comparing against every existing item,
		 * so duplicates in the input after the first are also skipped.
		 */
		public void addToList(List<Photo> list) {
			for (Photo oItem : list) {
				boolean contains = false;
				for (Photo iItem : mLists) {
					if (iItem.getId() == oItem.getId()) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					mLists.add(oItem);
				}
			}
		}

		/**
		 * If a row with this URL exists only its local path is updated, which keeps its collected
		 * flag; otherwise the whole photo is saved as a new row. Returns false and shows the error
		 * tip on a database error.
		 */
		public boolean addToDownload(Photo photo) {
			try {
				db.createTableIfNotExist(Photo.class);
				Photo p = db.findFirst(Selector.from(Photo.class).where("url",
						"=", photo.getUrl()));
				if (p != null) {
					p.setLocalUrl(photo.getLocalUrl());
					db.saveOrUpdate(p);
				} else {
					db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
				mViewModel.showTipDownloadError();
				return false;
			}
			return true;
		}

		/**
		 * Mirrors addToDownload for the collected flag; a database error is only printed and not
		 * reported to the caller.
		 */
		public void addToCollect(Photo photo) {
			try {
				db.createTableIfNotExist(Photo.class);
				Photo p = db.findFirst(Selector.from(Photo.class)
						.where("url", "=", photo.getUrl()));
				if (p != null) {
					p.setCollected(photo.isCollected());
					db.saveOrUpdate(p);
				} else {
					db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		public int getRealPosition() {
			return mCurrent;
		}

		/**
		 * Clearing first means a repeated load replaces the fragments rather than adding a second
		 * set.
		 */
		public void addFragment() {
			mFragmentList.clear();
			for (int i = 0; i < mLists.size(); i++) {
				Photo photo = mLists.get(i);
				PhotoFragment photoFragment = PhotoFragment.newInstance(photo);
				mFragmentList.add(photoFragment);
			}
		}

		/**
		 * Deletes any existing file at the path, then writes the bitmap as JPEG at quality 90; any
		 * exception shows the error tip and returns false.
		 */
		public boolean saveBitmap(Bitmap bitmap, String url) {
			File f = new File(url);
			if (f.exists()) {
				f.delete();
			}
			try (FileOutputStream out = new FileOutputStream(f)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				mViewModel.showTipDownloadError();
				return false;
			}
			return true;
		}

	}

	private PageViewModel mViewModel;
	private PageLoaderModel mLoaderModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs full screen without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_page_static);

		ViewUtils.inject(this);

		mSharedPreferences = getSharedPreferences(Constants.SETTING,
				Context.MODE_PRIVATE);
		barAd = mSharedPreferences.getInt(Constants.SETTING_BARAD, 1);
		barRefresh = mSharedPreferences.getInt(Constants.SETTING_BARREFRESH, 3);
		// Resets the bar setting to 0 so photo pages start with the bars hidden on each visit.
		mSharedPreferences.edit().putInt(Constants.SETTING_PHOTOBAR, 0).commit();

		mPhoto = (Photo) getIntent().getSerializableExtra("photo");
		albumLists = (List<Album>) getIntent().getSerializableExtra(
				"albumObject");
		mContext = this;
		mLoaderModel = new PageLoaderModel(mContext, http, mHandler);
		mView = this.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		mViewModel = new PageViewModel(mContext, mView);
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				mFragmentList);

		// The mobile-data warning shows only on 3G, when downloading over mobile data is not
		// enabled in settings, and while the mApp flag is not yet set; otherwise the page is built
		// at once.
		if (Helper.is3G(mContext)
				&& !getSharedPreferences(Constants.SETTING, MODE_PRIVATE).getBoolean(
						Constants.SETTING_WIFI_DOWNLOAD, false) && !mApp.isShow3GDialog) {
			mViewModel.showWifiDialog();
			mApp.isShow3GDialog=true;
		} else {
			mHandler.sendEmptyMessage(ON_CREATE_VIEW);
		}

	}

	/**
	 * Each album becomes a Photo with only its album id and URL set.
	 */
	private void initPhotoList() {
		mLists.clear();
		for (Album album : albumLists) {
			Photo photo = new Photo();
			photo.setAlbumId(album.getId());
			photo.setUrl(album.getUrl());
			mLists.add(photo);
		}
	}

	/**
	 * Called after mCurrent is set so the strip marks the right thumbnail as current.
	 */
	private void initTwoWayView() {// 初始化submenu
		twoWayViewAdpter = new TwoWayViewAdpter<Photo>(mLists, this);
		twoWayViewAdpter.setCurPlayPosition(mCurrent);
		twoWayView.setAdapter(twoWayViewAdpter);
		twoWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shows the highlight on the tapped thumbnail at once; resetView then clears the
				// old one.
				view.findViewById(R.id.fItemIconBg).setVisibility(View.VISIBLE);
				if (position != mCurrent) {
					resetView(position, true);
				}

			}
		});
	}

	/**
	 * getChildAt takes an index among visible children, so list positions are offset by the first
	 * visible position, and a thumbnail scrolled out of view is left alone.
	 */
	private void resetView(int index, boolean isTwoWayViewClick) {
		int first = twoWayView.getFirstVisiblePosition();
		int last = twoWayView.getLastVisiblePosition();

		if (mCurrent >= first && mCurrent <= last) {
			twoWayView.getChildAt(mCurrent - first)
					.findViewById(R.id.fItemIconBg).setVisibility(View.INVISIBLE);
		}
		if (isTwoWayViewClick) {
			// Moving the pager fires onPageSelected, which calls resetView again with false for
			// the same index.
			mViewPager.setCurrentItem(index);
		} else {// viewpager切换
			if (index >= first && index <= last) {
				twoWayView.getChildAt(index - first).findViewById(R.id.fItemIconBg)
						.setVisibility(View.VISIBLE);
			}
		}
		// mCurrent must change only after the old thumbnail's highlight is cleared, since that
		// step uses the old value.
		mCurrent = index;
		twoWayViewAdpter.setCurPlayPosition(index);
	}

	/**
	 * Runs every load and page-change step in order on the thread that created the activity.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LoaderModel.LOAD_DATA_EXCEPTION:
				mViewModel.showFailure();
				break;

			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				break;
			// Fragments are built before notifyDataSetChanged, and iniCurrent runs before
			// setCurrentItem, checkPhotoStatus and initTwoWayView so these use the intent's photo
			// position.
			case LoaderModel.LOAD_DATA_SUCCESS:
				mLoaderModel.addFragment();
				mViewModel.showPageContent();
				mViewModel.setHasData(true);
				mViewModel.showBar();
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mLoaderModel.iniCurrent();
				mViewModel.iniBarAd();

				mViewPager.setCurrentItem(mCurrent);
				mFragmentAdapter.notifyDataSetChanged();
				mViewModel.checkPhotoStatus();
				initTwoWayView();
				break;
			case ON_CURRENT_CHANGE:
				// resetView updates mCurrent first, because the nav, title, buttons and page ad
				// below all read it.
				resetView((Integer)msg.obj, false);
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.checkPhotoStatus();
				showPageAd(mSharedPreferences, mCurrent);
				break;

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
