/*
 * Shows a paged list of albums for one site id, with an optional carousel of focus images as a
 * list header. Nearly all work goes through one Handler. Lifecycle callbacks and pull gestures
 * post message codes, and the inner loader model sends HTTP requests whose results come back as
 * messages, with arg1 read as the request kind. The handler merges those results into the shared
 * album list and tells the inner view model how to update the screen. Both inner classes share
 * mLists, mPageIndex and the focus fragment list, and iniPage runs only after the view exists.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.adapter.ListAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.ViewUtil;
import com.quasarix.mm.widget.XListView;
import com.tellalia.mt.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 相册列表
 */
public class CateFragment extends BaseFragment implements XListView.IXListViewListener {

	/**
	 * These codes share one switch with the LoaderModel result codes, so each value must differ
	 * from every one of those, or the switch will not compile.
	 */
	private static final int LOAD_INIT = 10; //初始化
	private static final int LOAD_REFRESH = 11; //刷新
	private static final int LOAD_MORE = 12;//加载更多
	private static final int LOAD_FOCUS = 13;//加载焦点图
	private static final int LOAD_FOCUS_SUCCESS = 14;//加载焦点图
	private static final int ON_FOCUS_CHANGE = 2;//焦点发生切换
	private static final int ON_CREATE_VIEW = 9;//View加载完成

	/**
	 * Used both as the request pageSize and as the database limit and offset step.
	 */
	private int mPageSize = 20;
	/**
	 * A 1-based page counter. After the first successful load from page 1 it becomes 2, a
	 * load-more success moves it to 3, and a refresh success resets it to 1.
	 */
	private int mPageIndex = 1;
	private String mId;

	// 推广设置
	private SharedPreferences mSharedPreferences;
	/**
	 * indexAd and the other ad settings are read once in onCreate. indexAd defaults to 0 (off) and
	 * the interval defaults to 240 minutes.
	 */
	private int indexAd;// 推广开关
	private long indexAdShowLastTime;
	private int indexAdTime;// 推广间隔(分钟)
	private int indexAdType;// 0广点通 1百度

	/** 视图 */
	private View mView;
	/** 加载对象 */
	private CateLoaderModel mLoaderModel;
	/** 视图控制对象 */
	private CateViewModel mViewModel;
	/** 内容列表对象 */
	private ListAdapter mAdapter;
	/** 内容列表对象 */
	private XListView mListView;
	/** 焦点对象 */
	private RelativeLayout mFocusView;
	/** 当前焦点位置 */
	private int mFocusCurrent = 0;
	/** 焦点对象 */
	private ViewPager mFocusViewPager;
	/** 焦点对象 */
	private FragmentManager mChildFragmentManager;
	/** 数据集合 */
	private List<Album> mLists = new ArrayList<Album>();
	/** 刷新监听 */
	private XListView.IXListViewListener mListViewListener;
	/** 焦点 */
	private FragmentAdapter mfocusAdapter;
	/** 焦点 */
	private List<Fragment> mfocusFragments = new ArrayList<Fragment>();
	/** 异步加载句柄 */
	private HttpHandler mHttpHandler;
	
