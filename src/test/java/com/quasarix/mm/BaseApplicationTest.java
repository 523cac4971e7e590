/*
 * Checks that setCustomAdMap fills the application's custom-ad map with the server's ads minus the
 * ids hidden by a JSON map stored in the "setting" preferences. It covers three cases: nothing
 * stored, one id hidden, and a stored JSON null. The map lives on the application object and
 * outlives each call, so every case after the first clears it before calling again.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quasarix.mm.model.CustomAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TreeSet;

/** setCustomAdMap: the server's ads less those hidden by the stored map (prefs "setting", key setting_custom_ad). */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void keepsTheAdsNotHidden() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        List<CustomAd> ads = new Gson().fromJson("[{\"ad_id\":\"web_wallpaper\",\"title\":\"每日精选壁纸\"},"
                + "{\"ad_id\":\"web_camera\",\"title\":\"美颜相机推荐\"}]", new TypeToken<List<CustomAd>>() { }.getType());

        // With no stored map, nothing is hidden and both ads are kept; the keys are copied into a
        // TreeSet because the map's iteration order is not fixed.
        app.setCustomAdMap(prefs, ads); // nothing stored
        assertEquals("[web_camera, web_wallpaper]", new TreeSet<>(app.getCustomAdMap().keySet()).toString());

        // Without this clear, keys left from the previous call would stay in the map, and the
        // hidden ad would still show up in the next assertion.
        app.getCustomAdMap().clear();
        prefs.edit().putString("setting_custom_ad", "{\"web_camera\":\"1\"}").commit();
        app.setCustomAdMap(prefs, ads);
        assertEquals("[web_wallpaper]", app.getCustomAdMap().keySet().toString());

        app.getCustomAdMap().clear();
        // A stored JSON null hides nothing, and the check on prefs.contains below shows that
        // setCustomAdMap then removes the key.
        prefs.edit().putString("setting_custom_ad", "null").commit();
        app.setCustomAdMap(prefs, ads);
        assertEquals("[web_camera, web_wallpaper]", new TreeSet<>(app.getCustomAdMap().keySet()).toString());
        assertFalse(prefs.contains("setting_custom_ad"));
    }
}
