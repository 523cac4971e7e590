/*
 * Shows a paged, pull-to-refresh list of albums fetched either by a tag or by an album's id, and
 * forwards item clicks to the host activity. Lifecycle methods build the views and a
 * CateViewModel, then post messages to mHandler, which drives every load: it builds the request
 * URL from mPageSize and mPageIndex, asks LoaderModel to fetch, and receives LoaderModel's result
 * codes on the same handler. Successful pages are appended to mLists, the list shared with
 * ListAdapter. The refresh and load-more indicators are stopped according to the request kind
 * carried back in msg.arg1. The host activity must implement Callbacks.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.adapter.ListAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.widget.XListView;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类fragment
 * 
 */
public class RecommendFragmentNew extends BaseFragment implements XListView.IXListViewListener{
	/**
	 * Local message codes; LOAD_REFRESH and LOAD_MORE are also passed to LoaderModel.LoadData and
	 * compared against msg.arg1 of result messages, so each result can be matched to the kind of
	 * request that produced it.
	 */
	private static final int ON_CREATE_VIEW=9;
	private static final int LOAD_INIT=10;
	private static final int LOAD_REFRESH=11;
	private static final int LOAD_MORE=12;	
	
	private XListView mListView;
	private XListView.IXListViewListener mListViewListener;
	private CateViewModel mViewModel;
	private HttpHandler mHttpHandler;	
	private LoaderModel mLoaderModel;
	private ListAdapter mAdapter;
	/**
	 * Backing list handed to ListAdapter in onCreate; the handler mutates it in place and then
	 * notifies the adapter, so it must not be reassigned or the adapter would keep showing the old
	 * list.
	 */
	private List<Album> mLists=new ArrayList<Album>();
	private Album mAlbum;
	
