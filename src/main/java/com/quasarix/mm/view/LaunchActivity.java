/*
 * Shows a launch image and, after a delay stored in shared preferences, opens IndexActivity and
 * finishes itself. On Android 6.0 and later it first checks the external-storage write permission,
 * and viewInit runs only once that permission is granted; a denial sends the user to the app's
 * system settings page and closes this screen. viewInit starts the navigation timer and, when
 * categories are already cached in the database, requests the server settings. It stores the ad
 * type, custom ads and tags from the settings, and clears the cached category table when the
 * server's list no longer matches it. onDestroy cancels the pending timer and HTTP requests.
 */
package com.quasarix.mm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.SettingBean;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchActivity extends BaseActivity {
    private boolean isOnActivityResult = false;
	@ViewInject(R.id.id_image)
	private ImageView image;

	SharedPreferences mSharedPreferences;
	private Context context = this;
	HttpHandler mCheckCateHandler;
	HttpHandler mSettingHandler;
	HttpHandler mHttpHandler;
	Handler mHandler;
	Runnable mRunnable;

	/**
	 * Delay before leaving this screen, in milliseconds.
	 */
	int closeTime;


	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.e("fuck", "LaunchActivity onCreate");
	    setContentView(R.layout.activity_launch);
            ViewUtils.inject(this);
	    image.setImageResource(R.drawable.image_launch_old);
            mSharedPreferences = getSharedPreferences(Constants.SETTING,Context.MODE_PRIVATE);
            // The preference holds seconds, so the default of 3 gives 3000 ms.
            closeTime = mSharedPreferences.getInt(Constants.SETTING_LAUNCHTIME, 3) * 1000;
            // Runtime permissions exist from API 23, so viewInit is deferred until the permission
            // check passes; older versions start at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermission();
            } else {
                viewInit();
            }
        }

        private void viewInit() {
            Log.e("fuck", "after checkPermission");
            mRunnable = new Runnable() {
	        @Override
		public void run() {
                    go();
	        }
            };
            mHandler = new Handler();
	    // The timer starts before the settings request, so navigation happens after closeTime
	    // whether or not the response has arrived.
	    mHandler.postDelayed(mRunnable, closeTime);
	    List<Cate> lists = new ArrayList<Cate>();
	    // If table creation or the query throws, lists stays the empty list, cateSize is 0 and no
	    // settings request is made.
	    try {
                db.createTableIfNotExist(Cate.class);
	        lists = db.findAll(Selector.from(Cate.class).orderBy("position"));
	    } catch (DbException e1) {
	        e1.printStackTrace();
	    }
	    final int cateSize = lists.size();
	    // Indexes cached categories by id so the response handler can test membership without
	    // scanning the list.
	    final Map<String, Cate> cateMap = new HashMap<String, Cate>();
	    for(Cate cate:lists){
	        cateMap.put(cate.getId(), cate);
	    }
	    // Settings are fetched only when at least one category is cached locally.
	    if(cateSize>0){
	        Handler handler = new Handler(){
       	            @Override
	    	    public void handleMessage(Message msg) {
	    		super.handleMessage(msg);
			switch (msg.what){
			    case LoaderModel.LOAD_DATA_SUCCESS://检查分类
	    		        SettingBean bean = (SettingBean)msg.obj;
				Log.e("fuck launchActivity", "bean.getAd_name().trim()="+bean.getAd_name().trim());
			        // The ad type defaults to GDT and switches to Baidu only when the trimmed name
			        // equals "baidu" exactly, case-sensitively.
			        int adTypeBar = Constants.AD_TYPE_GDT;
			        if(bean.getAd_name().trim().equals("baidu")){
			            adTypeBar = Constants.AD_TYPE_BD;
			  	}
			        mSharedPreferences.edit().putInt(Constants.SETTING_ADTYPEBAR, adTypeBar).commit();
			        List<Cate> templist = bean.getSite();
				mApp.setCustomAdMap(mSharedPreferences, bean.getAds());
                                mApp.tags.clear();
                                mApp.tags.addAll(bean.getTags());					
			        if(templist.size() > 0){
			      	// Example: 5 cached and 6 from the server clears the table; 5 and 5 with one
			      	// server id missing from cateMap also clears it. An empty server list leaves
			      	// the table untouched, and this handler only deletes, it never writes the new
			      	// list.
			      	if(templist.size() != cateSize){
					try{
			                    db.deleteAll(Cate.class);
				    }catch(DbException e){}
				}else{
				    // 有分类不在本地缓存中时清空本地分类
				    for(int i=0; i<templist.size(); i++){
				        if(!cateMap.containsKey(templist.get(i).getId())){
					    try{
					        db.deleteAll(Cate.class);
					        // The break sits after deleteAll, so a failing delete lets the loop go
					        // on and retry at the next unknown id.
					        break;
					    }catch(DbException e){}
				        }
			      	}
				}
			    }
			}
	    	    }
		};
	        // LoaderModel reports through this handler, which reacts only to LOAD_DATA_SUCCESS
	        // carrying a SettingBean in msg.obj.
	        LoaderModel mLoaderModel = new LoaderModel(this, http, handler);
	        mCheckCateHandler = mLoaderModel.LoadData("https://setting.example/api/v1/server/setting", SettingBean.class);
	    }
        }
	
	private void go(){
		// Drops any still-pending post of the runnable before navigating.
		mHandler.removeCallbacks(mRunnable);
		gotoIndex();
	}
	
	private void gotoIndex(){
		Intent i = new Intent(LaunchActivity.this, IndexActivity.class);
		startActivity(i);
		// Finishing removes this screen from the back stack, so Back from IndexActivity does not
		// return here.
		finish();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mHandler!=null){
			mHandler.removeCallbacks(mRunnable);
		}
		if(mHttpHandler!=null){
			mHttpHandler.cancel();
		}
		if(mCheckCateHandler!=null){
			mCheckCateHandler.cancel();
		}
		if(mSettingHandler!=null){
		    mSettingHandler.cancel();	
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back and Home are consumed, so the launch screen cannot be dismissed by these keys while
	    // it waits.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
		return true;
	    }else if(keyCode == KeyEvent.KEYCODE_HOME){
		return true;
	    }else{
		return super.onKeyDown(keyCode, event);
	    }
	}

        @Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
	    super.onActivityResult(requestCode,resultCode, data);
	    Log.e("fuck","requestCode="+requestCode);
	    if(requestCode==16061){
                isOnActivityResult = true;
	    }
	}

        @TargetApi(23)
        private void checkAndRequestPermission() {
            List<String> lackedPermission = new ArrayList<String>();
            if (!(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (lackedPermission.size() == 0) {
                viewInit();
            } else {
                String[] requestPermissions = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                // The request code 1024 is matched in onRequestPermissionsResult.
                requestPermissions(requestPermissions, 1024);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Any other request code or any denial leads to the settings page and finish(); an
            // empty result array counts as granted.
            if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
                viewInit();
            } else {
                Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                finish();
            }
        }

        /**
         * Returns false at the first denied entry and true otherwise, including for an empty
         * array.
         */
        private boolean hasAllPermissionsGranted(int[] grantResults) {
            for (int grantResult: grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        }
}
