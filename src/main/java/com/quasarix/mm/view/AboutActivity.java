/*
 * Shows the installed version name under a label and closes on the title bar's finish button. The
 * view field and the click handler are bound by xUtils injection.
 */
package com.quasarix.mm.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.tellalia.mt.R;

/**
 * 关于 界面
 *
 */
public class AboutActivity extends BaseActivity {

	@ViewInject(R.id.about_version)
	private TextView mVersionTxt;

	@OnClick(R.id.title_finish)
	public void onFinish(View view){
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Injection must follow setContentView, otherwise mVersionTxt stays null and the click
		// binding finds no view.
		ViewUtils.inject(this);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			mVersionTxt.setText("版本 " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
