/*
 * Runs the app's start as a user would: with the StubServer serving, a wifi network active and
 * storage permission granted, LaunchActivity is built from the launcher intent and its main looper
 * advanced by three seconds. The activity it then starts is built as IndexActivity, and waitFor
 * polls the tab bar and the fragments until tab names and albums from the first tab have arrived
 * over HTTP. The result is printed, and the only assertion is that more than one tab shows.
 */
package com.quasarix.mm;

import static com.quasarix.mm.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasarix.mm.model.Album;
import com.quasarix.mm.view.CateFragment;
import com.quasarix.mm.view.IndexActivity;
import com.quasarix.mm.view.LaunchActivity;
import com.tellalia.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app from its launcher, as a user opens it, against the server stand-in.
 * Prints the category tabs and the albums listed on the first tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void startsFromTheLauncher() {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the package's launcher intent, so LaunchActivity receives what a tap on its
        // icon gives.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Moves the main looper clock three seconds ahead, running posts due in that time; the
        // next line expects LaunchActivity to have started another screen by then.
        shadowOf(launch.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(launch).getNextStartedActivity();
        // Assumes the started intent targets IndexActivity; the intent is passed so its extras
        // reach the screen.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        RecyclerView tabs = index.findViewById(R.id.index_nav_wrap);
        List<String> names = new ArrayList<>();
        List<String> albums = new ArrayList<>();
        waitFor(() -> {
            // The condition rebuilds both lists from the views on every poll, so leftovers from a
            // previous poll are dropped first.
            names.clear();
            albums.clear();
            for (int i = 0; i < tabs.getChildCount(); i++) {
                TextView txt = tabs.getChildAt(i).findViewById(R.id.index_nav_txt);
                // Tab items with empty text are skipped, so only filled tabs count.
                if (txt.getText().length() > 0) {
                    names.add(txt.getText().toString());
                }
            }
            for (Fragment f : index.getSupportFragmentManager().getFragments()) {
                // Album lists are read only once tab names exist and the fragment has a view.
                if (f instanceof CateFragment && f.getView() != null && names.size() > 0) {
                    ListView list = f.getView().findViewById(R.id.listView);
                    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                        Object item = list.getAdapter().getItem(i);
                        // Only the CateFragment whose getMId() is "1" counts as the first tab;
                        // list items that are not Album are skipped.
                        if (item instanceof Album && ((CateFragment) f).getMId().equals("1")) {
                            Album a = (Album) item;
                            albums.add("album " + a.getId() + " (" + a.getCount() + " photos) " + a.getUrl());
                        }
                    }
                }
            }
            // Stops waiting once at least two tabs and one album are seen; waitFor fails after 15
            // seconds otherwise.
            return names.size() > 1 && !albums.isEmpty();
        });
        System.out.println("Tabs: " + String.join(" | ", names));
        System.out.println("First tab albums:");
        for (String a : albums) {
            System.out.println("  " + a);
        }
        assertTrue(names.size() > 1);
    }
}
