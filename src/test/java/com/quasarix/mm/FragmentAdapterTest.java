/*
 * Checks that FragmentAdapter, after its backing list is changed in place and notifyDataSetChanged
 * is called, lays out the ViewPager's pages in the list's new order. This is tested both with
 * freshly created fragments and with the same fragments moved. Each Page shows its "name" argument
 * as text, so the test can read which fragment sits at each horizontal slot.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasarix.mm.adapter.FragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentAdapterTest {

    /**
     * Page is public and static so the fragment manager can re-create it by reflection, as support
     * fragments require.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView v = new TextView(getActivity());
            v.setText(getArguments().getString("name"));
            return v;
        }
    }

    @Test
    public void replacedListShowsInItsNewOrder() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        pager.setId(View.generateViewId());
        // An offscreen limit of 3 keeps all three pages attached, so each has a view that is a
        // child of the pager.
        pager.setOffscreenPageLimit(3);
        host.setContentView(pager);
        // The list is a mutable copy because List.of is immutable. The test edits it after handing
        // it to the adapter, so the adapter must read the list as it is at the time.
        List<Fragment> list = new ArrayList<>(List.of(page("a"), page("b"), page("c")));
        FragmentAdapter adapter = new FragmentAdapter(host.getSupportFragmentManager(), list);
        pager.setAdapter(adapter);
        assertShown(pager, "a", "b", "c");

        list.clear(); // new fragments, as the index makes them
        list.addAll(List.of(page("c"), page("a"), page("b")));
        adapter.notifyDataSetChanged();
        assertShown(pager, "c", "a", "b");

        // Moving the last item to the front turns [c, a, b] into [b, c, a] while keeping the same
        // fragment objects.
        list.add(0, list.remove(2)); // the same fragments, moved
        adapter.notifyDataSetChanged();
        assertShown(pager, "b", "c", "a");
    }

    private static Page page(String name) {
        Bundle args = new Bundle();
        args.putString("name", name);
        Page p = new Page();
        p.setArguments(args);
        return p;
    }

    /** The pages from left to right (one pager width apart) are the list's fragments in its order. */
    private static void assertShown(ViewPager pager, String... names) {
        // Idling lets the fragment transactions and the layout that notifyDataSetChanged triggers
        // finish before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FragmentAdapter adapter = (FragmentAdapter) pager.getAdapter();
        assertEquals(names.length, pager.getChildCount());
        // Offsets are measured from the first page, so the pager's scroll position cancels out.
        // With a 480-pixel width, page 2 must sit 960 pixels after page 0.
        int first = adapter.getItem(0).getView().getLeft();
        for (int i = 0; i < names.length; i++) {
            View v = adapter.getItem(i).getView();
            assertSame(pager, v.getParent());
            assertEquals(i * pager.getWidth(), v.getLeft() - first);
            assertEquals(names[i], ((TextView) v).getText().toString());
        }
    }
}
