package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasarix.mm.utils.ViewUtil;
import com.quasarix.mm.widget.dialog.SelectTipDialog;
import com.tellalia.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The select tip: its box above the anchor, or below it with the up arrow when there is no room above. */
@RunWith(RobolectricTestRunner.class)
public class SelectTipDialogTest {

    /** An anchor laid out at 100x50 px with 4 px padding, whose top-left corner on screen is (x, y). */
    private static View anchor(Context c, int x, int y) {
        // Pins the anchor's screen position, so the tip's placement follows x and y rather than
        // wherever the layout put the view.
        View v = new View(c) {
            @Override
            public void getLocationOnScreen(int[] out) {
                out[0] = x;
                out[1] = y;
            }
        };
        // The padding must not shift the tip. The expected margins below use only the anchor's
        // outer 100x50 box.
        v.setPadding(4, 4, 4, 4);
        return v;
    }

    /** Shows the tip for an anchor at (x, y) and returns its dialog. */
    private static Dialog showAt(Activity a, int x, int y) {
        FrameLayout root = new FrameLayout(a);
        View anchor = anchor(a, x, y);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 50));
        a.setContentView(root);
        // Lays out the root first, so the anchor has its 100x50 size before the tip reads it.
        shadowOf(Looper.getMainLooper()).idle();
        SelectTipDialog tip = new SelectTipDialog(a);
        TextView item = new TextView(a);
        item.setText("保存");
        tip.addItem(item);
        tip.setLayout(anchor);
        tip.show();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsAboveTheAnchorOrBelowItNearTheTop() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int status = ViewUtil.getStatusHeight(a);

        // 500 px below the status bar leaves room above, so the box sits there with its bottom on
        // the anchor's top.
        Dialog above = showAt(a, 200, status + 500);
        View wrap = above.findViewById(R.id.tipdialog_wrap);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wrap.getLayoutParams();
        assertEquals(View.VISIBLE, above.findViewById(R.id.tipdialog_arrow).getVisibility());
        assertEquals(View.GONE, above.findViewById(R.id.tipdialog_arrow_up).getVisibility());
        assertEquals(500 - wrap.getMeasuredHeight(), lp.topMargin);
        // centred on the anchor's middle (x 250), the tip counting 5dp on each side
        int tipW = (int) (wrap.getMeasuredWidth() + 10 * a.getResources().getDisplayMetrics().density);
        // The tip is centred on the anchor's middle: 200 + 100 / 2 = 250.
        assertEquals(250 - tipW / 2, lp.leftMargin);

        // Only 10 px below the status bar is too little room, so the tip flips below the anchor.
        Dialog below = showAt(a, 200, status + 10);
        lp = (LinearLayout.LayoutParams) below.findViewById(R.id.tipdialog_wrap).getLayoutParams();
        assertEquals(View.VISIBLE, below.findViewById(R.id.tipdialog_arrow_up).getVisibility());
        assertEquals(View.GONE, below.findViewById(R.id.tipdialog_arrow).getVisibility());
        // The anchor's top plus its 50 px height: the box starts at the anchor's bottom edge.
        assertEquals(10 + 50, lp.topMargin);
    }
}
