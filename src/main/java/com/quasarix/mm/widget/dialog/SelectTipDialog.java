/*
 * Shows a pop-up tip holding a row of caller-supplied views, placed next to an anchor view with an
 * arrow pointing at it. Callers add views with addItem, call setLayout with the anchor, then show.
 * setLayout reads the anchor's screen position and sets margins on the wrap inside a window-sized
 * parent. Tapping the parent hides the dialog.
 */
package com.quasarix.mm.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasarix.mm.utils.ViewUtil;
import com.tellalia.mt.R;

public class SelectTipDialog {
    private Activity context;

    private View mView;
    private LinearLayout mParent;
    private LinearLayout mWrap;
    private LinearLayout mBox;
    private ImageView mArrow;
    private ImageView mArrowUp;

    private Dialog dialog;
    private double density;

    private boolean isAdded = false;

    public SelectTipDialog(Activity context) {
        this.context = context;
        mView = LayoutInflater.from(context).inflate(R.layout.view_selecttipdialog, null);

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density converts the 10 dp width allowance in setLayout to pixels.
        density = dm.density;

        mParent = (LinearLayout) mView.findViewById(R.id.tipdialog_parent);
        // The parent fills the window, so the wrap's left and top margins place the tip by screen
        // position.
        mParent.setLayoutParams(new LinearLayout.LayoutParams(ViewUtil.getWindowWidth(context), ViewUtil.getWindowHeight(context)));
        mParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog.hide only hides the window, unlike this class's hide, which cancels the
                // dialog.
                dialog.hide();
            }
        });
        mWrap = (LinearLayout) mView.findViewById(R.id.tipdialog_wrap);
        mBox = (LinearLayout) mView.findViewById(R.id.tipdialog_box);
        mArrow = (ImageView) mView.findViewById(R.id.tipdialog_arrow);
        mArrowUp = (ImageView) mView.findViewById(R.id.tipdialog_arrow_up);

        dialog = new Dialog(context, R.style.SelectTipDialogStyle);
        dialog.setContentView(mView);
    }

    public void addItem(View v) {
        // A 1-pixel full-height separator goes before every view except the first, so three views
        // get two separators.
        if (isAdded) {
            View line = new View(context);
            line.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT));
            mBox.addView(line);
        }
        mBox.addView(v);
        isAdded = true;
    }

    // Places the tip centred above the item, or below it with the up arrow when there is no room above.
    public void setLayout(View v) {
        int statusHeight = ViewUtil.getStatusHeight(context);
        int barHeight = 72;
        int[] position = new int[2];
        v.getLocationOnScreen(position);
        // The anchor's top is measured from below the status bar.
        int itemTop = position[1] - statusHeight;
        int itemLeft = position[0];
        int tipH = ViewUtil.getViewHeight(context, mWrap);
        // Extra width of 10 dp, for example 20 px at density 2.
        int tipW = (int) (ViewUtil.getViewWidth(context, mWrap) + 10 * density);
        int itemH = ViewUtil.getViewHeight(context, v) + v.getPaddingTop() + v.getPaddingBottom();
        int itemW = ViewUtil.getViewWidth(context, v) + v.getPaddingLeft() + v.getPaddingRight();
        int mTop;
        int mLeft;
        // Example: with itemTop 300 and tipH 100, 300 >= 172, so the tip goes above at mTop 200.
        // With itemTop 150 it goes below, at 150 + itemH.
        if (itemTop >= barHeight + tipH) {
            mArrowUp.setVisibility(View.GONE);
            mArrow.setVisibility(View.VISIBLE);
            mTop = itemTop - tipH;
        } else {
            mArrowUp.setVisibility(View.VISIBLE);
            mArrow.setVisibility(View.GONE);
            mTop = itemTop + itemH;
        }
        // Centres the tip on the anchor. With itemLeft 100, itemW 80 and tipW 120, mLeft is 40 +
        // 100 - 60 = 80.
        mLeft = itemW / 2 + itemLeft - tipW / 2;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(mLeft, mTop, 0, 0);
        mWrap.setLayoutParams(layoutParams);
    }

    public void hide() {
        dialog.cancel();
    }

    public void show() {
        dialog.show();
    }
}
