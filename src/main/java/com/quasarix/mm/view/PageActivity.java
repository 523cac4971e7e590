/*
 * Shows one album as a full-screen, swipeable pager of photos that ends with a recommendation
 * page, with a thumbnail strip and a tag strip below it. On creation it reads bar and ad settings
 * and records the album in local history. It then either asks about mobile data or starts the
 * album load right away. Loaded images are deduplicated into mLists and turned into one
 * PhotoFragment each plus a trailing RecommendFragmentNew for the pager. Page changes, load
 * results and setup steps all pass through mHandler, which keeps mCurrent, the nav bar, the title,
 * the buttons and the thumbnail highlight in step. Collect and download actions write the current
 * photo to the local database and send a server counter request.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.quasarix.mm.model.PhotoBean;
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

public class PageActivity extends BaseActivity implements PhotoFragment.Callbacks, RecommendFragmentNew.Callbacks {

	/**
	 * Message codes for mHandler. They share one switch with the LoaderModel result codes, so
	 * their values must differ from those.
	 */
	public static final int ON_CURRENT_CHANGE = 11;
	public static final int ON_CREATE_VIEW = 12;
	public static final int ON_SAVE_ALBUM = 13;
	public static final int ON_INIT_TWOWAYVIEW = 14;
	private SharedPreferences mSharedPreferences;
	private Activity mContext;
	private PhotoBean photoBean;
	private PageLoaderModel mLoaderModel;
	private PageViewModel mViewModel;

	private Album mAlbum;
	/**
	 * Index into mFragmentList of the page on screen. Because getRealPosition returns it
	 * unchanged, it is also used as an index into mLists, which holds only while a photo page is
	 * shown.
	 */
	private int mCurrent = 0;// current show _image
	/**
	 * Deduplicated photos in pager order. Fragment i is built from element i, and the recommend
	 * page comes after the last one.
	 */
	private List<Photo> mLists = new ArrayList<Photo>();// single type
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private List<Integer> imageResourcesId;
	private int adFlag;
	private int barAd;
	/**
	 * Used as a divisor in checkPhotoStatus, so the stored value must stay above zero.
	 */
	private int barRefresh;
	private FragmentAdapter mFragmentAdapter;
	private View mView;

	@ViewInject(R.id.page_viewpager)
	private PhotoViewPager mViewPager;
	@ViewInject(R.id.page_collect)
	private ImageView mBtnCollect;
	@ViewInject(R.id.page_download)
	private ImageView mBtnDownload;
	@ViewInject(R.id.page_btn_warp)
	private LinearLayout mPageBtnWrap;
	@ViewInject(R.id.page_nav)
	private LinearLayout mNav;
	@ViewInject(R.id.title_wrap)
	private View mBarWrap;
	@ViewInject(R.id.title_title)
	private TextView mBarTitle;
	@ViewInject(R.id.title_right)
	private LinearLayout mBarShare;
	@ViewInject(R.id.id_twowayview)
	private TwoWayView twoWayView;
	@ViewInject(R.id.id_twowayview_tag)
	private TwoWayView twoWayViewTag;
	private TwoWayViewAdpter<Photo> twoWayViewAdpter;

	@OnClick(R.id.title_left)
	public void onFinish(View view) {
		finish();
	}

	@OnClick(R.id.title_right)
	public void onShareClick(View view) {
		mViewModel.showShare(mContext);
	}

	/**
	 * The button's Boolean tag holds the collected state, and an untagged view counts as not
	 * collected. Both directions write the flag through addToCollect, but only collecting sends
	 * the counter request. checkPhotoStatus resets the tag from the database on each page change.
	 */
	@OnClick(R.id.page_collect)
	public void onCollectLoadClick(View v) {
		if (null == v.getTag()) {
			v.setTag(false);
		}
		boolean tag = (Boolean) v.getTag();
		if (tag) {
			// cancel collect
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(false);// cancel flag
			mLoaderModel.addToCollect(photo);

			mViewModel.showTipCollectCancel();

			mBtnCollect.setImageResource(R.drawable.ic_collect);
			mBtnCollect.setTag(false);
		} else {
			// collect
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(true);
			mLoaderModel.addToCollect(photo);

			mViewModel.showTipCollected();

			mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
			mBtnCollect.setTag(true);

			// send collect counter request to server
			sendRequest(false, photo.getAlbumId());

		}

	}

	/**
	 * Acts only on photo pages. The image is fetched through ImageLoader and saved as a JPEG in
	 * the download folder. The counter request goes out as soon as the load starts, without
	 * waiting for the save.
	 */
	@OnClick(R.id.page_download)
	public void onDownLoadClick(View v) {
		if (null == v.getTag()) {
			v.setTag(false);
		}
		boolean tag = (Boolean) v.getTag();
		if (tag) {
			// already downloaded
			mViewModel.showTipDownload();
		} else {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof PhotoFragment) {
				final Photo photo = mLists.get(mLoaderModel.getRealPosition());
				String url = photo.getUrl();
				ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mViewModel.showTipDownloading();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// only report if the user is still on the same photo
						if (mFragmentList.get(mCurrent) instanceof PhotoFragment
								&& imageUri.equals(mLists.get(mLoaderModel.getRealPosition()).getUrl())) {
							mViewModel.showTipDownloadError();
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The file name is the album id, an underscore and the last URL segment.
						// For example, album 42 with a URL ending in "/x/pic.jpg" gives
						// "42_pic.jpg".
						String[] parts = photo.getUrl().split("/");
						String fileName = mAlbum.getId() + "_" + parts[parts.length - 1];
						File file = Helper.getDownloadPath(mContext);
						String filePath = file.getPath() + "/" + fileName;

						// saveBitmap and addToDownload show the error tip themselves, so a failure
						// here only needs to stop.
						if (!mLoaderModel.saveBitmap(loadedImage, filePath)) {
							return;
						}
						photo.setLocalUrl(filePath);
						if (!mLoaderModel.addToDownload(photo)) {
							return;
						}

						// let the gallery pick up the new file
						mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + filePath)));

						// The user may have swiped away while loading, so the button is only
						// marked as downloaded if the current page still shows this same URL.
						if (mFragmentList.get(mCurrent) instanceof PhotoFragment
								&& imageUri.equals(mLists.get(mLoaderModel.getRealPosition()).getUrl())) {
							mViewModel.showTipDownload();
							mBtnDownload.setImageResource(R.drawable.ic_download_cur);
							mBtnDownload.setTag(true);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

				// send download counter request to server
				sendRequest(true, photo.getAlbumId());
			}
		}
	}

	/**
	 * Created on the main thread, so every case runs there. That makes it safe to touch views and
	 * shared lists from load callbacks.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// obj is the new pager position. resetView must run first so that mCurrent is updated
			// before the nav bar, title and button status read it.
			case ON_CURRENT_CHANGE:
				resetView((Integer) msg.obj, false);
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.checkPhotoStatus();

				showPageAd(mSharedPreferences, mCurrent);
				break;

			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				break;
			case ON_SAVE_ALBUM:
				if (mAlbum != null) {
					mLoaderModel.addToHistory(mAlbum);
				}
				break;
			case ON_INIT_TWOWAYVIEW:
				initTwoWayView();
				break;

			// The order matters. mLists is filled before the fragments are built, and the
			// fragments exist before notifyDataSetChanged and before iniNav, iniTitle and
			// checkPhotoStatus index mFragmentList with mCurrent. The thumbnail strip is set up
			// through a separate queued message, so it runs after this case returns.
			case LoaderModel.LOAD_DATA_SUCCESS:

				photoBean = (PhotoBean) msg.obj;

				 Log.e("fuck", "photoBean.getImages() size="+photoBean.getImages().size());

				mLoaderModel.addToList(photoBean.getImages());
				mLoaderModel.addFragment();
				mViewModel.showPageContent();
				mViewModel.setHasData(true);
				mViewModel.showBar();
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.iniBarAd();

				mFragmentAdapter.notifyDataSetChanged();

				mViewModel.checkPhotoStatus();
				mHandler.sendEmptyMessage(ON_INIT_TWOWAYVIEW);
				initTwoWayViewTag(photoBean.getTags());
				break;
			case LoaderModel.LOAD_DATA_FAILURE:
				mViewModel.showFailure();
				break;
			case LoaderModel.LOAD_DATA_EXCEPTION:
				mViewModel.showFailure();
				break;
			case LoaderModel.LOAD_Wifi_EXCEPTION:
				mViewModel.showWifi();

				break;
			default:
				break;
			}
		}

	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_page);

		ViewUtils.inject(this);

		mSharedPreferences = getSharedPreferences(Constants.SETTING, MODE_PRIVATE);
		adFlag = mSharedPreferences.getInt(Constants.SETTING_ADFLAG, 5);
		barAd = mSharedPreferences.getInt(Constants.SETTING_BARAD, 1);
		barRefresh = mSharedPreferences.getInt(Constants.SETTING_BARREFRESH, 3);
		// A stored 0 makes checkPhotoStatus hide the title bar, buttons and strips. Each opening
		// therefore starts with them hidden until a tap toggles them.
		mSharedPreferences.edit().putInt(Constants.SETTING_PHOTOBAR, 0).commit();

		mAlbum = (Album) getIntent().getSerializableExtra("albumObject");

		mContext = this;
		mLoaderModel = new PageLoaderModel(mContext, http, mHandler);
		mView = this.getWindow().getDecorView().findViewById(android.R.id.content);
		mViewModel = new PageViewModel(mContext, mView);
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragmentList);

		// The prompt appears only when on mobile data, the wifi setting is off or unset, and the
		// prompt has not yet been shown in this app process. On that path loading waits for the
		// confirm button.
		if (Helper.is3G(mContext)
				&& !this.getSharedPreferences(Constants.SETTING, MODE_PRIVATE).getBoolean(Constants.SETTING_WIFI_DOWNLOAD, false)
				&& !mApp.isShow3GDialog) {
			mViewModel.showWifiDialog();
			mApp.isShow3GDialog = true;
		} else {
			mHandler.sendEmptyMessage(ON_CREATE_VIEW);
		}

		// Queued on both paths, so the album enters history even if the user later cancels the
		// prompt.
		mHandler.sendEmptyMessage(ON_SAVE_ALBUM);
	}

	/**
	 * Works directly on the activity's mLists, mFragmentList, mCurrent and db rather than on
	 * copies.
	 */
	private class PageLoaderModel extends LoaderModel {
		public PageLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);
		}

		/**
		 * Skips a photo whose nonzero id is already in mLists, while id 0 photos are always
		 * appended. For example, ids [3, 0, 3] added to an empty list keep 3 and 0 and drop the
		 * second 3, because the first one is already present.
		 */
		public void addToList(List<Photo> list) {
			for (Photo oItem : list) {
				boolean flag = false;
				if (oItem.getId() != 0) {
					for (Photo iItem : mLists) {
						if (iItem.getId() == oItem.getId()) {
							flag = true;
							break;
						}
					}
				}
				if (!flag) {
					mLists.add(oItem);

				}
			}
		}

		/**
		 * Upserts by URL. An existing row only gets its local path updated, so its collected flag
		 * survives. A new photo is saved whole. On a DbException it shows the error tip and
		 * returns false.
		 */
		public boolean addToDownload(Photo photo) {
			try {
				PageActivity.this.db.createTableIfNotExist(Photo.class);
				Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
				if (p != null) {
					p.setLocalUrl(photo.getLocalUrl());
					PageActivity.this.db.saveOrUpdate(p);
				} else {
					PageActivity.this.db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
				mViewModel.showTipDownloadError();
				return false;
			}
			return true;
		}

		/**
		 * The same URL upsert as addToDownload, but it carries the collected flag, and failures
		 * are only printed.
		 */
		public void addToCollect(Photo photo) {
			try {
				PageActivity.this.db.createTableIfNotExist(Photo.class);
				Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
				if (p != null) {
					p.setCollected(photo.isCollected());
					PageActivity.this.db.saveOrUpdate(p);
				} else {
					PageActivity.this.db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Matches albums by URL and stamps the current time, so reopening an album refreshes its
		 * history entry instead of duplicating it.
		 */
		public void addToHistory(Album album) {
			try {
				PageActivity.this.db.createTableIfNotExist(Album.class);
				Album a = PageActivity.this.db.findFirst(Selector.from(Album.class).where("url", "=", album.getUrl()));
				if (a != null) {
					a.setDate(System.currentTimeMillis());
					PageActivity.this.db.saveOrUpdate(a);
				} else {
					album.setDate(System.currentTimeMillis());
					PageActivity.this.db.save(album);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		public int getRealPosition() {
			return mCurrent;
		}

		/**
		 * Rebuilds the list from scratch, so a reload does not stack pages. The result has
		 * mLists.size() + 1 entries, with the recommend page last.
		 */
		public void addFragment() {
			mFragmentList.clear();
			for (int i = 0; i < mLists.size(); i++) {
				Photo photo = mLists.get(i);
				PhotoFragment photoFragment = PhotoFragment.newInstance(photo);
				mFragmentList.add(photoFragment);
			}

			RecommendFragmentNew recommendFragment = RecommendFragmentNew.newInstance(mAlbum);
			mFragmentList.add(recommendFragment);
		}

		/**
		 * Overwrites any existing file at the path and writes JPEG at quality 90. Any exception
		 * shows the error tip and returns false.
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

	private class PageViewModel extends ViewModel {
		private Context mContext;

		/**
		 * Both the failure view and the wifi view retry by running iniPage again.
		 */
		public PageViewModel(Context context, View rootView) {
			super(context, rootView);
			mContext = context;

			// for reTry of failure
			mViewFailure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					iniPage();
				}
			});

			// for reTry of wifi
			mViewWifi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					iniPage();
				}
			});
		}

		public void showBar() {
			mNav.setVisibility(View.VISIBLE);
			mPageBtnWrap.setVisibility(View.VISIBLE);
		}

		/**
		 * Adds one equal-weight segment per page, including the recommend page, and colours every
		 * segment up to and including mCurrent. For example, 5 pages with mCurrent 2 highlight the
		 * first three.
		 */
		public void iniNav() {
			mNav.removeAllViews();
			for (int i = 0; i < mFragmentList.size(); i++) {
				View v = new View(mContext);
				v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

				if (i <= mCurrent) {
					v.setBackgroundColor(getResources().getColor(R.color.page_nav_cur));
				} else {
					v.setBackgroundColor(getResources().getColor(R.color.page_nav_background));
				}

				mNav.addView(v);

			}
		}
		
		/**
		 * Passes true while the buttons are visible, so each call flips the bars to the opposite
		 * state.
		 */
		public void toggleBar() {
			boolean flag = mPageBtnWrap.getVisibility() == View.VISIBLE ? true : false;
			toggleBar(flag);
		}
		
		/**
		 * true hides the title bar, the buttons and both strips and stores 0. false shows them and
		 * stores 1. checkPhotoStatus reads this stored value back on photo pages.
		 */
		public void toggleBar(boolean flag) {
			mSharedPreferences.edit().putInt(Constants.SETTING_PHOTOBAR, flag ? 0 : 1).commit();
			mBarWrap.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
			mPageBtnWrap.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
			
			((View)twoWayView.getParent()).setVisibility(flag ? View.GONE : View.VISIBLE);
			twoWayViewTag.setVisibility(flag ? View.GONE : View.VISIBLE);
		}

		/**
		 * The recommend page gets a fixed title text, and ad pages get an empty one. Photo pages
		 * show a one-based count, for example mCurrent 0 of 12 photos gives "1/12".
		 */
		public void iniTitle() {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragmentNew) {
				mBarTitle.setText("精彩推荐");
			} else if (fragment instanceof BaseAdFragment) {
				mBarTitle.setText("");
			} else {
				mBarTitle.setText((mLoaderModel.getRealPosition() + 1) + "/" + mLists.size());
			}
		}

		public void iniBarAd() {
		}

		private void showBarAd() {
		}

		/**
		 * Only the cancel button is wired up here.
		 */
		public void showShare(Context context) {
			final AlertDialog quitDialog = new AlertDialog.Builder(context).create();
			quitDialog.show();
			quitDialog.getWindow().setContentView(R.layout.view_share);
			Button cancel = (Button) quitDialog.getWindow().findViewById(R.id.share_cancel);

			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					quitDialog.cancel();
				}
			});

		}

		/**
		 * Runs after every page change and after loading. The recommend page forces the title bar
		 * and buttons visible and hides the strips, while photo pages restore the stored bar
		 * state. The collect and download icons and tags are then read from the database by URL. A
		 * photo counts as downloaded only when its stored local path is non-empty, and a database
		 * error falls back to the not-done state.
		 */
		public void checkPhotoStatus() {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragmentNew) {
				// show title bar
				mBarWrap.setVisibility(View.VISIBLE);
				// show page bottom buttons
				mPageBtnWrap.setVisibility(View.VISIBLE);
				((View)twoWayView.getParent()).setVisibility(View.GONE);
				twoWayViewTag.setVisibility(View.GONE);

			} else {
				boolean flag = mSharedPreferences.getInt(Constants.SETTING_PHOTOBAR, 1) == 0 ? true : false;
				toggleBar(flag);
			}
			// refresh ad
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

				Photo photo = mLists.get(mLoaderModel.getRealPosition());
				try {
					Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
					if (null != p && null != p.getLocalUrl() && !p.getLocalUrl().equals("")) {
						mBtnDownload.setTag(true);
						mBtnDownload.setImageResource(R.drawable.ic_download_cur);
					} else {
						mBtnDownload.setTag(false);
						mBtnDownload.setImageResource(R.drawable.ic_download);
					}
				} catch (DbException e) {
					mBtnDownload.setTag(false);
					mBtnDownload.setImageResource(R.drawable.ic_download);
				}

				// check collect status
				try {
					Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
					if (null != p && p.isCollected()) {

						mBtnCollect.setTag(true);
						mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
					} else {

						mBtnCollect.setTag(false);
						mBtnCollect.setImageResource(R.drawable.ic_collect);
					}
				} catch (DbException e) {

					mBtnCollect.setTag(false);
					mBtnCollect.setImageResource(R.drawable.ic_collect);
				}
			} else {
				mBtnDownload.setVisibility(View.INVISIBLE);
				mBtnCollect.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Back and outside touches cannot close the dialog. The cancel button calls cancel, which
		 * triggers onCancel and finishes the activity. Confirm uses dismiss, which does not
		 * trigger onCancel, so loading proceeds.
		 */
		public void showWifiDialog() {// 创建一个简单的消息框
			final AlertDialog quitDialog = new AlertDialog.Builder(mContext).create();
			quitDialog.show();

			quitDialog.getWindow().setContentView(R.layout.view_alertdialog);

			Button cancel = (Button) quitDialog.getWindow().findViewById(R.id.btn_neg);
			Button confirm = (Button) quitDialog.getWindow().findViewById(R.id.btn_pos);
			TextView ttitle = (TextView) quitDialog.getWindow().findViewById(R.id.txt_title);
			TextView tip = (TextView) quitDialog.getWindow().findViewById(R.id.txt_msg);

			// hide title
			ttitle.setVisibility(View.GONE);

			// set cancel
			cancel.setText(R.string.cancel);

			// set message
			tip.setPadding(0, 30, 0, 30);
			tip.setText(R.string.page_wifi_alert);

			// set confirm
			confirm.setText(R.string.proceed);

			quitDialog.setCancelable(false);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					quitDialog.cancel();
				}
			});

			confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mHandler.sendEmptyMessage(ON_CREATE_VIEW);
					quitDialog.dismiss();
				}
			});

			quitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					PageActivity.this.finish();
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
		 * Shows the loading view and starts the asynchronous album load, whose result arrives at
		 * mHandler, then attaches the adapter. The listener is cleared before being added so
		 * retries do not register duplicates. Every page selection is forwarded as
		 * ON_CURRENT_CHANGE.
		 */
		@Override
		public void iniPage() {
			mViewModel.showLoading();

			mLoaderModel.LoadData("https://gallery-api.example/api/v1/album/view?&album_id=" + mAlbum.getId(),
					LoaderModel.LOAD_DATA_NONE, PhotoBean.class);

			try {
				mViewPager.setAdapter(mFragmentAdapter);
			} catch (Exception ex) {

			}
			mViewPager.clearOnPageChangeListeners();
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					Message message = new Message();
					message.obj = position;
					message.what = ON_CURRENT_CHANGE;
					mHandler.sendMessage(message);
				}
			});

		}
	}

	/**
	 * Builds one item per thumbnail URL, tagged with the album id. A thumbnail's index is taken as
	 * the pager position of its photo.
	 */
	private void initTwoWayView() {

		List<Photo> mList = new ArrayList<Photo>();

		for (int i = 0; i < photoBean.getThumbs().size(); i++) {
			Photo photo = new Photo();
			photo.setAlbumId(mAlbum.getId());
			photo.setUrl(photoBean.getThumbs().get(i));
			mList.add(photo);
		}

		twoWayViewAdpter = new TwoWayViewAdpter<Photo>(mList, this);

		twoWayView.setAdapter(twoWayViewAdpter);
		twoWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				view.findViewById(R.id.fItemIconBg).setVisibility(View.VISIBLE);

				if (position != mCurrent) {
					// Moves the pager, whose onPageSelected then posts ON_CURRENT_CHANGE, so
					// resetView runs a second time with false.
					resetView(position, true);
				}

			}
		});

	}

	/**
	 * getChildAt counts only visible children, so the offset is position minus first. For example,
	 * first 4 and mCurrent 6 address child 2. The old highlight is cleared only if it is on
	 * screen, and the new one is set only when the change came from the pager, since a thumbnail
	 * click already lit its own item.
	 */
	private void resetView(int position, boolean isTwoWayViewClick) {
		int first = twoWayView.getFirstVisiblePosition();
		int last = twoWayView.getLastVisiblePosition();

		if (mCurrent >= first && mCurrent <= last) {
			twoWayView.getChildAt(mCurrent - first).findViewById(R.id.fItemIconBg).setVisibility(View.INVISIBLE);
		}

		if (isTwoWayViewClick) {
			mViewPager.setCurrentItem(position);
		} else {
			if (position >= first && position <= last) {
				View view = twoWayView.getChildAt(position - first);
				view.findViewById(R.id.fItemIconBg).setVisibility(View.VISIBLE);
			}
		}

		// Updated last, because the lines above still need the previous value to clear the old
		// highlight.
		mCurrent = position;

		twoWayViewAdpter.setCurPlayPosition(position);
	}

	/**
	 * Clicking a tag opens TagActivity with the item's displayed text under Constants.TAG.
	 */
	private void initTwoWayViewTag(List<String> mList) {

		TwoWayViewAdpter<String> twoWayViewTagAdpter = new TwoWayViewAdpter<String>(mList, this);

		twoWayViewTag.setItemMargin(20);
		twoWayViewTag.setAdapter(twoWayViewTagAdpter);

		twoWayViewTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView txt = (TextView) view.findViewById(R.id.more_cate_txt);

				Intent i = new Intent(mContext, TagActivity.class);
				i.putExtra(Constants.TAG, txt.getText());
				mContext.startActivity(i);

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A counter request whose result is not used. true selects the download counter, and false
	 * selects the collect counter.
	 */
	private void sendRequest(boolean isDownload, int albumId) {

		String url;
		if (isDownload) {
			url = "https://gallery-api.example/api/v1/album/download-counter?album_id=" + albumId;
		} else {
			url = "https://gallery-api.example/api/v1/album/collect-counter?album_id=" + albumId;
		}

		mLoaderModel.LoadData(LoaderModel.LOAD_FLAG_NONE, url, true, null);
	}

	/**
	 * A tap on a photo page or the recommend page flips the bars through toggleBar.
	 */
	@Override
	public void onPhotoClick(Photo mPhoto) {
		mViewModel.toggleBar();
	}

	@Override
	public void onRecommendClick(View view) {
		mViewModel.toggleBar();
	}
}
