/*
 * Drives the collected-photo, download, history and older collected-album list screens under
 * Robolectric, using rows saved straight into the xUtils database and URLs that point at the stub
 * server from TestSupport. Each test seeds the database, builds the activity, then taps rows or
 * the edit bar. After every action it idles the main looper so posted work, activity starts and
 * list reloads run before the asserts on rows, database contents and files. rows() keeps only the
 * adapter positions that hold Photo or Album items, so list headers and footers never count as
 * rows. The last test calls the four row adapters directly to check that recycled row views keep
 * each item's own tick.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.adapter.ListCollectAdapter;
import com.quasarix.mm.adapter.ListDownloadAdapter;
import com.quasarix.mm.adapter.ListHistoryAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.view.CollectActivity;
import com.quasarix.mm.view.CollectActivityBack;
import com.quasarix.mm.view.CollectPageActivity;
import com.quasarix.mm.view.DownloadActivity;
import com.quasarix.mm.view.DownloadPageActivity;
import com.quasarix.mm.view.HistoryActivity;
import com.quasarix.mm.view.PageActivity;
import com.tellalia.mt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The local lists of the More screen: collected photos, downloads, history. */
@RunWith(RobolectricTestRunner.class)
public class CollectDownloadHistoryTest {
    /**
     * The same database the activities read, so rows saved here are what the screens list.
     */
    private DbUtils db;
    private String base;

    @Before
    public void setUp() {
        // Image URLs are built from this base, so they point at the stub server that TestSupport
        // started.
        base = TestSupport.server().base();
        // Wi-Fi is set before any activity is built, so the screens start with a connected
        // network.
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        db = DbUtils.create(RuntimeEnvironment.getApplication());
    }

    /**
     * The two flags decide which screen lists the photo: the collected list goes by the collected
     * flag, and the download list needs a non-empty localUrl, as the download test shows with
     * photo 103.
     */
    private void photo(int album, int n, boolean collected, String localUrl) throws Exception {
        Photo p = new Photo();
        p.setAlbumId(album);
        p.setUrl(base + "/img/" + album + "/" + n + ".jpg");
        p.setCollected(collected);
        p.setLocalUrl(localUrl);
        db.save(p);
    }

