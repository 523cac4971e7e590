/*
 * Seeds Photo rows in the xUtils DbUtils database, opens the collected or downloaded list screen,
 * taps a photo row, and builds the viewer activity from the intent the list starts. On the viewer
 * it checks the starting page, the "position/total" title, the thumbnail strip's count, and the
 * strip and pager keeping each other in step. It also checks the collect toggle against both the
 * DB row and the server's collect counter, and the result code and isDataChange extra returned on
 * exit. Photo URLs follow the server's /img/<album>/<n>.jpg form, which is also how rows are found
 * again afterwards.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.view.CollectActivity;
import com.quasarix.mm.view.CollectPageActivity;
import com.quasarix.mm.view.DownloadActivity;
import com.quasarix.mm.view.DownloadPageActivity;
import com.quasarix.mm.view.PhotoFragment;
import com.tellalia.mt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

/** The photo viewers over the collected and downloaded photos, opened from their lists. */
@RunWith(RobolectricTestRunner.class)
public class LocalViewerTest {
    private StubServer server;
    private DbUtils db;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        // Opened on the application context, so it reads and writes the same database the
        // activities use.
        db = DbUtils.create(RuntimeEnvironment.getApplication());
    }

    /**
     * A null localUrl leaves the photo not downloaded. The url points at the server so the viewer
     * can fetch the image.
     */
    private void photo(int album, int n, boolean collected, String localUrl) throws Exception {
        Photo p = new Photo();
        p.setAlbumId(album);
        p.setUrl(server.base() + "/img/" + album + "/" + n + ".jpg");
        p.setCollected(collected);
        p.setLocalUrl(localUrl);
        db.save(p);
    }

    /** Opens the list screen, taps its row (0-based) and builds the viewer from the intent it sends. */
    private static <T extends Activity> T openFromList(Class<? extends Activity> listScreen, int row, Class<T> viewer) {
        // Idling after setup lets the list's posted loading fill the adapter before rows are read.
        Activity list = Robolectric.buildActivity(listScreen).setup().get();
        idle();
        ListView lv = list.findViewById(R.id.listView);
        ListAdapter a = lv.getAdapter();
        // i walks adapter positions, while r counts only Photo items, so row is a 0-based index
        // among photos and other items are skipped. r++ compares before it increments, so row 0 is
        // the first Photo.
        for (int i = 0, r = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Photo && r++ == row) {
                a.getView(i, null, lv).performClick();
            }
        }
        // The viewer is built from the exact intent the list click started, so it sees the same
        // extras a real tap passes.
        Intent open = shadowOf(list).getNextStartedActivity();
        T v = Robolectric.buildActivity(viewer, open).setup().get();
        idle();
        return v;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title_title)).getText().toString();
    }

    private boolean collected(int album, int n) throws Exception {
        // Looked up by url, the same value photo() stored.
        Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", server.base() + "/img/" + album + "/" + n + ".jpg"));
        return p.isCollected();
    }

    @Test
    public void collectViewerStartsAtTheTappedPhotoPagesAndTogglesCollect() throws Exception {
        photo(101, 0, true, null);
        photo(101, 1, true, null);
        photo(102, 0, true, null);
        // Three collected photos, and row 2 is tapped. The viewer opens on pager item 2 with the
        // title "3/3": the 1-based position over the count.
        CollectPageActivity v = openFromList(CollectActivity.class, 2, CollectPageActivity.class);
        ViewPager pager = v.findViewById(R.id.page_viewpager);
        TwoWayView strip = v.findViewById(R.id.id_twowayview);
        assertEquals("3/3", title(v));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, strip.getAdapter().getCount());

        // a thumbnail moves the pager; paging moves the title
        strip.performItemClick(strip.getAdapter().getView(0, null, strip), 0, 0);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/3", title(v));
        pager.setCurrentItem(1);
        idle();
        assertEquals("2/3", title(v));

        // un-collect, then collect again: the row follows and the server counts the collect
        int before = server.collectCount(101);
        v.findViewById(R.id.page_collect).performClick();
        idle();
        assertFalse(collected(101, 1));
        v.findViewById(R.id.page_collect).performClick();
        assertTrue(collected(101, 1));
        TestSupport.waitFor(() -> server.collectCount(101) == before + 1);

        v.onBackPressed();
        // Leaving after changing the collect state returns result code 13 with isDataChange true.
        // The download viewer below returns the same code with false.
        assertEquals(13, shadowOf(v).getResultCode());
        assertTrue(shadowOf(v).getResultIntent().getBooleanExtra("isDataChange", false));
        assertTrue(v.isFinishing());
    }

    /** A photo as the album viewer leaves it once downloaded: its JPEG in a file, that file's path in the DB. */
    private void downloaded(int album, int n) throws Exception {
        // The file is filled from the server's image URL, so it holds a real JPEG. Its path
        // becomes the row's localUrl.
        File file = File.createTempFile(album + "_" + n, ".jpg");
        try (InputStream in = new URL(server.base() + "/img/" + album + "/" + n + ".jpg").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        photo(album, n, false, file.getPath());
    }

    @Test
    public void downloadViewerStartsAtTheTappedPhotoAndReturnsNoChange() throws Exception {
        downloaded(201, 0);
        // Album 202's photo has no local path. The assertions show the download viewer counts only
        // the two downloaded photos, so list row 1 opens on item 1 titled "2/2".
        photo(202, 0, false, null);
        downloaded(203, 1);
        DownloadPageActivity v = openFromList(DownloadActivity.class, 1, DownloadPageActivity.class);
        ViewPager pager = v.findViewById(R.id.page_viewpager);
        assertEquals("2/2", title(v));
        // the tapped photo's page shows the downloaded file, not the failure view
        PhotoFragment shown = (PhotoFragment) pager.getAdapter().instantiateItem(pager, 1);
        View loading = shown.getView().findViewById(R.id.photo_loading), error = shown.getView().findViewById(R.id.photo_error);
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE || error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((TwoWayView) v.findViewById(R.id.id_twowayview)).getAdapter().getCount());
        pager.setCurrentItem(0);
        idle();
        assertEquals("1/2", title(v));

        v.findViewById(R.id.title_left).performClick();
        assertEquals(13, shadowOf(v).getResultCode());
        // The default passed is true, so the assert passes only if the extra is present and set to
        // false.
        assertFalse(shadowOf(v).getResultIntent().getBooleanExtra("isDataChange", true));
        assertTrue(v.isFinishing());
    }
}
