/*
 * Drives the launch screen under Robolectric against the StubServer from TestSupport.server(). It
 * checks the permission request the screen makes, what a grant and a denial each lead to, and the
 * timed move to the index screen. The granted case then launches again in the same process, to
 * show that app-wide state such as tags and cached categories is reconciled rather than appended.
 * The launch helper builds the activity from the package's launcher intent and empties the queue
 * of started intents, so later getNextStartedActivity calls see only what the screen starts
 * afterwards.
 */
package com.quasarix.mm;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.quasarix.mm.IndexTest.cateIds;
import static com.quasarix.mm.IndexTest.saveCates;
import static com.quasarix.mm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.quasarix.mm.view.IndexActivity;
import com.quasarix.mm.view.LaunchActivity;
import com.tellalia.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The tags app.tags must equal once the server's answer is handled. List equality checks order
     * and count, which is how the second launch proves the tags were not added twice.
     */
    static final List<String> SERVER_TAGS = List.of("清新", "街拍", "校园", "唯美", "写真", "森系", "复古", "日系");
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    @Test
    public void grantedOpensIndexAfterLaunchTimeAndChecksCachedCates() throws Exception {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        // The launch time is stored as 2. The looper steps below show it means 2000 ms: nothing is
        // started at 1900 ms, and the index screen starts 100 ms later.
        SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        prefs.edit().putInt("setting_launchTime", 2).commit();
        saveCates("1:a", "2:b", "9:c"); // "9": a category the server no longer has

        LaunchActivity launch = launch();
        ImageView image = launch.findViewById(R.id.id_image);
        assertEquals(R.drawable.image_launch_old, shadowOf(image.getDrawable()).getCreatedFromResId());
        PermissionsRequest ask = shadowOf(launch).getLastRequestedPermission();
        // The same request code is passed back into onRequestPermissionsResult, so the activity
        // matches the answer to its own request.
        assertEquals(1024, ask.requestCode);
        assertEquals(List.of(WRITE_EXTERNAL_STORAGE), Arrays.asList(ask.requestedPermissions));
        // No system dialog runs under Robolectric, so the grant is delivered by calling the result
        // callback directly.
        launch.onRequestPermissionsResult(1024, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // waitFor polls until the background category check has run. After this first launch the
        // cached ids are expected to be empty, not just missing "9".
        waitFor(() -> cateIds().isEmpty());
        assertEquals(SERVER_TAGS, app.tags);
        assertEquals(Set.of("web_wallpaper", "web_camera"), app.getCustomAdMap().keySet());
        // The ad-bar type is written as 0. On the second launch, this key's presence is the signal
        // that the settings load has finished.
        assertEquals(0, prefs.getInt("setting_adTypeBar", -1));

        // 1900 ms plus the later 100 ms makes exactly the 2000 ms delay. The first step shows
        // nothing starts early, and the second shows the index screen starts on time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(launch).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(IndexActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // opened again, the process living on: the same categories as the server are kept, the tags not doubled
        prefs.edit().remove("setting_adTypeBar").commit();
        // The ad-bar key was removed just above, so waiting for it to reappear marks the end of
        // the second launch's load. The ids 1, 2 and 3 are expected to survive unchanged this
        // time.
        saveCates("1:a", "2:b", "3:c");
        // With the permission already granted on the shadow application, the second launch goes on
        // without the callback being fed by hand.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        waitFor(() -> prefs.contains("setting_adTypeBar"));
        assertEquals(SERVER_TAGS, app.tags);
        assertEquals(List.of("1", "2", "3"), cateIds());
    }

    @Test
    public void deniedPermissionOpensAppSettingsAndFinishes() {
        LaunchActivity launch = launch();
        PermissionsRequest ask = shadowOf(launch).getLastRequestedPermission();
        launch.onRequestPermissionsResult(1024, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(launch).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent addresses this app's own details page through a "package:" URI built
        // from the package name.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(launch.isFinishing());
        // Idling 5 s shows that a denied, finishing launch never starts the index screen later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(launch).getNextStartedActivity()); // no Index
    }

    private LaunchActivity launch() {
        // The intent comes from the package manager, so the activity starts as a home-screen
        // launch would start it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Each getNextStartedActivity call removes the intent it returns. Looping until null
        // empties the queue, so later checks see only intents started after this point.
        while (shadowOf(launch).getNextStartedActivity() != null) {
            // drop the system's permission dialog
        }
        return launch;
    }
}
