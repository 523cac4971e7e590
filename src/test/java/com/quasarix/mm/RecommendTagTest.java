/*
 * Covers both uses of RecommendFragmentNew: TagActivity listing a tag's albums, with loading more
 * and pull-to-refresh, and the related albums on the viewer's last page. ids reads album ids out
 * of a ListView's adapter and skips anything that is not an Album. open clicks a row and reads the
 * album id back from the started PageActivity's "albumObject" extra. The expected ids follow the
 * server's fixed data, so both their order and their count are asserted.
 */
package com.quasarix.mm;

import static com.quasarix.mm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quasarix.mm.model.Album;
import com.quasarix.mm.view.PageActivity;
import com.quasarix.mm.view.RecommendFragmentNew;
import com.quasarix.mm.view.TagActivity;
import com.tellalia.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The albums of a tag (TagActivity) and the related albums on the viewer's last page, both RecommendFragmentNew. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTagTest {

    /**
     * The adapter is null until loading sets one, and header and footer positions are not Albums,
     * so both are skipped.
     */
    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Album) {
                ids.add(((Album) list.getAdapter().getItem(i)).getId());
            }
        }
        return ids;
    }

    /** Clicks the album row at position i and returns the id of the album the started viewer gets. */
    private static int open(android.app.Activity activity, ListView list, int i) {
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list).performClick();
        // The click goes through the wrapped adapter, which holds no header rows, so position i is
        // the i-th album in ids(). For example, position 2 is 106.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        return ((Album) next.getSerializableExtra("albumObject")).getId();
    }

    private static TagActivity tag(String tag) {
        return Robolectric.buildActivity(TagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TagActivity.class).putExtra("photo_tag", tag)).setup().get();
    }

    @Test
    public void listsTheAlbumsOfATag() {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        TagActivity page = tag("清新");
        assertEquals("清新", ((TextView) page.findViewById(R.id.title_title)).getText().toString());
        ListView list = page.findViewById(R.id.listView);
        // The first load brings ten albums for this tag.
        waitFor(() -> ids(list).size() == 10);
        assertEquals("[101, 103, 106, 108, 111, 113, 116, 118, 121, 123]", ids(list).toString());

        // more: the page past the end adds nothing
        TextView footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.xlistview_footer_text);
        ((View) footer.getParent()).performClick();
        // The footer is the adapter's last position, and clicking its parent asks for the next
        // page. The wait lasts until a tip dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's delayed stops
        // The footer switches to its no-more text, no albums are added, and the tip reports no
        // data.
        assertEquals("没有更多了", footer.getText().toString());
        assertEquals(10, ids(list).size());
        assertEquals("暂无数据", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipdialog_txt)).getText().toString());

        // refresh (pull down): more is offered again, and the first page replaces the list
        XListViewTest.drag(list, 100, 200, 300, 400, 500, 500);
        // Pulling down with rising y values starts a refresh, and the footer goes back to its more
        // text at once.
        assertEquals("查看更多", footer.getText().toString());
        // Each poll advances the main looper by 100 ms, so the list's delayed posts run while
        // waiting for the footer to change.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return footer.getText().toString().equals("没有更多了");
        });
        assertEquals(10, ids(list).size());
        assertEquals(106, open(page, list, 2));

        TagActivity none = tag("无此标签");
        // A tag with no albums shows the empty view instead of a list.
        waitFor(() -> none.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void listsTheRelatedAlbumsLast() {
        TestSupport.server();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        Album album = new Album();
        album.setId(102);
        PageActivity page = Robolectric.buildActivity(PageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("albumObject", album)).setup().get();
        ViewPager pager = page.findViewById(R.id.page_viewpager);
        // Album 102 has two photos, so the pager has three pages and the last one holds the
        // related albums.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        // The fragment's list is created only once page 2 is selected, so the poll waits until it
        // shows at least one album.
        waitFor(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof RecommendFragmentNew && f.getView() != null) {
                    return ids(f.getView().findViewById(R.id.listView)).size() > 0;
                }
            }
            return false;
        });
        // Takes the list of the RecommendFragmentNew found. If there were several, the last one
        // found would win.
        ListView list = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecommendFragmentNew) {
                list = f.getView().findViewById(R.id.listView);
            }
        }
        // sharing both tags (唯美, 日系) first, then one
        assertEquals("[107, 112, 117, 122, 104, 109, 114, 119, 124, 202, 205, 301, 304]", ids(list).toString());
        // Position 1 in the list is album 112, the second of the albums that share both tags.
        assertEquals(112, open(page, list, 1));
    }
}