	/**
	 * Created on the main thread, so every case below runs there and may touch views and the list
	 * without locking.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LoaderModel.LOAD_DATA_SUCCESS:// 请求成功
				mViewModel.showPageContent();
				mViewModel.setHasData(true);
				// A refresh replaces the list, so it is cleared before merging and the new items
				// are only checked for duplicates against each other.
				if (msg.arg1 == LOAD_REFRESH) {
					mLists.clear();
					mPageIndex = 1;
				}else{
					mPageIndex += 1;
				}
				// 加入数据实集合
				mLoaderModel.addToList((List<Album>) msg.obj);
				// 刷新ListView
				mAdapter.notifyDataSetChanged();
				// 停止刷新
				mViewModel.stopPull(msg.arg1);
				break;
			case LoaderModel.LOAD_DATA_EXCEPTION:// 异常
				Log.e("fuck","CateFragment LOAD_DATA_EXCEPTION"+ ",type="+ msg.arg1);
				mViewModel.showFailure();
				mViewModel.stopPull(msg.arg1);
				break;
			case LoaderModel.LOAD_DATA_FAILURE:// 请求失败
				mViewModel.showFailure();
				mViewModel.stopPull(msg.arg1);
				break;
			case LoaderModel.LOAD_Wifi_EXCEPTION:// WIFI
				mViewModel.showWifi();
				mViewModel.stopPull(msg.arg1);
				break;
			// No stopPull here, because showNoMore schedules its own footer change.
			case LoaderModel.LOAD_DATA_NOMORE:// 没有更多数据
				mViewModel.showNoMore();
				break;
			case LoaderModel.LOAD_DATA_EMPTY:// 数据为空
				mViewModel.showEmpty();
				mViewModel.stopPull(msg.arg1);
				break;
			// Posted from onCreateView, so iniPage runs after the view has been returned and
			// attached.
			case ON_CREATE_VIEW:// 初化View
				mViewModel.iniPage();
				break;
			case LOAD_INIT:// 初化调用
				Log.e("fuck", "请求相册");
				// Uses the current mPageIndex, which is 1 on first creation but can be higher when
				// a retry click runs iniPage again.
				mLoaderModel.LoadData(
						"https://album-api.example/api/v1/album/list?&site_id="
								+ mId + "&pageSize=" + mPageSize + "&page="
								+ mPageIndex, Album.class);
				Log.e("fuck",
						"https://album-api.example/api/v1/album/list?&site_id="
								+ mId + "&pageSize=" + mPageSize + "&page="
								+ mPageIndex);
				break;
			case LOAD_REFRESH:// 刷新
				// Cancels the tracked request first, so an older load-more response cannot arrive
				// after this refresh.
				if (mHttpHandler != null) {
					mHttpHandler.cancel();
				}
				// Refresh and load-more exclude each other, so the footer state is reset here.
				mViewModel.stopLoadMore();
				mHttpHandler = mLoaderModel
						.LoadData(
								LOAD_REFRESH,
								"https://album-api.example/api/v1/album/list?&site_id="
										+ mId + "&pageSize=" + mPageSize
										+ "&page=1", LoaderModel.LOAD_DATA_NONE,
								Album.class);
				break;
			case LOAD_MORE:// 加载更多
				mViewModel.showPopUpAd();
				if (mHttpHandler != null) {
					mHttpHandler.cancel();
				}
				mViewModel.stopRefresh();
				if(mPageIndex == 1) mPageIndex = 2;//默认第一页，所以从第二页开始加载更多
				// Example: after a refresh mPageIndex is 1, the line above bumps it to 2, page 2
				// is requested, and a success makes it 3.
				mHttpHandler = mLoaderModel.LoadData(LOAD_MORE,
						"https://album-api.example/api/v1/album/list?&site_id="
						+ mId + "&pageSize=" + mPageSize
						+ "&page=" + mPageIndex, LoaderModel.LOAD_DATA_NONE,
						Album.class);
				break;
			case LOAD_FOCUS:// 初始焦点图
				// LOAD_FOCUS_SUCCESS is handed to the loader, and the case of that code below
				// reads msg.obj as the focus albums, which keeps them out of the list data.
				mLoaderModel.LoadData(LoaderModel.LOAD_FLAG_NONE,
						"http://focus-api.example/&id=" + mId, true,
						LOAD_FOCUS_SUCCESS, LoaderModel.LOAD_DATA_NONE, Album.class);
				break;
			case LOAD_FOCUS_SUCCESS:// 焦点图加载成功
				// 加入数据实集合
				mLoaderModel.addToFocus((List<Album>) msg.obj);
				// Any exception from building the carousel is dropped, and the list still shows
				// without a header.
				try {
					mViewModel.iniFocus();
				} catch (Exception e) {
				}
				break;	
			case ON_FOCUS_CHANGE:// 焦点图切换
				// msg.obj is the boxed page position posted by the ViewPager listener in
				// iniFoucsTab.
				mViewModel.iniFocusNav((Integer) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The id is put in the arguments Bundle, so it survives when Android recreates the fragment.
	 * onCreate reads it back from there.
	 */
	public static CateFragment newInstance(String id) {
		Log.e("fuck CateFragment", "int id=" + id);
		Bundle args = new Bundle();
		args.putString("id", id);
		CateFragment fragment = new CateFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getArguments().getString("id");

		// The adapter receives mLists, which the handler later changes before calling
		// notifyDataSetChanged.
		mAdapter = new ListAdapter(getActivity(), mLists);
		mSharedPreferences = getActivity().getSharedPreferences(
				Constants.SETTING, Context.MODE_PRIVATE);
		indexAd = mSharedPreferences.getInt(
				Constants.SETTING_INDEXAD, 0);
		indexAdShowLastTime = mSharedPreferences.getLong(
				Constants.SETTING_INDEXADSHOWLASTTIME, 0);
		indexAdTime = mSharedPreferences.getInt(
				Constants.SETTING_INDEXADTIME, 240);
		indexAdType = mSharedPreferences.getInt(
				Constants.SETTING_INDEXADTYPE, Constants.AD_TYPE_GDT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Call the super method to keep any implementation from the base class
		super.onCreateView(inflater, container, savedInstanceState);
		Log.e("fuck CateFragment", "mId=" + mId);

		// Inflate the fragment view by inflating the entire layout using the
		// inflate method.
		mView = inflater.inflate(R.layout.fragmen_list, container, false);
		// find listview
		mListView = (XListView) mView.findViewById(R.id.listView);
		// Kept in a field so CateViewModel.iniPage can attach the fragment as the pull listener.
		mListViewListener = CateFragment.this;
		// 加載類
		mLoaderModel = new CateLoaderModel(getActivity(), http, mHandler);
		// Built only after inflation, because its constructor attaches retry clicks to views found
		// under mView.
		mViewModel = new CateViewModel(getActivity(), mView);

		mHandler.sendEmptyMessage(ON_CREATE_VIEW);

		return mView;
	}

	@Override
	public void onRefresh() {
		// Gestures only post codes, so all paging and request state changes inside the handler.
		mHandler.sendEmptyMessage(LOAD_REFRESH);
	}

	@Override
	public void onLoadMore() {
		mHandler.sendEmptyMessage(LOAD_MORE);
	}

	public String getMId() {
		return mId;
	}

	/** 加載Model */
	private class CateLoaderModel extends LoaderModel {
		public CateLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);
		}

