/*
 * Switches a screen between its content area and a loading area that holds one status view:
 * loading, empty, failure or no network. Once data exists (hasData is true), the same status calls
 * show a tip dialog over the content instead of replacing it. mCurrentView remembers the last
 * status view, so showPageLoading can hide it before the next one appears. The constructor looks
 * up every view by id under the root view, so the layout must contain them all.
 */
package com.quasarix.mm.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quasarix.mm.widget.dialog.TipDialog;
import com.tellalia.mt.R;

public class ViewModel {
	private Context mContext;
	protected View mRootView;//根视图
	protected View mPageContent;//内容界面
	protected View mPageLoading;//加载界面
	protected View mViewLoading;//加载中
	protected View mViewEmpty;//数据为空
	protected View mViewFailure;//加载失败
	protected View mViewWifi;//无网络
	/**
	 * Null until the first showView call, so showPageLoading skips hiding it on first use.
	 */
	protected View mCurrentView;
	protected TipDialog mTipDialog;
	/**
	 * Starts false, so status calls show full-page views until setHasData(true) is called.
	 */
	protected boolean hasData=false;//是否有数据

	public ViewModel(Context context, View rootView) {
		mContext = context;
		mRootView = rootView;
		// The cast requires the context to be an Activity, or construction throws
		// ClassCastException.
		mTipDialog = new TipDialog((Activity)mContext);
		mPageContent = mRootView.findViewById(R.id.page_content);
		mPageLoading = mRootView.findViewById(R.id.page_loading);
		mViewFailure = mRootView.findViewById(R.id.view_failure);
		mViewEmpty = mRootView.findViewById(R.id.view_empty);
		mViewLoading = mRootView.findViewById(R.id.view_Loading);
		mViewWifi = mRootView.findViewById(R.id.view_wifi);
	}

	public void iniPage(){
	}

	/**
	 * Makes no status view visible itself; each showView method calls this first and then shows
	 * its own view.
	 */
	public void showPageLoading() {//显示加载界面
		mPageContent.setVisibility(View.GONE);
		mPageLoading.setVisibility(View.VISIBLE);
		if(mCurrentView!=null){//隐藏上一次显示的状态视图
			mCurrentView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Leaves the last status view marked visible, but it is not seen because its loading page is
	 * now hidden.
	 */
	public void showPageContent() {//显示内容页面
		mPageLoading.setVisibility(View.GONE);
		mPageContent.setVisibility(View.VISIBLE);

	}
	
	public void showLoading() {//加载中
		if (!hasData) {
			showViewLoading();
		} else {
			showTipLoading();
		}
	}
	
	public void showWifi() {//无网络
		if (!hasData) {
			showViewWifi();
		} else {
			showTipWifi();
		}
	}
	
	
	public void showEmpty() {//显示空页面
		if (!hasData) {
			showViewEmpty();
		} else {
			showTipEmpty();
		}
	}

	public void showFailure() {//显示加载失败
		if (!hasData) {
			showViewFailure();
		} else {
			showTipFailure();
		}
	}
	
	public void showViewLoading() {//加载中
		showPageLoading();
		mViewLoading.setVisibility(View.VISIBLE);
		mCurrentView=mViewLoading;
	}
	
	public void showViewWifi() {//显示无网络页面
		showPageLoading();
		mViewWifi.setVisibility(View.VISIBLE);
		mCurrentView=mViewWifi;
	}
	
	public void showViewEmpty() {//显示空页面
		showPageLoading();
		mViewEmpty.setVisibility(View.VISIBLE);
		mCurrentView=mViewEmpty;
	}
	
	public void showViewFailure() {//显示加载失败页面
		showPageLoading();
		mViewFailure.setVisibility(View.VISIBLE);
		mCurrentView=mViewFailure;
	}
	
	public void showTipLoading() {//加载中
		// Passes false for auto-hide, unlike every other tip here, which passes true.
		showTip(R.drawable.tipdialog_alert, R.string.tip_loading, false);
	}
	
	public void showTipWifi() {//无网络提示
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_wifi_failure, true);
	}
	
	public void showTipEmpty() {//无数据提示
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_data_no, true);
	}

	public void showTipFailure() {//加载失败提示
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_data_failure, true);
	}
	
	public void showTipNomore() {//没有更多数据
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_data_nomore, true);
	}
	
	/**
	 * Differs from the next overload only in taking literal text instead of a string resource id.
	 */
	public void showTip(int picURL, String txt, boolean tag) {//显示提示框
		mTipDialog.setAutoHide(tag);
		mTipDialog.setPicURL(picURL);
		mTipDialog.getTxt().setText(txt);
		mTipDialog.show();
	}

	public void showTip(int picURL, int txt, boolean tag) {//显示提示框
		mTipDialog.setAutoHide(tag);
		mTipDialog.setPicURL(picURL);
		mTipDialog.getTxt().setText(txt);
		mTipDialog.show();
	}
	public boolean isHasData() {
		return hasData;
	}

	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}
	
	

}
