/*
 * Shows the albums for one tag. The tag comes from the launching Intent, becomes the title, and is
 * passed to a RecommendFragmentNew placed in the id_container view. The activity implements
 * RecommendFragmentNew.Callbacks because that fragment casts its host to that interface on attach.
 */
package com.quasarix.mm.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.model.Constants;
import com.tellalia.mt.R;

/**
 * 标签 界面
 * 
 */
public class TagActivity extends BaseActivity implements RecommendFragmentNew.Callbacks {
	
	@ViewInject(R.id.title_title)
	private TextView mBarTitle;
	@ViewInject(R.id.title_edit)
	private Button mTitleEdit;
	private int indexBar;
	private SharedPreferences mSharedPreferences;
	private String tag;
	//==============================
	//事件
	//==============================
	@OnClick(R.id.title_finish )
	public void onFinish(View view){
		finish();
	}
	
	
	/**
	 * Item clicks from the fragment arrive here and are ignored.
	 */
	@Override
	public void onRecommendClick(View view) {
		
	}
	
	//==============================
	//初始化
	//==============================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);
		ViewUtils.inject(this);
		tag=getIntent().getStringExtra(Constants.TAG);
		mBarTitle.setText(tag);
		mTitleEdit.setVisibility(View.INVISIBLE);
		mSharedPreferences=getSharedPreferences(Constants.SETTING, MODE_PRIVATE);
		// Defaults to 1 when nothing has been stored.
		indexBar=mSharedPreferences.getInt(Constants.SETTING_INDEXBARAD, 1);
		iniBarAd();
		initFragment();
	}
	
	private void initFragment() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// 移除原有的fragment
			Fragment oldDetail = fm.findFragmentById(R.id.id_container);
			if (oldDetail != null) {
				ft.remove(oldDetail);
			}
			Fragment adFragment = RecommendFragmentNew.newInstance(tag);
			ft.replace(R.id.id_container, adFragment);
			ft.commitAllowingStateLoss();	
		}
		catch (Exception e) {
		}
		
	}
	

	/**
	 * 初始化顶部广告
	 */
	private void iniBarAd() {
	}
	private void showBarAd() {
	}
	
	
}