	private View mView;
	private int mPageSize=20;
	/**
	 * Page number used by the next request; a successful refresh resets it to 1 and any other
	 * success adds one.
	 */
	private int mPageIndex=1;
	private String  tag;
	
	
	public interface Callbacks {
        void onRecommendClick(View view);
    }
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }
	private Callbacks mCallbacks;
	@Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onItemClick only works while the fragment is attached.
        mCallbacks = null;
        
    }

	
	@OnClick(R.id.rootfragment_recommend_item_ll)
	public void onItemClick(View view){
        mCallbacks.onRecommendClick(view);
        
	}
	//==============================
	// init
	//==============================
	public static RecommendFragmentNew newInstance(Album album) {
		Bundle args = new Bundle();
		// The album goes under its own key, so onCreate reads back a null tag and the handler
		// takes the album-list branch.
		args.putSerializable("albumObject", album);
		RecommendFragmentNew fragment = new RecommendFragmentNew();
		fragment.setArguments(args);
		return fragment;
	}

	
	public static RecommendFragmentNew newInstance(String tag) {
		Bundle args = new Bundle();
		// Only the tag is set here; mAlbum stays null, and the tag branch never touches mAlbum.
		args.putSerializable(Constants.TAG,tag);
		RecommendFragmentNew fragment = new RecommendFragmentNew();
		fragment.setArguments(args);
		return fragment;
	}
	

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys are read whichever factory created the fragment, and the one not set yields
		// null. getArguments() must be non-null, so the fragment has to be built through a
		// newInstance method.
		mAlbum=(Album) getArguments().getSerializable("albumObject");
		tag=getArguments().getString(Constants.TAG);
		mAdapter=new ListAdapter(getActivity(), mLists);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle saveInstanceState) {
		
		mView = inflater.inflate(R.layout.fragment_recommend_new, parent, false);
		// Binds the @OnClick method to the item view inside the inflated layout.
		ViewUtils.inject(RecommendFragmentNew.this, mView);
		mListView=(XListView) mView.findViewById(R.id.listView);
		mListViewListener=RecommendFragmentNew.this;
		mViewModel=new CateViewModel(getActivity(), mView);
		// Posting instead of calling iniPage directly defers the first load until after this
		// method returns, by which time mLoaderModel below has been assigned.
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
		mLoaderModel=new LoaderModel(getActivity(), http, mHandler);
		return mView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHttpHandler!=null) {
			try {
				// Cancels the request tracked in mHttpHandler; any exception from cancelling is
				// ignored.
				mHttpHandler.cancel();
			} catch (Exception e) {}

		}
	}
	
	//======================================
	//implementHandle
	//=======================================
	 Handler mHandler=new Handler(){
		 public void handleMessage(Message msg) {
		
			super.handleMessage(msg);
			switch (msg.what) {
				case ON_CREATE_VIEW:
					mViewModel.iniPage();
					break;
				case LOAD_INIT:
					Log.e("fuck", "请求相册");	
					// A non-null tag selects the tag query; otherwise the query is built from
					// mAlbum's id, so one of the two must have been supplied.
					if(tag!=null){
						 String url="https://albums.example/api/v1/album/tag?&tag="+Uri.encode(tag)+"&pageSize="+mPageSize+"&page="+mPageIndex;
					       
					       mLoaderModel.LoadData(url,Album.class);
					       
					}
					else{
						 String url="https://albums.example/api/v1/album/list?&site_id=hot&album_id="+mAlbum.getId()+"&pageSize="+mPageSize+"&page="+mPageIndex;
					       
					       mLoaderModel.LoadData(url,Album.class);
					}
					
					break;
				case LOAD_REFRESH:
					// The request in flight is cancelled so an older page cannot arrive after the
					// refresh, and the load-more footer is stopped because the refresh takes over
					// the list.
					if(mHttpHandler!=null){
						mHttpHandler.cancel();
					}
					mViewModel.stopLoadMore();
					if(tag!=null){
						// Always asks for page 1; the page counter itself is only reset when the
						// refresh succeeds.
						String url="https://albums.example/api/v1/album/tag?&tag="+Uri.encode(tag)+"&pageSize="+mPageSize+"&page=1";
						mHttpHandler = mLoaderModel.LoadData(LOAD_REFRESH,url, LoaderModel.LOAD_DATA_NONE, Album.class);
					}
					else{
						 String url="https://albums.example/api/v1/album/list?&site_id=hot&album_id="+mAlbum.getId()+"&pageSize="+mPageSize+"&page=1";
						mHttpHandler = mLoaderModel.LoadData(LOAD_REFRESH,url , LoaderModel.LOAD_DATA_NONE, Album.class);
					}
					
					
					
					break;
				case LOAD_MORE:
					if(mHttpHandler!=null){
						mHttpHandler.cancel();
					}
					mViewModel.stopRefresh();

					// After a refresh the counter is 1, meaning page 1 is already shown, so it is
					// bumped to 2 before requesting. After any other success it is already past 1
					// and is used as is. Example: from 1, a success with arg1 other than
					// LOAD_REFRESH makes it 2, load more asks for page 2, and that success makes
					// it 3.
					if(mPageIndex==1){
						mPageIndex=2;
					}
					if(tag!=null){
						String url="https://albums.example/api/v1/album/tag?&tag="+Uri.encode(tag)+"&pageSize="+mPageSize+"&page="+mPageIndex;
						mHttpHandler = mLoaderModel.LoadData(LOAD_MORE,url ,  LoaderModel.LOAD_DATA_NONE, Album.class);
					}
					else{
						String url="https://albums.example/api/v1/album/list?&site_id=hot&album_id="+mAlbum.getId()+"&pageSize="+mPageSize+"&page="+mPageIndex;
						mHttpHandler = mLoaderModel.LoadData(LOAD_MORE,url , LoaderModel.LOAD_DATA_NONE, Album.class);
					}
						
						break;
				case LoaderModel.LOAD_DATA_EXCEPTION: //加载异常
					Log.e("fuck", "CateFragment LOAD_DATA_EXCEPTION,type="+msg.arg1);
					mViewModel.showFailure();
					// stopPull ignores arg1 values other than LOAD_REFRESH and LOAD_MORE, so
					// results of the initial load leave both indicators alone.
					mViewModel.stopPull(msg.arg1);
					break;
				case LoaderModel.LOAD_DATA_SUCCESS: //加载成功
					mViewModel.showPageContent();
					mViewModel.setHasData(true);
					//解析返回的数据
					if(msg.arg1==LOAD_REFRESH){
						mLists.clear();
						mPageIndex=1;
					}
					else{
						mPageIndex++;
					}
					@SuppressWarnings("unchecked")
					List<Album> mList=(List<Album>) msg.obj;
					//data
					mLists.addAll(mList);
					mAdapter.notifyDataSetChanged();
					
					
					mViewModel.stopPull(msg.arg1);
					break;
					
				case LoaderModel.LOAD_DATA_FAILURE: //加载失败
					mViewModel.showFailure();
					mViewModel.stopPull(msg.arg1);
					break;
				case LoaderModel.LOAD_Wifi_EXCEPTION: //网络不可用
					
					mViewModel.showWifi();
					mViewModel.stopPull(msg.arg1);
					break;
				case LoaderModel.LOAD_DATA_NOMORE: //没有更多数据
					// No stopPull here; showNoMore acts on the footer directly.
					mViewModel.showNoMore();
					break;
				case LoaderModel.LOAD_DATA_EMPTY: //数据为空
					mViewModel.showEmpty();
					mViewModel.stopPull(msg.arg1);
					break;
			default:

			}
		 };
	 };

	@Override
	public void onRefresh() {
		mHandler.sendEmptyMessage(LOAD_REFRESH);
	}
	@Override
	public void onLoadMore() {
		mHandler.sendEmptyMessage(LOAD_MORE);
		
	}
	//UI---------------------------------------------------------------------------------
	//===========================
	//ViewModel
	//===========================
	private class CateViewModel extends ViewModel {
		public CateViewModel(Context context,View rootView) {
			super(context, rootView);
			
			// Tapping the failure or no-network view reruns iniPage, which reattaches the adapter
			// and posts LOAD_INIT with the current page counter.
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
		
		/**
		 * Wires this fragment in as the list's listener, attaches the adapter, then posts
		 * LOAD_INIT; it runs on first view creation and on each retry tap.
		 */
		@Override
		public void iniPage() {
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(mListViewListener);
			mListView.setAdapter(mAdapter);
			mHandler.sendEmptyMessage(LOAD_INIT);
		}
		
		public void stopRefresh() {
			// The refresh header collapses one second after this call rather than immediately.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.stopRefresh();
				}
			}, 1000);
			
		}

		public void stopLoadMore() {
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.stopLoadMore();
				}
			}, 400);
			
		}

		public void showNoMore() {
			// The delay is one more than stopLoadMore's 400 ms, so if both are posted at the same
			// moment, showNoMore runs after stopLoadMore.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.showNoMore();
				}
			}, 401);
			
		}
		
		
		/**
		 * The parameter is the request kind from msg.arg1, not the fragment's tag field, which it
		 * shadows.
		 */
		public void stopPull(int tag) {
			if (tag==LOAD_REFRESH) {
				mViewModel.stopRefresh();
			}
			else if (tag==LOAD_MORE) {
				mViewModel.stopLoadMore();
			}
		}
		
	}
}
