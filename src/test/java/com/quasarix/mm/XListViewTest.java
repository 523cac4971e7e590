/*
 * Drives an XListView on its own: laid out at 480x800 with three text items and pull-load enabled,
 * it receives synthetic drags from drag() and clicks on its footer, while an int array counts
 * onRefresh and onLoadMore calls. The steps check that a short pull does not refresh and a long
 * one does, that a second click during a load is ignored, that showNoMore holds through a late
 * stopRefresh, and that a new refresh lets loading start again.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasarix.mm.widget.XListView;
import com.tellalia.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    @Test
    public void pullPastHeaderRefreshesFooterLoadsUntilNoMore() {
        Application app = RuntimeEnvironment.getApplication();
        XListView list = new XListView(app);
        list.setPullLoadEnable(true);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, List.of("a", "b", "c")));
        // An array so the anonymous listener can increment the counts.
        int[] calls = new int[2]; // refresh, load more
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() {
                calls[0]++;
            }

            public void onLoadMore() {
                calls[1]++;
            }
        });
        // Measure and layout give the list and its header real sizes, which the pull handling
        // compares drag distances against.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        drag(list, 100, 130, 160, 160); // short pull: header not past its height
        assertEquals(0, calls[0]);
        // A 400 px pull, well past the header's height, which starts a refresh on release.
        drag(list, 100, 200, 300, 400, 500, 500);
        assertEquals(1, calls[0]);

        // Takes the footer as the last item of the adapter the list reports, which wraps the three
        // text items.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView footerText = footer.findViewById(R.id.xlistview_footer_text);
        footer.performClick();
        footer.performClick(); // still loading: no second load
        assertEquals(1, calls[1]);
        list.stopLoadMore();
        footer.performClick();
        assertEquals(2, calls[1]);

        list.showNoMore();
        list.stopRefresh(); // the first refresh ends late: still no more
        footer.performClick();
        assertEquals(2, calls[1]);
        assertEquals("没有更多了", footerText.getText().toString());
        // A new pull calls onRefresh again, and the following footer click loads once more, so the
        // no-more state no longer blocks.
        drag(list, 100, 200, 300, 400, 500, 500); // a new refresh starts again from page 1
        assertEquals(2, calls[0]);
        footer.performClick();
        assertEquals(3, calls[1]);
    }

    /** DOWN at the first y, MOVE through the others, UP at the last. */
    static void drag(View v, int... ys) {
        // Every event shares down time t; event i is stamped 10 ms after the one before.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first y is DOWN and the last UP, the rest MOVE; with two values there is no
            // MOVE, and a single value sends only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0);
            // Calls onTouchEvent directly, skipping dispatch and parent interception; x stays at
            // 100.
            v.onTouchEvent(e);
            e.recycle();
        }
    }
}
