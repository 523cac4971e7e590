/*
 * Application object that owns one HttpUtils configured with connect and socket timeouts, and sets
 * up the global ImageLoader with memory and disk caching under the app's cache path. Activities
 * and fragments read the HttpUtils through getHttp. It also keeps a map of custom ads keyed by ad
 * id, filled by setCustomAdMap, which leaves out ads whose ids appear in a JSON object stored in
 * SharedPreferences.
 */
package com.quasarix.mm;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.CustomAd;
import com.quasarix.mm.utils.Helper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseApplication extends Application {
    private HttpUtils http;
    private Map<String,CustomAd> customAdMap;

    public BaseApplication() {
        customAdMap = new HashMap<>();
    }

    public HttpUtils getHttp() {
        return http;
    }

    public void setHttp(HttpUtils http) {
        this.http = http;
    }

    public Map<String, CustomAd> getCustomAdMap() {
        return customAdMap;
    }

    /**
     * Merges the given ads into the map without clearing it, so repeated calls accumulate and an
     * ad with the same id replaces the earlier one. For example, if the stored JSON is {"a1":"x"}
     * and the list has ids "a1" and "b2", only b2 is added. With no stored JSON, every ad is
     * added. The lookup uses the trimmed id but the map key uses the id as given.
     */
    public void setCustomAdMap(SharedPreferences mSharedPreferences,List<CustomAd> _customAdList) {
        String adJson =  mSharedPreferences.getString(Constants.SETTING_CUSTOMAD,null);
        if (adJson != null) {
            Log.e("fuck BaseApplication","ad json ="+adJson);
            Gson gson = new Gson();
            // Only the keys of the parsed object are consulted; the values are never read.
            Map<String,String> adMap = gson.fromJson(adJson,Map.class);
            if (adMap == null) {
                // When the stored text parses to null, the stored entry is cleared (putString with
                // null removes the key) and every ad is added, as in the no-JSON case. commit
                // writes synchronously.
                mSharedPreferences.edit().putString(Constants.SETTING_CUSTOMAD,null).commit();
                for (CustomAd customAd : _customAdList){
                    customAdMap.put(customAd.getAd_id(),customAd);
                }
            } else {
                for(CustomAd customAd : _customAdList) {
                    if (!adMap.containsKey(customAd.getAd_id().trim())) {
                        customAdMap.put(customAd.getAd_id(),customAd);
                    }
                }
            }

        } else {
            for (CustomAd customAd : _customAdList){
                customAdMap.put(customAd.getAd_id(),customAd);
            }
        }

    }

    public List<String> tags = new ArrayList<String>();
    public boolean isShow3GDialog=false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity is created, so http is already set when
        // BaseActivity and BaseAdFragment call getHttp.
        if (http == null) {
            http = new HttpUtils();
            http.configTimeout(3000);
            http.configSoTimeout(3000);
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCache(new UnlimitedDiskCache(Helper.getCachePath(this)))//自定义缓存路径
                .defaultDisplayImageOptions(options)
                .build();
        // ImageLoader must be initialised before any display call, which is why this happens at
        // application start.
        ImageLoader.getInstance().init(config);
    }
}
