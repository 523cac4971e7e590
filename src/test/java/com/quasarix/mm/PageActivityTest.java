/*
 * Exercises PageActivity, the album viewer, and the download and collect buttons of
 * CollectPageActivity, with a fresh StubServer on Wi-Fi for each test. Albums open either by
 * replaying the intent a list row starts, or through open(), which builds the same "albumObject"
 * extra directly. Assertions reach into the pager, the page-nav dots, the thumbnail and tag
 * strips, the title text, the latest tip dialog, the DB rows, and the server's collect and
 * download counters. Several steps advance the main looper's clock by hand, because tips hide and
 * counter requests repeat only after timed intervals.
 */
package com.quasarix.mm;

import static com.quasarix.mm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.view.CollectPageActivity;
import com.quasarix.mm.view.PageActivity;
import com.quasarix.mm.view.PhotoFragment;
import com.quasarix.mm.view.TagActivity;
import com.tellalia.mt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

import stubserver.StubServer;

/** The album viewer: paging, strips, bars, share, history, the mobile-network dialog, collect and download. */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
    private StubServer server;
    private BaseApplication app;
    private DbUtils db;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Created on the application, so it shares the database the activities write history,
        // collect and download rows to.
        db = DbUtils.create(app);
    }

    /** The intent a list row sends (ListAdapter): the album with its id and cover. */
    private PageActivity open(int albumId) {
        // Carries only the id and cover URL. The viewer loads the rest of the album from the
        // server.
        Album a = new Album();
        a.setId(albumId);
        a.setUrl(server.base() + "/img/" + albumId + "/0.jpg");
        return Robolectric.buildActivity(PageActivity.class,
                new Intent(app, PageActivity.class).putExtra("albumObject", a)).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest dialog's text while it is showing, and "" once it has hidden, so a hidden
     * tip can be told apart from a shown one.
     */
    private static String tip() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(R.id.tipdialog_txt)).getText().toString() : "";
    }

    /**
     * Looked up by photo url. It returns null when no row exists, which assertDownloadFails allows
     * for.
     */
    private Photo row(int album, int n) throws Exception {
        return db.findFirst(Selector.from(Photo.class).where("url", "=", server.base() + "/img/" + album + "/" + n + ".jpg"));
    }

    @Test
    public void showsAnAlbum() throws Exception {
        // opened from the tag list 清新, as a row click sends it
        TagActivity tags = Robolectric.buildActivity(TagActivity.class,
                new Intent(app, TagActivity.class).putExtra("photo_tag", "清新")).setup().get();
        ListView list = tags.findViewById(R.id.listView);
        // The adapter also counts header and footer rows, so more than two means albums have
        // arrived. Position 0 of the wrapped adapter is the first album, 101, as the history check
        // shows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list).performClick();
        PageActivity page = Robolectric.buildActivity(PageActivity.class, shadowOf(tags).getNextStartedActivity()).setup().get();
        // Album 101 has four photos, so the title reaches "1/4" once it has loaded.
        waitFor(() -> text(page, R.id.title_title).equals("1/4"));

        ViewPager pager = page.findViewById(R.id.page_viewpager);
        View bars = page.findViewById(R.id.title_wrap), buttons = page.findViewById(R.id.page_btn_warp);
        TwoWayView thumbs = page.findViewById(R.id.id_twowayview), tagStrip = page.findViewById(R.id.id_twowayview_tag);
        ViewGroup nav = page.findViewById(R.id.page_nav);
        // One page per photo plus a last page of related albums, and one nav dot per page.
        assertEquals(5, pager.getAdapter().getCount()); // 4 photos and the related albums
        assertEquals(5, nav.getChildCount());
        assertEquals(4, thumbs.getAdapter().getCount());
        assertEquals("清新 校园", tagStrip.getAdapter().getItem(0) + " " + tagStrip.getAdapter().getItem(1));

        // tapping the photo toggles the bars (hidden at first)
        assertEquals(View.INVISIBLE, bars.getVisibility());
        // Any PhotoFragment with a view will do here: its photo_item is only tapped to toggle the
        // activity-level bars.
        PhotoFragment photo = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoFragment && f.getView() != null) {
                photo = (PhotoFragment) f;
            }
        }
        photo.getView().findViewById(R.id.photo_item).performClick();
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        photo.getView().findViewById(R.id.photo_item).performClick();
        assertEquals(View.INVISIBLE, bars.getVisibility());
        assertEquals(View.INVISIBLE, buttons.getVisibility());

        // a thumbnail jumps to its photo; the last page is 精彩推荐
        thumbs.performItemClick(thumbs.getAdapter().getView(2, null, thumbs), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/4", text(page, R.id.title_title));
        assertEquals(page.getResources().getColor(R.color.page_nav_cur), ((ColorDrawable) nav.getChildAt(2).getBackground()).getColor());
        assertEquals(page.getResources().getColor(R.color.page_nav_background), ((ColorDrawable) nav.getChildAt(3).getBackground()).getColor());
        // Page 4 is the related-albums page. The title becomes a fixed label, the bars show, and
        // the collect button is hidden because no photo is shown.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        assertEquals("精彩推荐", text(page, R.id.title_title));
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.page_collect).getVisibility());

        // a tag opens its albums
        tagStrip.performItemClick(tagStrip.getAdapter().getView(1, null, tagStrip), 1, 1);
        Intent tag = shadowOf(page).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("校园", tag.getStringExtra("photo_tag"));

        // share opens and cancels
        page.findViewById(R.id.title_right).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(share.isShowing());
        share.getWindow().findViewById(R.id.share_cancel).performClick();
        assertFalse(share.isShowing());

        // kept in the history
        List<Album> seen = db.findAll(Selector.from(Album.class).where("date", ">", 0));
        assertEquals(1, seen.size());
        assertEquals(101, seen.get(0).getId());

        // an unknown album fails
        PageActivity unknown = open(999);
        waitFor(() -> unknown.findViewById(R.id.view_failure).getVisibility() == View.VISIBLE);
        assertNull(((TwoWayView) unknown.findViewById(R.id.id_twowayview)).getAdapter());
    }

    @Test
    public void asksFirstOnAMobileNetwork() {
        // On a mobile network a confirm dialog is shown before anything loads.
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        PageActivity page = open(102);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("当前不是WIFI网络，继续浏览将消耗流量", ((TextView) ask.getWindow().findViewById(R.id.txt_msg)).getText().toString());
        // The negative button finishes the viewer with nothing loaded, so the pager has no
        // adapter.
        ask.getWindow().findViewById(R.id.btn_neg).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
        assertNull(((ViewPager) page.findViewById(R.id.page_viewpager)).getAdapter()); // nothing loaded

        // The latest dialog is still the same instance, so the second open shows no prompt, and
        // album 102's two photos load.
        PageActivity next = open(102); // asked once per app
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> text(next, R.id.title_title).equals("1/2"));

        // Clearing isShow3GDialog brings the prompt back. The positive button then loads album
        // 103's three photos and the viewer stays open.
        app.isShow3GDialog = false;
        PageActivity proceed = open(103);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        again.getWindow().findViewById(R.id.btn_pos).performClick();
        waitFor(() -> text(proceed, R.id.title_title).equals("1/3"));
        assertFalse(proceed.isFinishing());

        app.isShow3GDialog = false;
        // With setting_wifi_down on, the prompt is not shown even though isShow3GDialog was
        // cleared.
        app.getSharedPreferences("setting", 0).edit().putBoolean("setting_wifi_down", true).commit();
        PageActivity wifiDown = open(103);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> text(wifiDown, R.id.title_title).equals("1/3"));
    }

    @Test
    public void collectsAPhoto() throws Exception {
        PageActivity page = open(104);
        waitFor(() -> text(page, R.id.title_title).equals("1/4"));
        int before = server.collectCount(104);
        View star = page.findViewById(R.id.page_collect);
        // The first page's photo is /img/104/1.jpg: server photos are numbered from 1 while pager
        // items start at 0.
        star.performClick();
        assertEquals("收藏成功", tip());
        assertTrue(row(104, 1).isCollected());
        waitFor(() -> server.collectCount(104) == before + 1);
        // The second click un-collects the photo locally. The server counter is not checked for
        // it.
        star.performClick();
        assertEquals("已取消收藏", tip());
        assertFalse(row(104, 1).isCollected());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the 3 s cache of the same counter URL
        ((ViewPager) page.findViewById(R.id.page_viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // After paging to item 1, the star applies to photo 2 alone, and photo 1 stays
        // un-collected.
        star.performClick();
        assertTrue(row(104, 2).isCollected());
        assertFalse(row(104, 1).isCollected());
        waitFor(() -> server.collectCount(104) == before + 2);
    }

    /** A JPEG saved under the download folder, its path kept in the DB, the button marked, the counter raised. */
    private void assertDownloaded(android.app.Activity viewer, int album, int n) throws Exception {
        View button = viewer.findViewById(R.id.page_download);
        // The button's tag is set to TRUE once the photo is saved. It is polled because the save
        // finishes asynchronously.
        waitFor(() -> Boolean.TRUE.equals(button.getTag()));
        assertEquals("下载成功", tip());
        File file = new File(Helper.getDownloadPath(viewer), album + "_" + n + ".jpg");
        try (InputStream in = new FileInputStream(file)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds the image bytes
            // rather than an error body.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertEquals(file.getPath(), row(album, n).getLocalUrl());
    }

    /** A folder where the JPEG goes: the save fails, the error tip shows, no local path is kept, the button stays unmarked. */
    private void assertDownloadFails(android.app.Activity viewer, int album, int n) throws Exception {
        // A directory is created at the JPEG's own path, by making a child inside it, so writing
        // the image there fails.
        assertTrue(new File(new File(Helper.getDownloadPath(viewer), album + "_" + n + ".jpg"), "in-the-way").mkdirs());
        View button = viewer.findViewById(R.id.page_download);
        button.performClick();
        // Waits for either outcome, so the assert below reports a wrong success instead of timing
        // out.
        waitFor(() -> tip().equals("下载失败") || tip().equals("下载成功"));
        assertEquals("下载失败", tip());
        Photo kept = row(album, n);
        // A missing row counts the same as a row with no local path.
        assertNull(kept == null ? null : kept.getLocalUrl());
        assertFalse(Boolean.TRUE.equals(button.getTag()));
    }

    @Test
    public void aPhotoThatCannotBeSavedIsNotRecordedAsDownloaded() throws Exception {
        PageActivity page = open(107);
        waitFor(() -> text(page, R.id.title_title).equals("1/4"));
        assertDownloadFails(page, 107, 1);

        Photo collected = new Photo();
        collected.setAlbumId(108);
        collected.setUrl(server.base() + "/img/108/1.jpg");
        collected.setCollected(true);
        db.save(collected);
        // CollectPageActivity takes the saved Photo in its "photo" extra and shows only that
        // photo, hence "1/1".
        CollectPageActivity viewer = Robolectric.buildActivity(CollectPageActivity.class,
                new Intent(app, CollectPageActivity.class).putExtra("photo", collected)).setup().get();
        waitFor(() -> text(viewer, R.id.title_title).equals("1/1"));
        assertDownloadFails(viewer, 108, 1);
    }

    @Test
    public void downloadsAPhoto() throws Exception {
        PageActivity page = open(105);
        waitFor(() -> text(page, R.id.title_title).equals("1/2"));
        int before = server.downloadCount(105);
        View button = page.findViewById(R.id.page_download);
        button.performClick();
        assertDownloaded(page, 105, 1);
        waitFor(() -> server.downloadCount(105) == before + 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the tip hides; the counter URL leaves the cache
        assertEquals("", tip());
        button.performClick(); // already downloaded: only the tip
        assertEquals("下载成功", tip());
        ((ViewPager) page.findViewById(R.id.page_viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // After paging to photo 2, the tag reads FALSE: the button's tag follows the current
        // page's photo.
        assertEquals(Boolean.FALSE, button.getTag());
        button.performClick();
        assertDownloaded(page, 105, 2);
        waitFor(() -> server.downloadCount(105) == before + 2);

        // from the collected photos: the download counter, not the collect one
        Photo collected = new Photo();
        collected.setAlbumId(106);
        collected.setUrl(server.base() + "/img/106/1.jpg");
        collected.setCollected(true);
        db.save(collected);
        // Both counters are read, so the test can show a download from this viewer raises only the
        // download counter.
        int downloads = server.downloadCount(106), collects = server.collectCount(106);
        CollectPageActivity viewer = Robolectric.buildActivity(CollectPageActivity.class,
                new Intent(app, CollectPageActivity.class).putExtra("photo", collected)).setup().get();
        waitFor(() -> text(viewer, R.id.title_title).equals("1/1"));
        viewer.findViewById(R.id.page_download).performClick();
        assertDownloaded(viewer, 106, 1);
        waitFor(() -> server.downloadCount(106) == downloads + 1);
        assertEquals(collects, server.collectCount(106));
        viewer.findViewById(R.id.page_collect).performClick(); // the star there: uncollect
        assertEquals("已取消收藏", tip());
        assertFalse(row(106, 1).isCollected());
    }
}
