/*
 * Opens the app as a launcher tap does and checks the index screen against the stub server. It
 * covers tabs and pages from server or cached categories, album lists with paging, pull-to-refresh
 * and a focus banner, the loading, empty, failure and no-network views, and the more screen's
 * reordering and navigation. openIndex grants storage permission, runs the launch activity for
 * three seconds of looper time and builds IndexActivity from the intent launch started. Loads
 * finish in the background, so the tests use waitFor to poll until views or counts match.
 * Categories are read and written through DbUtils in position order.
 */
package com.quasarix.mm;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.quasarix.mm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.view.CateFragment;
import com.quasarix.mm.view.CollectActivity;
import com.quasarix.mm.view.DownloadActivity;
import com.quasarix.mm.view.HistoryActivity;
import com.quasarix.mm.view.IndexActivity;
import com.quasarix.mm.view.LaunchActivity;
import com.quasarix.mm.view.MoreActivity;
import com.quasarix.mm.view.PageActivity;
import com.quasarix.mm.view.SettingActivity;
import com.quasarix.mm.view.TagActivity;
import com.tellalia.mt.R;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The index (tabs and pages), a category's album list, and the "more" screen, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    /**
     * The application object holds the tags list that the launch screen and the more screen share.
     */
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    @Test
    public void tabsFromServerFollowThePages() throws Exception {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        // The tags are pre-filled as the launch screen leaves them. The check below that the list
        // equals SERVER_TAGS shows the index replaces the list rather than appending to it.
        app.tags.addAll(LaunchTest.SERVER_TAGS); // as the launch screen left them
        IndexActivity index = openIndex();
        RecyclerView tabs = index.findViewById(R.id.index_nav_wrap);
        ViewPager pager = index.findViewById(R.id.index_viewpager);
        // Categories arrive from the server in the background, so the test polls until both the
        // tabs and the pager have three entries.
        waitFor(() -> tabs(tabs).size() == 3 && pager.getAdapter().getCount() == 3);
        assertEquals(LaunchTest.SERVER_TAGS, app.tags); // the server's settings again: each tag once
        assertEquals(List.of("清纯美女", "街拍潮流", "唯美写真"), tabs(tabs));
        assertEquals(List.of("1", "2", "3"), pages(pager));
        assertEquals(List.of("1", "2", "3"), cateIds()); // saved
        assertNull(ShadowToast.getTextOfLatestToast()); // wifi: no mobile-network toast

        // Tapping a tab moves the pager there. A tab counts as highlighted when its divider view
        // is visible.
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of(false, true, false), highlighted(tabs));
        pager.setCurrentItem(2); // as a swipe ends
        idle(100);
        assertEquals(List.of(false, false, true), highlighted(tabs));

        // The first back press only shows a toast; the second one finishes the activity.
        index.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());
        index.onBackPressed();
        assertTrue(index.isFinishing());
    }

    @Test
    public void cachedTabsInTheirOrderAndMobileNetworkToast() throws Exception {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        // Categories cached in the order 3, 1, 2 come out as tabs and pages in that stored order,
        // not the server's order.
        saveCates("3:唯美写真", "1:清纯美女", "2:街拍潮流");
        IndexActivity index = openIndex();
        RecyclerView tabs = index.findViewById(R.id.index_nav_wrap);
        ViewPager pager = index.findViewById(R.id.index_viewpager);
        waitFor(() -> tabs(tabs).size() == 3);
        assertEquals(List.of("唯美写真", "清纯美女", "街拍潮流"), tabs(tabs));
        assertEquals(List.of("3", "1", "2"), pages(pager));
        assertEquals("你正在使用移动网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumsPageByPageWithRefreshAndFocusBanner() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        IndexActivity index = openIndex();
        ViewPager pager = index.findViewById(R.id.index_viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 3 && page(pager, 0).getView() != null);
        ListView one = list(pager, 0);
        // The wait needs 20 albums, both headers, and a request for category 3, so every page has
        // finished loading before any assertion.
        waitFor(() -> albums(one) == 20 && one.getHeaderViewsCount() == 2
                && server.requests().stream().anyMatch(r -> r.contains("/&id=3")));

        // list rows: the pull header, the focus banner, then the albums
        View cover = one.getAdapter().getView(2, null, one); // album 101, 4 photos
        assertEquals("4", ((TextView) cover.findViewById(R.id.album_count)).getText().toString());

        // Position 1 is the focus banner: three focus pages and three nav dots.
        View banner = one.getAdapter().getView(1, null, one);
        ViewPager focus = banner.findViewById(R.id.foucs_tab);
        assertEquals(3, focus.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) banner.findViewById(R.id.foucs_nav)).getChildCount());
        FragmentAdapter focusPages = (FragmentAdapter) focus.getAdapter();
        // The second focus page is clicked only once its fragment has a view. Clicking it opens
        // album 105.
        waitFor(() -> focusPages.getItem(1).getView() != null);
        focusPages.getItem(1).getView().findViewById(R.id.focus_item).performClick();
        Intent toAlbum = shadowOf(index).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), toAlbum.getComponent().getClassName());
        assertEquals(105, ((Album) toAlbum.getSerializableExtra("albumObject")).getId());

        // The last adapter position is the footer. Tapping it loads the next page, 20 then 25
        // albums, after which the footer shows the end-of-list text.
        View footer = one.getAdapter().getView(one.getAdapter().getCount() - 1, null, one);
        TextView footerText = footer.findViewById(R.id.xlistview_footer_text);
        assertEquals("查看更多", footerText.getText().toString());
        footer.performClick();
        waitFor(() -> albums(one) == 25);
        // The footer's end-of-list text is set after the rows arrive, so 1.5 seconds of looper
        // time pass before it is read.
        idle(1500);
        assertEquals("没有更多了", footerText.getText().toString());
        footer.performClick(); // at the end: nothing more is asked for
        assertEquals("没有更多了", footerText.getText().toString());

        // Dragging down through these y positions triggers refresh: the list goes back to its
        // first 20 albums and the footer resets.
        XListViewTest.drag(one, 100, 200, 300, 400, 500, 500); // pull down
        waitFor(() -> albums(one) == 20);
        idle(1000);
        assertEquals("查看更多", footerText.getText().toString());
        assertEquals(1, list(pager, 2).getHeaderViewsCount()); // category 3 has a single focus album: no banner
    }

    @Test
    public void loadingEmptyFailureAndNoNetworkViewsRetryOnTap() throws Exception {
        TestSupport.server();
        // A network type of -1 means no connection, so the single page shows the no-network view.
        TestSupport.network(-1);
        saveCates("7:空"); // a single category
        IndexActivity index = openIndex();
        ViewPager pager = index.findViewById(R.id.index_viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 1 && page(pager, 0).getView() != null
                && shown(page(pager, 0).getView(), R.id.view_wifi));
        View root = page(pager, 0).getView();

        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        int closedPort;
        // The socket is closed at once, so connections to this free port are refused and the retry
        // ends in the failure view.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("api.base", "http://127.0.0.1:" + closedPort);
        root.findViewById(R.id.view_wifi).performClick();
        // A tap on the no-network view retries right away: the loading view replaces it before any
        // reply comes back.
        assertTrue(shown(root, R.id.view_Loading));
        assertFalse(shown(root, R.id.view_wifi));
        waitFor(() -> shown(root, R.id.view_failure));

        // The file is only needed while the stub starts, so the property is cleared and the file
        // deleted right after start.
        Path data = Files.createTempFile("empty", ".json"); // a server whose categories have no albums
        Files.writeString(data, "{cates:[{id:'7',name:'空'},{id:'8',name:'无'}]}");
        System.setProperty("stub.data", data.toString());
        StubServer empty = StubServer.start(0);
        System.clearProperty("stub.data");
        Files.delete(data);
        try {
            System.setProperty("api.base", empty.base());
            root.findViewById(R.id.view_failure).performClick();
            assertTrue(shown(root, R.id.view_Loading));
            waitFor(() -> shown(root, R.id.view_empty));
            assertFalse(shown(root, R.id.view_failure));
        } finally {
            empty.stop();
            TestSupport.server();
        }
    }

    @Test
    public void moreReordersCategoriesAndOpensTagsAndScreens() throws Exception {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        IndexActivity index = openIndex();
        RecyclerView tabs = index.findViewById(R.id.index_nav_wrap);
        ViewPager pager = index.findViewById(R.id.index_viewpager);
        // The test also waits for tags so the more screen's tag grid has items to tap.
        waitFor(() -> tabs(tabs).size() == 3 && !app.tags.isEmpty());
        index.findViewById(R.id.index_more).performClick();
        // The more screen is started for a result; the result later tells the index that
        // categories changed.
        Intent toMore = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals(MoreActivity.class.getName(), toMore.getComponent().getClassName());
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, toMore).setup().get();
        DynamicGridView grid = more.findViewById(R.id.more_cate);
        idle(100); // laid out: the cells have their places

        // A long press enters drag mode, and the first back press only leaves that mode.
        longPress(grid, 0);
        assertTrue(grid.isEditMode());
        more.onBackPressed(); // leaves edit mode, stays
        assertFalse(grid.isEditMode());
        assertFalse(more.isFinishing());

        // Dragging cell 0 onto the centre of cell 2 turns 1, 2, 3 into 2, 3, 1, and that new order
        // is stored by position.
        longPress(grid, 0);
        View target = grid.getChildAt(2);
        touch(grid, MotionEvent.ACTION_MOVE, target);
        touch(grid, MotionEvent.ACTION_UP, target);
        idle(300);
        assertEquals(List.of("2", "3", "1"), cateIds());

        GridView tagGrid = more.findViewById(R.id.more_tag);
        // The second tag cell opens TagActivity with that tag in the "photo_tag" extra.
        tagGrid.getAdapter().getView(1, null, tagGrid).performClick();
        Intent toTag = shadowOf(more).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), toTag.getComponent().getClassName());
        assertEquals("街拍", toTag.getStringExtra("photo_tag"));
        int[] buttons = {R.id.more_collect, R.id.more_download, R.id.more_history, R.id.more_setting};
        Class<?>[] screens = {CollectActivity.class, DownloadActivity.class, HistoryActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            more.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        }

        // The more button finishes with result code 15 and ISCATECHANGE set. Delivering that
        // result to the index rebuilds the tabs and pages in the new order.
        more.findViewById(R.id.index_btn_more).performClick();
        assertTrue(more.isFinishing());
        assertEquals(15, shadowOf(more).getResultCode());
        Intent result = shadowOf(more).getResultIntent();
        assertTrue(result.getBooleanExtra(MoreActivity.ISCATECHANGE, false));
        shadowOf(index).receiveResult(toMore, 15, result);
        waitFor(() -> tabs(tabs).equals(List.of("街拍潮流", "唯美写真", "清纯美女")));
        assertEquals(List.of("2", "3", "1"), pages(pager)); // new pages, created
    }

    private IndexActivity openIndex() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Three seconds of looper time let the launch screen start the index before its intent is
        // read.
        idle(3000);
        return Robolectric.buildActivity(IndexActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Stores categories ("id:name") in this order, as the app keeps them. */
    static void saveCates(String... idNames) throws Exception {
        List<Cate> cates = new ArrayList<>();
        // Each category's position is its index in the arguments, and saveOrUpdateAll updates any
        // row whose id is already stored.
        for (int i = 0; i < idNames.length; i++) {
            String[] p = idNames[i].split(":");
            cates.add(new Gson().fromJson("{id:'" + p[0] + "',name:'" + p[1] + "',position:" + i + "}", Cate.class));
        }
        DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
        db.createTableIfNotExist(Cate.class);
        db.saveOrUpdateAll(cates);
    }

    /** The stored categories' ids by position. */
    static List<String> cateIds() {
        List<String> ids = new ArrayList<>();
        try {
            // Ordering by position gives the order the app shows the categories in.
            for (Cate c : DbUtils.create(RuntimeEnvironment.getApplication()).<Cate>findAll(Selector.from(Cate.class).orderBy("position"))) {
                ids.add(c.getId());
            }
        } catch (Exception e) {
            // The checked database exception is wrapped so this can be called inside assertEquals
            // and waitFor.
            throw new AssertionError(e);
        }
        return ids;
    }

    private static List<String> tabs(RecyclerView tabs) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            CharSequence t = ((TextView) tabs.getChildAt(i).findViewById(R.id.index_nav_txt)).getText();
            // Cells whose name text is empty are left out of the list.
            if (t.length() > 0) {
                names.add(t.toString());
            }
        }
        return names;
    }

    private static List<Boolean> highlighted(RecyclerView tabs) {
        List<Boolean> on = new ArrayList<>();
        // Only the first three tab positions are read, matching the three categories these tests
        // use.
        for (int i = 0; i < 3; i++) {
            View divider = tabs.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.index_nav_divider);
            on.add(divider.getVisibility() == View.VISIBLE);
        }
        return on;
    }

    private static CateFragment page(ViewPager pager, int i) {
        return (CateFragment) ((FragmentAdapter) pager.getAdapter()).getItem(i);
    }

    private static List<String> pages(ViewPager pager) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ids.add(page(pager, i).getMId());
        }
        return ids;
    }

    private static ListView list(ViewPager pager, int i) {
        return page(pager, i).getView().findViewById(R.id.listView);
    }

    private static int albums(ListView list) {
        int n = 0;
        // The null check makes this return 0 while the list has no adapter yet, so waitFor can
        // keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            n += list.getAdapter().getItem(i) instanceof Album ? 1 : 0;
        }
        return n;
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void longPress(GridView grid, int pos) {
        // The grid's long-click listener is called directly, which avoids timing a real long-press
        // gesture.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, grid.getItemIdAtPosition(pos));
    }

    private static void touch(View v, int action, View at) {
        long t = SystemClock.uptimeMillis();
        // The event lands at the centre of the target cell. getLeft and getTop are relative to the
        // grid, which is the view that receives the event.
        MotionEvent e = MotionEvent.obtain(t, t, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        v.onTouchEvent(e);
        e.recycle();
    }
}