		/**
		 * Reads cached albums for mId ordered by date, with a zero-based page: page 0 gives rows
		 * 0–19 and page 2 starts at offset 40. If a DbException occurs, the empty list made above
		 * is returned.
		 */
		public List<Album> getDataFromDB(int page) {
			List<Album> lists = new ArrayList<Album>();
			try {
				db.createTableIfNotExist(Album.class);
				lists = db.findAll(Selector.from(Album.class)
						.where("listId", "=",mId)
						.orderBy("date")
						.limit(mPageSize)
						.offset(mPageSize * page));
			} catch (DbException e) {
				e.printStackTrace();
			}
			return lists;
		}

		/**
		 * Appends new items in their incoming order. For example, a list with ids 1,2 and incoming
		 * ids 2,3 becomes 1,2,3.
		 */
		public void addToList(List<Album> list) {
			for (Album oItem : list) {
				boolean isAdded = false;
				for (Album iItem : mLists) {
					if (iItem.getId() == oItem.getId()) {
						isAdded = true;
						break;
					}
				}
				if (!isAdded)
					mLists.add(oItem);
			}
		}

		/**
		 * Replaces all carousel pages, one FocusItemFragment per album.
		 */
		public void addToFocus(List<Album> list) {
			mfocusFragments.clear();
			for (Album oItem : list) {
				FocusItemFragment mFocusItemFragment = FocusItemFragment
						.newInstance(oItem.getId(), oItem.getListId(),
								oItem.getUrl());
				mfocusFragments.add(mFocusItemFragment);
			}
		}
	}

	/** 视图控制 */
	private class CateViewModel extends ViewModel {

		public CateViewModel(Context context, View rootView) {
			super(context, rootView);
			// Both the failure view and the wifi view retry by running the whole page setup again.
			mViewFailure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 重新执行初始化程序
					iniPage();
				}
			});
			mViewWifi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 重新执行初始化程序
					iniPage();
				}
			});
		}

		@Override
		public void iniPage() {

			// The full-page loader shows only when there is nothing to display, so a retry keeps
			// existing content visible.
			if(mLists.size() == 0){
				// 显示页面加载动画
				mViewModel.showViewLoading();
			}else{
				mViewModel.setHasData(true);
			}
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(mListViewListener);
			mListView.setAdapter(mAdapter);
			// 加载数据
			mHandler.sendEmptyMessage(LOAD_INIT);
			mHandler.sendEmptyMessage(LOAD_FOCUS);
		}

		/** 按间隔展示弹出广告 */
		public void showPopUpAd() {
			// Reads the last-shown time again from preferences, so the stored value is what
			// counts.
			indexAdShowLastTime = mSharedPreferences.getLong(
					Constants.SETTING_INDEXADSHOWLASTTIME, 0);
			// The interval is in minutes, turned into milliseconds: the default 240 gives
			// 14,400,000 ms, or four hours.
			if (indexAd == 1
					&& new Date().getTime() - indexAdShowLastTime >= indexAdTime * 1000 * 60) {
				if (indexAdType == Constants.AD_TYPE_GDT) {
					showPopUpAdGDT();
				} else if (indexAdType == Constants.AD_TYPE_BD) {
					showPopUpAdBD();
				}
				// The timestamp is saved whenever the interval check passes, even if the ad type
				// matches neither branch.
				indexAdShowLastTime = new Date().getTime();
				mSharedPreferences.edit()
						.putLong(Constants.SETTING_INDEXADSHOWLASTTIME,
								indexAdShowLastTime).commit();
			}
		}

		/** 广点通广告 */
		public void showPopUpAdGDT() {
		}

		/** 百度广告 */
		public void showPopUpAdBD() {
		}

		/** 初始化焦点 */
		@SuppressWarnings("deprecation")
		public void iniFocus() {
			try {
				Log.e("fuck", "222222222mfocusFragments size="
						+ mfocusFragments.size());
				// A carousel is built only for more than one focus item. The header-count check
				// keeps later calls, such as retries, from stacking a second carousel once the
				// count goes above one.
				if (mListView.getHeaderViewsCount() <= 1 && mfocusFragments.size() > 1) {
					Log.e("fuck", "添加列表头");
					
					mFocusView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.view_focus, null);
					mListView.addHeaderView(mFocusView);

					RelativeLayout mFocusWrap = (RelativeLayout) mFocusView.findViewById(R.id.foucs_wrap);
					int w = ViewUtil.getScreenWidth(getActivity());
					// The carousel is half the screen width in height, so 1080 px wide gives 540
					// px tall.
					int h = w / 2;
					ViewGroup.LayoutParams layoutParams = mFocusWrap.getLayoutParams();
					layoutParams.width = w;
					layoutParams.height = h;

					mFocusViewPager = (ViewPager) mFocusView.findViewById(R.id.foucs_tab);
				}
				Log.e("fuck", "333333333mfocusFragments size=" + mfocusFragments.size());
				// Kept separate from the header build, so a later focus load rebinds the pages and
				// dots of the existing header.
				if (mfocusFragments.size() > 1) {
					Log.e("fuck", "设置列表头数据");
					iniFocusNav(mFocusCurrent);
					iniFoucsTab();
				}
			} catch (Exception e) {
				Log.e("fuck", "出错了！\n" + e.getMessage());
				e.printStackTrace();
			}
		}

		/** 初始化焦点图ViewPager */
		public void iniFoucsTab() {
			try {
				// The pages are nested fragments, so they must use the child manager.
				mChildFragmentManager = getChildFragmentManager();
				// 实例化pagerAdapter
				mfocusAdapter = new FragmentAdapter(mChildFragmentManager,
						mfocusFragments);
				Log.e("fuck","mfocusFragments size=" + mfocusFragments.size());
				mFocusViewPager.setAdapter(mfocusAdapter);
				mFocusViewPager.setCurrentItem(mFocusCurrent);

				// 页面改变监听
				mFocusViewPager.clearOnPageChangeListeners();
				mFocusViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int pos) {
						Message message = new Message();
						message.obj = pos;
						message.what = ON_FOCUS_CHANGE;
						mHandler.sendMessage(message);
					}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
			} catch (Exception e) {
				// If binding fails, the carousel is hidden and removed, and the plain list is
				// left.
				mFocusView.setVisibility(View.GONE);
				mListView.removeHeaderView(mFocusView);
			}
		}

		/** 设置导航栏 */
		public void iniFocusNav(int pos) {
			try {
				// The dots are rebuilt on every call, one per page, and only the one at pos gets
				// the current image. With 4 pages and pos 1, the second dot is marked.
				// mFocusCurrent is saved so a rebind restores that page.
				LinearLayout mFocusNavWrap = (LinearLayout) mFocusView.findViewById(R.id.foucs_nav);
				mFocusNavWrap.removeAllViews();

				for (int i = 0; i < mfocusFragments.size(); i++) {
					LinearLayout mTemp = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_foucs_nav, null);
					ImageView mFocusNav = (ImageView) mTemp.findViewWithTag("button");
					if (i == pos) {
						mFocusNav.setImageResource(R.drawable.ic_focus_nav_cur);
					}
					mFocusNavWrap.addView(mTemp);
				}
				mFocusCurrent = pos;
			} catch (Exception e) {
			}
		}

		/** 刷新停止计时器 */
		public void stopRefresh() {
			// Refresh ends 1000 ms later, so the pull header stays briefly visible.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.stopRefresh();
				}
			}, 1000);
		}

		/** 加载更多停止计时器 */
		public void stopLoadMore() {
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.stopLoadMore();
				}
			}, 400);
		}

		/** 设置没有更多数据 停止计时器 */
		public void showNoMore() {
			// At 401 ms this runs just after a stopLoadMore (400 ms) posted at the same moment, so
			// the no-more footer is applied last.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.showNoMore();
				}
			}, 401);
		}

		/** 刷新和加载更多停止实现计时器 */
		public void stopPull(int tag) {
			// tag is the request kind from arg1. Any other kind, such as the initial load, stops
			// nothing.
			if (tag == LOAD_REFRESH) {
				mViewModel.stopRefresh();
			} else if (tag == LOAD_MORE) {
				mViewModel.stopLoadMore();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the last tracked list or refresh request so its result does not reach the
		// handler after destruction.
		if (mHttpHandler != null) {
			mHttpHandler.cancel();
		}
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
	public void onDetach() {
		super.onDetach();
		// 通过反射清空Fragment的子FragmentManager
		try {
			// Clears the support Fragment's private child manager through reflection, so a
			// reattached fragment gets a fresh one. If the field is missing, detaching throws a
			// RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
