/*
 * Base activity that, on creation, gives each screen the application's shared HttpUtils instance
 * and a DbUtils database handle for this activity. It can also lazily build a list of custom ads
 * from the application's ad map. showPageAd reads mApp, so it must not be called before onCreate
 * has run.
 */
package com.quasarix.mm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.quasarix.mm.model.CustomAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseActivity extends FragmentActivity {
    protected HttpUtils http;
    protected DbUtils db;
    protected BaseApplication mApp;

    protected List<CustomAd> customAdList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BaseApplication) getApplication();

        if (http == null) {
            http = mApp.getHttp();
            // The HttpUtils object comes from the application, so this cache setting changes the
            // instance used by every other screen as well.
            http.configCurrentHttpCacheExpiry(3000);
        }
        if (db == null) {
            db = DbUtils.create(this);
        }

    }
    /**
     * 初始化广告列表
     */
    private void intCustomAdList() {
        // Copies the map's values into a new list; the order follows the map's iteration order. An
        // empty map still leaves a non-null empty list, so showPageAd will not rebuild it.
        customAdList = new ArrayList<>();
        if (mApp.getCustomAdMap().size() > 0) {
            Iterator<CustomAd> iterator = mApp.getCustomAdMap().values().iterator();
            while(iterator.hasNext()) {
                CustomAd customAd = iterator.next();
                customAdList.add(customAd);
            }
        }
    }

    /**
     * 按需初始化自定义广告列表
     */
    protected void showPageAd(SharedPreferences mSharedPreferences,int viewId) {
        // The list is built once per activity instance, so ads added to the application map later
        // are not picked up by this activity.
        if (customAdList == null) {
           intCustomAdList();
        }

    }
}
