/*
 * Settings screen: it shows a Wi-Fi download switch stored in the Constants.SETTING preferences,
 * the size of Glide's photo cache, and buttons that open the recommend, feedback and about
 * screens. onCreate injects the views, builds SettingViewModel over the content view and posts
 * ON_CREATE_VIEW, so iniPage fills the page from the handler after onCreate returns. Clearing the
 * cache goes through a confirm dialog that empties the image caches and then redraws the size.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellalia.mt.R;

import java.io.File;

/**
 * 设置界面
 * 
 */
public class SettingActivity extends BaseActivity {
	public static final int ON_CREATE_VIEW=12;
	
	@ViewInject(R.id.title_title)
	private TextView mTitleTxt;
	@ViewInject(R.id.setting_clearCache_count)
	private TextView mCacheCount;
	@ViewInject(R.id.setting_switch_wifi)
	private CheckBox mWifi;
	@ViewInject(R.id.setting_update_new)
	private TextView mUpdateNew;
	
	private Activity mContext;
	private View mView;
	private SettingViewModel mViewModel;
	private SharedPreferences mSharedPreferences;
	/**
	 * Mirror of the stored Wi-Fi download flag, updated together with the preference whenever the
	 * switch changes.
	 */
	private boolean mWifiDownload;
	
	//==============================
	//事件
	//==============================
	@OnClick(R.id.title_finish)
	public void onFinish(View view){
		finish();
	}
	@OnClick(R.id.setting_clearCache_bt)
	public void onCacheClick(View view){
		mViewModel.showCacheDialog();
	}
	@OnClick(R.id.setting_update_bt)
	public void onUpateClick(View view){
		
	}
	@OnClick(R.id.setting_recommend_bt)
	public void onRecommendClick(View view){
		Intent i=new Intent(mContext,SettingRecommendActivity.class);
		mContext.startActivity(i);
	}
	@OnClick(R.id.setting_feedback_bt)
	public void onFeedbackClick(View view){
		Intent i=new Intent(mContext,FeedbackActivity.class);
		mContext.startActivity(i);
	}
	@OnClick(R.id.setting_about_bt)
	public void onAboutClick(View view){
		Intent i=new Intent(mContext,AboutActivity.class);
		mContext.startActivity(i);
	}
	
	
	//==========================================
	//初始化
	//==========================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ViewUtils.inject(this);
		// mContext must be set before SettingViewModel is built and before any click handler uses
		// it to start activities.
		mContext=SettingActivity.this;
		
		// The content view is the root view handed to the ViewModel base class.
		mView=getWindow().getDecorView().findViewById(android.R.id.content);
		mViewModel=new SettingViewModel(mContext, mView);
		mSharedPreferences=getSharedPreferences(Constants.SETTING, MODE_PRIVATE);
		// iniPage reads mSharedPreferences, assigned just above; the message is handled after
		// onCreate returns.
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	//==========================================
	//handler
	//==========================================
	 Handler mHandler=new Handler(){
		 public void handleMessage(Message msg) {
		
			super.handleMessage(msg);
			switch (msg.what) {
			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				break;
			default:
				break;
			}
		 };
	 };
	 
	 
	 /**
	 * ViewModel
	 */
	private class SettingViewModel extends ViewModel {
		public SettingViewModel(Context context,View rootView) {
			super(context, rootView);
		}
		
		@Override
		public void iniPage() {
			mTitleTxt.setText(R.string.page_setting_title);
			
			// Defaults to false when the flag has never been saved.
			mWifiDownload=mSharedPreferences.getBoolean(Constants.SETTING_WIFI_DOWNLOAD, false);
			mWifi.setChecked(mWifiDownload);
			// The listener is attached after setChecked, so restoring the saved state does not
			// write it back; commit writes the preference synchronously on every toggle.
			mWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mWifiDownload=isChecked;
					mSharedPreferences.edit().putBoolean(Constants.SETTING_WIFI_DOWNLOAD, isChecked).commit();
				}
			});
			
			showCacheSize();
		}
		
		public void showCacheSize(){
			try {
				// Helper.getFolderSize's result is shown with an "M" suffix; if anything throws,
				// the trace is printed and the previous text stays.
				mCacheCount.setText(Helper.getFolderSize(Glide.getPhotoCacheDir(mContext))+"M");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void showCacheDialog() {
			 // Shown first, then its window content is replaced with view_alertdialog; the buttons
			 // and texts are looked up in that window.
			 final AlertDialog quitDialog = new AlertDialog.Builder(mContext).create();
			 quitDialog.show();
			 quitDialog.getWindow().setContentView(R.layout.view_alertdialog);						 
			 Button cancel=(Button) quitDialog.getWindow().findViewById(R.id.btn_neg);
			 Button confirm=(Button) quitDialog.getWindow().findViewById(R.id.btn_pos);
			 TextView title=(TextView) quitDialog.getWindow().findViewById(R.id.txt_title);
			 TextView tip=(TextView) quitDialog.getWindow().findViewById(R.id.txt_msg);
			 cancel.setText(R.string.cancel);
			 tip.setPadding(0, 30, 0, 30);
			 // Only the message line is used; the title is hidden.
			 title.setVisibility(View.GONE);
			 tip.setText(R.string.page_setting_cache_delete);
			 confirm.setText(R.string.confirm);
			cancel.setOnClickListener(new View.OnClickListener() {
				 
				 @Override
				 public void onClick(View arg0) {
					 quitDialog.cancel();
				 }
			 });
			 confirm.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View arg0) {
					quitDialog.cancel();
					// The loading tip is shown and hidden within this same click handler, around
					// the synchronous deletes below.
					showTip(R.drawable.tipdialog_loading,R.string.page_setting_cache_deleting, false);
					
					ImageLoader.getInstance().getDiskCache().clear();
					ImageLoader.getInstance().getMemoryCache().clear();
					// isDirectory guards listFiles, which returns null for a path that is not a
					// directory; only direct children are deleted, and File.delete leaves any
					// non-empty subfolder in place.
					if (Glide.getPhotoCacheDir(mContext).isDirectory()) {
						File[] files = Glide.getPhotoCacheDir(mContext).listFiles();
						for (File f : files) {
							f.delete();
						}
					}
					showCacheSize();
					mTipDialog.hide();
				}
			});
		}
	}
	
	/**
	 * LoaderModel
	 */
	private class SettingLoaderModel extends LoaderModel{
		/**
		 * Passes its arguments straight to LoaderModel's constructor.
		 */
		public SettingLoaderModel(Context context, HttpUtils http,
				Handler handler) {
			super(context, http, handler);
		}
	}
}
