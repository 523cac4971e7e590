/*
 * Loads the page at Constants.URL_AD_RECOMMEND into a WebView with JavaScript on, and closes on
 * the title bar's finish button; the view and the click are bound by xUtils injection after the
 * layout is set.
 */
package com.quasarix.mm.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.model.Constants;
import com.tellalia.mt.R;

/**
 * 精品推荐 界面
 *
 */
public class SettingRecommendActivity extends BaseActivity {

	@ViewInject(R.id.setting_recommend_web)
	private WebView mWebView;

	@OnClick(R.id.title_finish)
	public void onFinish(View view){
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_recommend);
		ViewUtils.inject(this);
		// Settings and the client are set before loadUrl so that the first load already uses them.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());//页面内链接不跳浏览器
		mWebView.loadUrl(Constants.URL_AD_RECOMMEND);
	}
}
