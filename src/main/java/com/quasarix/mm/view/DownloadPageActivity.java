/*
 * Shows the locally downloaded photos as a swipeable pager with a thumbnail strip, a progress
 * strip, and buttons to download, collect, share or open the photo's album. onCreate builds the
 * loader and view model and posts ON_CREATE_VIEW. The handler then calls iniPage, which reloads
 * mLists from the Photo table, wires the pager and posts LOAD_DATA_SUCCESS. That step builds one
 * PhotoFragment per photo, moves mCurrent to the photo passed in the intent, and refreshes the
 * title, progress strip, buttons and thumbnails. Page changes come back through the handler as
 * ON_CURRENT_CHANGE, and mCurrent is the one index shared by mLists, mFragmentList, the pager and
 * the thumbnails.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import java.util.Iterator;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class DownloadPageActivity extends BaseActivity implements
		PhotoFragment.Callbacks, RecommendFragmentNew.Callbacks {
	/**
	 * Extra key of the result intent, carrying whether collect state was changed while this screen
	 * was open.
	 */
	public static final String ISDATACHANGE = "isDataChange";
	/**
	 * Posted from onCreate so that loading starts on the handler after onCreate returns.
	 */
	public static final int ON_CREATE_VIEW = 12;
	/**
	 * Posted by the pager's page-selected listener, with the new position boxed in msg.obj.
	 */
	public static final int ON_CURRENT_CHANGE = 11;
	private Activity mContext;
	private PageViewModel mViewModel;
	private View mView;
	@ViewInject(R.id.page_nav)
	private LinearLayout mNav;
	@ViewInject(R.id.title_gotoAlbum)
	private TextView mGotoAlbum;
	/**
	 * Selected page index; getRealPosition returns it unchanged, so it indexes mLists and
	 * mFragmentList alike.
	 */
	private int mCurrent = 0;
	@ViewInject(R.id.page_viewpager)
	private PhotoViewPager mViewPager;
	@ViewInject(R.id.page_btn_warp)
	private LinearLayout mPageBtnWrap;

	/**
	 * title
	 */
	@ViewInject(R.id.title_wrap)
	private View mBarWrap;
	@ViewInject(R.id.title_right)
	// 分享
	private LinearLayout mBarShare;
	@ViewInject(R.id.title_title)
	private TextView mBarTitle;

	/**
	 * two Way View
	 */
	@ViewInject(R.id.id_twowayview)
	private TwoWayView twoWayView;
	private TwoWayViewAdpter<Photo> twoWayViewAdpter;

	/**
	 * 下载 ，收藏
	 */
	@ViewInject(R.id.page_download)
	private ImageView mBtnDownload;
	@ViewInject(R.id.page_collect)
	private ImageView mBtnCollect;

	/**
	 * Photo passed by the caller; iniCurrent picks the starting page by matching its localUrl.
	 */
	private Photo mPhoto;
	/**
	 * Photos with a non-empty localUrl, ordered by date; loadData refills this same list in place,
	 * and the thumbnail adapter shares it.
	 */
	private List<Photo> mLists = new ArrayList<Photo>();
	/**
	 * One PhotoFragment per mLists entry at the same index, backing mFragmentAdapter.
	 */
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private FragmentAdapter mFragmentAdapter;
	private PageLoaderModel mLoaderModel;
	/**
	 * Set only by the collect toggle; downloads do not change it.
	 */
	private boolean isDataChange = false;
	private SharedPreferences mSharedPreferences;
	private int barAd;
	/**
	 * Defaults to 3; checkPhotoStatus calls showBarAd on positions divisible by it, e.g. 0, 3, 6.
	 */
	private int barRefresh;

	/**
	 * Title back button; reports isDataChange the same way onBackPressed does.
	 */
	@OnClick(R.id.title_left)
	public void onFinish(View v) {

		Intent i = new Intent();
		i.putExtra(DownloadPageActivity.ISDATACHANGE, isDataChange);
		setResult(DownloadActivity.REQUEST_ISDATACHANGE, i);
		finish();
	}

	@OnClick(R.id.title_right)
	public void onShareClick(View v) {
		mViewModel.showShare(mContext);
	}

	@OnClick(R.id.title_gotoAlbum)
	public void onGotoAlbum(View v) {
		// mCurrent doubles as the index into mLists, because there is exactly one fragment per
		// photo.
		Photo photo = mLists.get(mLoaderModel.getRealPosition());
		Intent i = new Intent(mContext, PageActivity.class);
		Album album = new Album();
		album.setId(photo.getAlbumId());
		// Only the id is set on the new Album, so PageActivity receives an album with just its id
		// filled in.
		i.putExtra("albumObject", album);
		mContext.startActivity(i);
	}

	@OnClick(R.id.page_collect)
	public void onCollectLoadClick(View v) {
		// The tag holds the collected state as a Boolean; checkPhotoStatus normally sets it, and a
		// missing tag counts as not collected.
		if (v.getTag() == null) {
			v.setTag(false);
		}
		boolean flag = (Boolean) v.getTag();
		if (flag) {
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(false);
			// Updates the stored row's collected flag, or inserts the photo if no row has its url.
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
			// The counter request is sent only when collecting, not when cancelling.
			sendRequest(false, photo.getAlbumId());
		}
		// Marked on both collect and cancel, so the caller sees a change either way.
		isDataChange = true;
	}

	/**
	 * Fires a counter request through LoaderModel.LoadData, choosing the download or collect
	 * endpoint and appending the album id as a query parameter.
	 */
	private void sendRequest(boolean isDownload, int albumId) {
		mLoaderModel.LoadData(LoaderModel.LOAD_FLAG_NONE,
				isDownload ? "https://api.counter.example/api/v1/album/download-counter?album_id=" + albumId
						: "https://api.counter.example/api/v1/album/collect-counter?album_id=" + albumId, true, null);
	}

	@OnClick(R.id.page_download)
	public void onDownLoadClick(View v) {
		// A true tag means checkPhotoStatus found a stored localUrl for this url, so the photo is
		// only re-announced, not fetched again.
		if (v.getTag() == null) {
			v.setTag(false);
		}
		boolean flag = (Boolean) v.getTag();
		if (flag) {
			mViewModel.showTipDownload();
		} else {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof PhotoFragment) {
				// Captured here because the image loads asynchronously and the user may swipe away
				// before the callbacks run.
				final Photo photo = mLists.get(mLoaderModel.getRealPosition());
				String url = photo.getUrl();
				ImageLoader.getInstance().loadImage(url,
						new ImageLoadingListener() {

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// File name is the album id, "_" and the last url segment, e.g.
								// album 7 and ".../abc.jpg" give "7_abc.jpg".
								String[] strarray = photo.getUrl()
										.split("/");
								String fileName = photo.getAlbumId() + "_"
										+ strarray[strarray.length - 1];
								File file = Helper.getDownloadPath(mContext);
								String url = file.getPath() + "/"
										+ fileName;
								// saveBitmap has already shown the error tip on failure, so the
								// method just stops here.
								if (!mLoaderModel.saveBitmap(loadedImage, url)) {
									return;
								}
								photo.setLocalUrl(url);
								if (!mLoaderModel.addToDownload(photo)) {
									return;
								}
								// Checks again that the pager is still on the photo that was
								// loaded; otherwise the button state would be applied to a
								// different page.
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
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// Same guard: the error tip appears only if the failed image is
								// still the one on screen.
								if (mFragmentList.get(mCurrent) instanceof PhotoFragment
										&& imageUri
												.equals(mLists.get(
														mLoaderModel.getRealPosition())
														.getUrl())) {
									mViewModel.showTipDownloadError();
								}
							}

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// Auto-hide is off for this tip, unlike the other tips.
								mViewModel.showTipDownloading();

							}
						});
				// Sent as soon as the load is queued, whatever its outcome.
				sendRequest(true, photo.getAlbumId());
			}
		}
	}

	private void initTwoWayView() {
		// The adapter shares mLists and is told which position to mark as playing.
		twoWayViewAdpter = new TwoWayViewAdpter<Photo>(mLists, this);
		twoWayViewAdpter.setCurPlayPosition(mCurrent);
		twoWayView.setAdapter(twoWayViewAdpter);
		twoWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Highlights the tapped item at once; resetView hides the old highlight.
				view.findViewById(R.id.fItemIconBg).setVisibility(View.VISIBLE);
				if (position != mCurrent) {
					// A tap on the current item does nothing more.
					resetView(position, true);
				}
			}
		});
	}

	/**
	 * Moves the highlight from mCurrent to index. Only visible rows have child views, so a
	 * position maps to child (position minus first visible), e.g. first visible 4 and mCurrent 6
	 * gives child 2. A thumbnail tap only moves the pager; its onPageSelected then posts
	 * ON_CURRENT_CHANGE, which calls this again with false.
	 */
	private void resetView(int index, boolean isTwoWayViewClick) {

		int firstVisiblePosition = twoWayView.getFirstVisiblePosition();
		int lastVisiblePosition = twoWayView.getLastVisiblePosition();

		if (mCurrent >= firstVisiblePosition && mCurrent <= lastVisiblePosition) {

			twoWayView.getChildAt(mCurrent - firstVisiblePosition)
					.findViewById(R.id.fItemIconBg).setVisibility(View.INVISIBLE);

		}
		if (isTwoWayViewClick) {
			// Selecting the page fires onPageSelected, which posts ON_CURRENT_CHANGE.
			mViewPager.setCurrentItem(index);
		} else {
			if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
				// 如果item已经显示在屏幕上,直接显示选中背景
				View child = twoWayView.getChildAt(index - firstVisiblePosition);
				child.findViewById(R.id.fItemIconBg).setVisibility(
						View.VISIBLE);

			}
		}
		// Updated only after the old value has been used to clear the previous highlight.
		mCurrent = index;
		twoWayViewAdpter.setCurPlayPosition(mCurrent);
	}

	/**
	 * Created on the main thread, so every page and UI update runs in order on it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LoaderModel.LOAD_DATA_SUCCESS:
				// Fragments are built first because iniNav, iniTitle and checkPhotoStatus all
				// index mFragmentList with mCurrent; iniCurrent runs before the pager is moved and
				// the buttons are checked.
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

				// Built after iniCurrent so that the initial highlight matches the starting page.
				initTwoWayView();

				break;
			case ON_CURRENT_CHANGE:
				resetView((Integer) msg.obj, false);
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.checkPhotoStatus(); // 检查当前文件的收藏和下载
				showPageAd(mSharedPreferences, mCurrent);
				break;
			case ON_CREATE_VIEW:
				// Runs the first load; failure and retry views call iniPage again.
				mViewModel.iniPage();
				break;
			case LoaderModel.LOAD_DATA_EXCEPTION:
				mViewModel.showFailure();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_page_static);
		ViewUtils.inject(this);
		mSharedPreferences = getSharedPreferences(Constants.SETTING,
				Context.MODE_PRIVATE);
		barAd = mSharedPreferences.getInt(Constants.SETTING_BARAD, 1);
		barRefresh = mSharedPreferences.getInt(Constants.SETTING_BARREFRESH, 3);
		// Stores 0, which checkPhotoStatus reads as bars hidden, so photo pages open with the bars
		// hidden until the photo is tapped.
		mSharedPreferences.edit().putInt(Constants.SETTING_PHOTOBAR, 0).commit();

		mPhoto = (Photo) getIntent().getSerializableExtra("photo");
		mContext = this;
		mLoaderModel = new PageLoaderModel(mContext, http, mHandler);
		// Root content view, from which the view model looks up its views.
		mView = getWindow().getDecorView().findViewById(android.R.id.content);
		mViewModel = new PageViewModel(mContext, mView);
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				mFragmentList);
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}

	@Override
	public void onPhotoClick(Photo mPhoto) {
		mViewModel.toggleBar();
	}

	@Override
	public void onRecommendClick(View v) {
		mViewModel.toggleBar();
	}

	@Override
	public void onBackPressed() {

		Intent i = new Intent();
		// Same result as onFinish.
		i.putExtra(DownloadPageActivity.ISDATACHANGE, isDataChange);
		setResult(DownloadActivity.REQUEST_ISDATACHANGE, i);
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Drives the activity's own views and reads its mCurrent, mLists and mFragmentList directly.
	 */
	private class PageViewModel extends ViewModel {
		private Context mContext;

		public PageViewModel(Context context, View rootView) {
			super(context, rootView);
			mContext = context;
			// Both the failure view and the wifi view retry by rerunning iniPage.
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
		 * One equal-weight segment per fragment, with every segment up to mCurrent coloured; e.g.
		 * 5 photos and mCurrent 2 colour the first 3.
		 */
		public void iniNav() {
			mNav.removeAllViews();
			for (int i = 0; i < mFragmentList.size(); i++) {
				View v = new View(mContext);
				v.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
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

		public void toggleBar() {
			// Passes the current visibility, so visible bars are hidden and hidden bars are shown.
			toggleBar(mPageBtnWrap.getVisibility() == View.VISIBLE);
		}

		/**
		 * isVisible is the state before the toggle; it stores 0 when hiding and 1 when showing,
		 * which checkPhotoStatus reads back.
		 */
		public void toggleBar(boolean isVisible) {
			mSharedPreferences.edit()
					.putInt(Constants.SETTING_PHOTOBAR, isVisible ? 0 : 1)
					.commit();
			mBarWrap.setVisibility(!isVisible ? View.VISIBLE : View.INVISIBLE);
			mPageBtnWrap.setVisibility(!isVisible ? View.VISIBLE
					: View.INVISIBLE);
			((View) twoWayView.getParent())
					.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}

		public void iniBarAd() {
		}

		private void showBarAd() {

		}

		public void iniTitle() {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragmentNew) {
				mBarTitle.setText("精彩推荐");
			} else if (fragment instanceof BaseAdFragment) {
				mBarTitle.setText("");
			} else {
				// One-based counter, e.g. mCurrent 0 of 12 photos shows "1/12".
				mBarTitle.setText((mLoaderModel.getRealPosition() + 1) + "/"
						+ mLists.size());
			}

		}

		public void showShare(Context context) {
			final AlertDialog quitDialog = new AlertDialog.Builder(context)
					.create();
			// The custom layout is set after show(), because AlertDialog installs its own content
			// while being shown.
			quitDialog.show();
			quitDialog.getWindow().setContentView(R.layout.view_share);
			Button cancel = (Button) quitDialog.getWindow().findViewById(
					R.id.share_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quitDialog.cancel();
				}
			});
		}

		/**
		 * Sets bar and button state for the current page. A recommend page forces the bars on and
		 * the thumbnails off; other pages get the stored bar state back. Photo pages then read
		 * download and collect state from the stored row with the same url.
		 */
		public void checkPhotoStatus() {

			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragmentNew) {
				mBarWrap.setVisibility(View.VISIBLE);
				mPageBtnWrap.setVisibility(View.VISIBLE);
				((View) twoWayView.getParent()).setVisibility(View.GONE);
			} else {
				toggleBar(mSharedPreferences.getInt(Constants.SETTING_PHOTOBAR,
						1) == 0);
			}
			if (mCurrent % barRefresh == 0) {
				showBarAd();
			}
			if (fragment instanceof PhotoFragment) {
				// Restores buttons that an earlier non-photo page hid.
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
				// Counts as downloaded only if a stored row has a non-empty localUrl; a
				// DbException counts as not downloaded.
				try {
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
				try {
					Photo p = db.findFirst(Selector.from(Photo.class).where(
							"url", "=", photo.getUrl()));
					// Collected state comes from the stored row alone, not from the in-memory
					// photo.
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
				mBtnDownload.setVisibility(View.INVISIBLE);
				mBtnCollect.setVisibility(View.INVISIBLE);
				mGotoAlbum.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * All tips share the one mTipDialog and just reset its image, text and auto-hide before
		 * showing it.
		 */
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

		@Override
		public void iniPage() {
			// Loads from the database synchronously; on failure it posts the exception message and
			// skips pager setup.
			mViewModel.showLoading();
			if (!mLoaderModel.loadData()) {
				mHandler.sendEmptyMessage(LoaderModel.LOAD_DATA_EXCEPTION);
				return;
			}
			try {
				mViewPager.setAdapter(mFragmentAdapter);
			} catch (Exception e) {

			}
			// Keeps three pages on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(3);
			// Cleared first so that retries do not stack duplicate listeners.
			mViewPager.clearOnPageChangeListeners();
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int pos) {
					// Posted rather than handled inline so that page updates run through the same
					// handler queue.
					Message message = new Message();
					message.obj = pos;
					message.what = ON_CURRENT_CHANGE;
					mHandler.sendMessage(message);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			// The data is already in mLists; the handler builds the fragments and the rest of the
			// UI.
			mHandler.sendEmptyMessage(LoaderModel.LOAD_DATA_SUCCESS);
		}

	}

	/**
	 * Reads and writes the activity's mLists and mCurrent directly; each database step goes
	 * through db with Selector queries keyed on url.
	 */
	private class PageLoaderModel extends LoaderModel {
		public PageLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);
		}

		/**
		 * Sets mCurrent to the first photo whose localUrl equals the passed photo's; with no
		 * match, mCurrent keeps its value.
		 */
		public void iniCurrent() {
			Iterator<Photo> pIterator = mLists.iterator();
			while (pIterator.hasNext()) {
				Photo oPhoto = pIterator.next();
				if (oPhoto.getLocalUrl().equals(mPhoto.getLocalUrl())) {
					mCurrent = mLists.indexOf(oPhoto);
					break;
				}
			}
		}

		public boolean loadData() {

			List<Photo> lists = new ArrayList<Photo>();
			try {
				// Creating the table first lets the query run on a database that has no Photo
				// table yet.
				db.createTableIfNotExist(Photo.class);
				lists = db.findAll(Selector.from(Photo.class).where("localUrl",
						"!=", "").orderBy("date"));
			} catch (DbException e) {
				e.printStackTrace();
				return false;
			}
			// mLists is replaced only after a successful query; on a DbException it is left as it
			// was and false is returned.
			mLists.clear();
			mLists.addAll(lists);
			return true;
		}

		/**
		 * Appends only photos whose id is not yet in mLists; a repeated id within the input is
		 * also skipped, since the first copy was already added.
		 */
		public void addToList(List<Photo> list) {
			Iterator<Photo> oIterator = list.iterator();
			while (oIterator.hasNext()) {
				Photo oItem = oIterator.next();

				boolean contains = false;
				Iterator<Photo> iIterator = mLists.iterator();
				while (iIterator.hasNext()) {
					Photo iItem = iIterator.next();
					if (iItem.getId() == oItem.getId()) {
						contains = true;
						break;
					}
				}
				if (!contains)
					mLists.add(oItem);
			}
		}

		/**
		 * An existing row with the same url gets only its localUrl updated and keeps its other
		 * fields; otherwise the whole photo is inserted. On a DbException it shows the error tip
		 * and returns false.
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
		 * Same lookup-then-update pattern for the collected flag, but errors are only printed and
		 * no tip is shown.
		 */
		public void addToCollect(Photo photo) {
			try {
				db.createTableIfNotExist(Photo.class);
				Photo p = db.findFirst(Selector.from(Photo.class).where("url",
						"=", photo.getUrl()));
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
		 * Cleared first so that reloading does not duplicate fragments; only PhotoFragments are
		 * added, which keeps the indexes aligned with mLists.
		 */
		public void addFragment() {
			mFragmentList.clear();
			for (int i = 0; i < mLists.size(); i++) {
				Photo photo = mLists.get(i);
				PhotoFragment photoFragment = PhotoFragment
						.newInstance(photo);
				mFragmentList.add(photoFragment);
				
			}
		}

		/**
		 * Replaces any existing file with a JPEG at quality 90; any exception shows the error tip
		 * and returns false.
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
}