    /** The positions of the list's rows in its adapter (XListView adds a header and a footer). */
    private static List<Integer> rows(ListView list) {
        List<Integer> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // The null check lets this run before an adapter is set, and it returns an empty list in
        // that case.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Header and footer positions hold no Photo or Album, so they are skipped. For
            // example, header + 3 photos + footer gives positions [1, 2, 3].
            if (a.getItem(i) instanceof Photo || a.getItem(i) instanceof Album) {
                rows.add(i);
            }
        }
        return rows;
    }

    private static void tapRow(ListView list, int row) {
        // The row index is turned into an adapter position, and the freshly built row view itself
        // is clicked rather than going through the ListView's item-click path.
        int pos = rows(list).get(row);
        list.getAdapter().getView(pos, null, list).performClick();
        // Idling runs what the click posted, such as starting an activity or toggling a check,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void collectedPhotosListEditDeleteAndReloadAfterTheViewer() throws Exception {
        // Three collected photos from two albums, plus one that is not collected. The list shows
        // three rows, so there is one row per collected photo and the uncollected one is left out.
        photo(101, 0, true, null);
        photo(101, 1, true, null);
        photo(102, 0, true, null);
        photo(103, 0, false, null);
        CollectActivity act = Robolectric.buildActivity(CollectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.findViewById(R.id.listView);
        assertEquals(3, rows(list).size());

        // tapping a row opens the viewer on it; un-collecting there and coming back reloads the list
        tapRow(list, 0);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(CollectPageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(base + "/img/101/0.jpg", ((Photo) open.getSerializableExtra("photo")).getUrl());
        // The viewer is built from the very intent the list started, so it receives the tapped
        // photo through the "photo" extra.
        CollectPageActivity viewer = Robolectric.buildActivity(CollectPageActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing collect in the viewer un-collects the shown photo. Going back via title_left
        // then finishes the viewer with result code 13.
        click(viewer, R.id.page_collect);
        click(viewer, R.id.title_left);
        assertEquals(13, shadowOf(viewer).getResultCode());
        // When that result reaches the list activity, it reloads from the database and drops from
        // 3 rows to 2.
        shadowOf(act).receiveResult(open, 13, shadowOf(viewer).getResultIntent());
        assertEquals(2, rows(list).size());

        // edit mode: nothing checked deletes nothing; check all / uncheck all; check one row and delete it
        click(act, R.id.title_edit);
        assertEquals(act.getString(R.string.cancel), text(act, R.id.title_edit));
        assertEquals(View.VISIBLE, act.findViewById(R.id.list_bar_edit).getVisibility());
        // Deleting with nothing checked must leave both rows.
        click(act, R.id.list_btn_delete_wrap);
        assertEquals(2, rows(list).size());
        // Check-all flips its label to uncheck-all and shows a count of 2. A second press restores
        // the label and hides the counter.
        click(act, R.id.list_btn_checkall);
        assertEquals(act.getString(R.string.uncheckall), text(act, R.id.list_btn_checkall));
        assertEquals("2", text(act, R.id.list_btn_checkcount));
        click(act, R.id.list_btn_checkall);
        assertEquals(act.getString(R.string.checkall), text(act, R.id.list_btn_checkall));
        assertEquals(View.GONE, act.findViewById(R.id.list_btn_checkcount).getVisibility());
        // In edit mode a row tap checks the row instead of opening the viewer, so the count
        // becomes 1.
        tapRow(list, 0);
        assertEquals("1", text(act, R.id.list_btn_checkcount));
        click(act, R.id.list_btn_delete_wrap);
        // One second of looper time lets any delayed part of the delete and reload run before the
        // row count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, rows(list).size());
        // Deleting from this list clears the collected flag: only one photo is still collected.
        assertEquals(1, db.findAll(Selector.from(Photo.class).where("isCollected", "=", true)).size());

        // deleting the last one leaves the empty text
        click(act, R.id.title_edit);
        click(act, R.id.list_btn_checkall);
        click(act, R.id.list_btn_delete_wrap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, rows(list).size());
        assertEquals(View.VISIBLE, act.findViewById(R.id.view_empty).getVisibility());
        assertEquals(act.getString(R.string.page_collect_empty), text(act, R.id.viewloading_empty_txt));
        // All four Photo rows are still in the table, so this screen un-collects photos rather
        // than deleting the rows.
        assertEquals(4, db.findAll(Selector.from(Photo.class)).size());
    }

    @Test
    public void downloadsListOpenDeleteFilesAndReloadOnChange() throws Exception {
        // Two real one-byte files are made so the test can check that deleting a download removes
        // them from disk.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MeituAlbum");
        dir.mkdirs();
        File f1 = new File(dir, "101_0.jpg"), f2 = new File(dir, "102_0.jpg");
        Files.write(f1.toPath(), new byte[]{1});
        Files.write(f2.toPath(), new byte[]{2});
        // Photo 101 is downloaded but not collected, 102 is both, and 103 is collected with an
        // empty localUrl. The two expected rows show that downloads are chosen by localUrl alone.
        photo(101, 0, false, f1.getPath());
        photo(102, 0, true, f2.getPath());
        photo(103, 0, true, "");
        DownloadActivity act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.findViewById(R.id.listView);
        assertEquals(2, rows(list).size());

        // The second row is photo 102, whose localUrl (f2) travels to the download viewer inside
        // the "photo" extra.
        tapRow(list, 1);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(DownloadPageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(f2.getPath(), ((Photo) open.getSerializableExtra("photo")).getLocalUrl());

        click(act, R.id.title_edit);
        click(act, R.id.list_btn_checkall);
        assertEquals("2", text(act, R.id.list_btn_checkcount));
        click(act, R.id.list_btn_delete_wrap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Deleting downloads removes both files and blanks localUrl on every stored photo.
        assertFalse(f1.exists() || f2.exists());
        for (Object p : db.findAll(Selector.from(Photo.class))) {
            assertEquals("", ((Photo) p).getLocalUrl());
        }
        assertEquals(0, rows(list).size());
        assertEquals(act.getString(R.string.page_download_empty), text(act, R.id.viewloading_empty_txt));

        // a photo saved meanwhile shows once the viewer reports a change
        photo(104, 1, false, f1.getPath());
        shadowOf(act).receiveResult(open, 13, new Intent().putExtra("isDataChange", true));
        assertEquals(1, rows(list).size());
    }

    @Test
    public void historyNewestFirstDeleteAndViewerGoesToTheAlbum() throws Exception {
        // The dates 1000, 3000 and 2000 make the newest-first order 102, 103, 101, which the
        // assertion below expects.
        album(101, 1000);
        album(102, 3000);
        album(103, 2000);
        HistoryActivity act = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.findViewById(R.id.listView);
        List<Integer> ids = new ArrayList<>();
        for (int pos : rows(list)) {
            ids.add(((Album) list.getAdapter().getItem(pos)).getId());
        }
        assertEquals(Arrays.asList(102, 103, 101), ids);

        // tapping opens the viewer over the history covers, at the tapped one; goto album opens its album
        tapRow(list, 1);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(CollectPageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, ((List<?>) open.getSerializableExtra("albumObject")).size());
        CollectPageActivity viewer = Robolectric.buildActivity(CollectPageActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", text(viewer, R.id.title_title));
        // From the viewer, go-to-album opens PageActivity with the single album 103 in the
        // "albumObject" extra.
        click(viewer, R.id.title_gotoAlbum);
        Intent album = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(103, ((Album) album.getSerializableExtra("albumObject")).getId());

        // edit: check the newest and delete it
        click(act, R.id.title_edit);
        // Row 0 is the newest album, 102. Deleting it removes the Album row from the table itself,
        // so two rows remain in both the list and the database.
        tapRow(list, 0);
        assertEquals("1", text(act, R.id.list_btn_checkcount));
        click(act, R.id.list_btn_delete_wrap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, rows(list).size());
        assertEquals(null, db.findFirst(Selector.from(Album.class).where("id", "=", 102)));
        assertEquals(2, db.findAll(Selector.from(Album.class)).size());
    }

    @Test
    public void olderCollectedAlbumsListDeletesTheCheckedOnes() throws Exception {
        // Gson accepts the unquoted keys here. Both albums are collected, so the older
        // collected-album screen lists two rows, and deleting all of them empties the Album table.
        db.save(new Gson().fromJson("{id:101,isCollected:true}", Album.class));
        db.save(new Gson().fromJson("{id:102,isCollected:true}", Album.class));
        CollectActivityBack act = Robolectric.buildActivity(CollectActivityBack.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.findViewById(R.id.listView);
        assertEquals(2, rows(list).size());
        click(act, R.id.title_edit);
        click(act, R.id.list_btn_checkall);
        click(act, R.id.list_btn_delete_wrap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, rows(list).size());
        assertEquals(0, db.findAll(Selector.from(Album.class)).size());
    }

    /** A row in edit mode shows its box ticked as its item and a square picture; reused for the next item, the first keeps its tick. */
    private static View reuseRow(ArrayAdapter<?> adapter, ListView parent, int checkId, int picId, BooleanSupplier firstChecked) {
        // Item 0 is built with no view to reuse; its box must be visible in edit mode and ticked
        // because item 0 was created with checked:true.
        View row = adapter.getView(0, null, parent);
        CheckBox check = row.findViewById(checkId);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(check.isChecked());
        ViewGroup.LayoutParams pic = row.findViewById(picId).getLayoutParams();
        // The source images are 100x300, so equal width and height show that the tile is made
        // square whatever the image's shape.
        assertEquals(pic.width, pic.height);
        // Passing the row back as convertView must return the same view, proving the adapter
        // rebinds rather than inflating a new one.
        assertSame(row, adapter.getView(1, row, parent));
        assertFalse(check.isChecked());
        // Item 1 is unchecked, so rebinding unticks the box. Item 0 must still be checked
        // afterwards, which fails if that untick were written back to the first item.
        assertTrue(firstChecked.getAsBoolean());
        return row;
    }

    @Test
    public void listAdaptersTakeEditModeAndSquareTilesAndKeepEachItemsTickWhenRowsAreReused() {
        CollectActivity act = Robolectric.buildActivity(CollectActivity.class).setup().get();
        ListView parent = act.findViewById(R.id.listView);
        ArrayList<Album> albums = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
        // Each JSON string is parsed both as an Album and as a Photo, so the album adapters and
        // the photo adapters get matching items: the first with a count of 4 and ticked, the
        // second with no count and unticked.
        for (String json : new String[] {"{id:101,count:4,width:100,height:300,checked:true}", "{id:102,width:100,height:300}"}) {
            albums.add(new Gson().fromJson(json, Album.class));
            photos.add(new Gson().fromJson(json, Photo.class));
        }
        // The adapter class is fully qualified because android.widget.ListAdapter is imported
        // under the same simple name.
        View row = reuseRow(new com.quasarix.mm.adapter.ListAdapter(act, albums, true, true), parent,
                R.id.album_check, R.id.album_pic, albums.get(0)::isChecked);
        // The reused row first showed album 101's count of 4, so this checks that rebinding to
        // album 102 hides it again.
        assertEquals(View.GONE, row.findViewById(R.id.album_count).getVisibility()); // the second album has no count
        reuseRow(new ListHistoryAdapter(act, albums, true, true), parent, R.id.item_check, R.id.item_pic, albums.get(0)::isChecked);
        reuseRow(new ListCollectAdapter(act, photos, true, true), parent, R.id.item_check, R.id.item_pic, photos.get(0)::isChecked);
        reuseRow(new ListDownloadAdapter(act, photos, true, true), parent, R.id.item_check, R.id.item_pic, photos.get(0)::isChecked);
    }

    private void album(int id, long date) throws Exception {
        // The date set here is what the history screen sorts on, newest first.
        Album a = new Album();
        a.setId(id);
        a.setUrl(base + "/img/" + id + "/0.jpg");
        a.setDate(date);
        db.save(a);
    }
}
