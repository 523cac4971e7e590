/*
 * Icon-and-text dialog tied to an Activity. show() first cancels any pending auto-hide, skips
 * showing when the activity is finishing, and when autoHide is set posts hide() to the main looper
 * after AUTO_HIDE_DELAY. hide() also cancels that pending call and dismisses only a dialog that is
 * showing. Both print and swallow exceptions raised by the dialog.
 */
package com.quasarix.mm.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalia.mt.R;

/**
 * 提示框：一个图标加一行文字，可在显示后自动隐藏
 */
public class TipDialog {
    /**
     * Milliseconds between show() and the automatic hide().
     */
    private static final long AUTO_HIDE_DELAY = 1500;

    private Activity context;
    private Dialog dialog;
    private ImageView mPic;
    private TextView mTxt;

    private boolean autoHide = false;
    /**
     * Bound to the main looper, so the scheduled hide runs on the UI thread whichever thread
     * called show().
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public TipDialog(Activity context) {
        this.context = context;
        View mView = LayoutInflater.from(context).inflate(R.layout.view_tipdialog, null);
        mPic = (ImageView) mView.findViewById(R.id.tipdialog_pic);
        mTxt = (TextView) mView.findViewById(R.id.tipdialog_txt);

        dialog = new Dialog(context, R.style.SelectTipDialogStyle);
        dialog.setContentView(mView);
    }

    public void setPicURL(int drawableRes) {
        mPic.setImageResource(drawableRes);
    }

    public void setTxtSource(int stringRes) {
        // Takes a string resource id, whereas show(int, String, boolean) takes the text itself.
        mTxt.setText(stringRes);
    }

    public TextView getTxt() {
        return mTxt;
    }

    public void setAutoHide(boolean autoHide) {
        // Read only at the next show(); changing it does not cancel a hide that is already
        // scheduled.
        this.autoHide = autoHide;
    }

    public void show(int pic, String text, boolean autoHide) {
        setPicURL(pic);
        mTxt.setText(text);
        setAutoHide(autoHide);
        show();
    }

    public void show() {
        // 取消上一次的自动隐藏，避免把这次的提示提前关掉
        mHandler.removeCallbacks(mHideRunnable);
        // The earlier removeCallbacks has already run, so even a skipped show cancels the pending
        // hide from a previous show.
        if (context.isFinishing()) {
            return;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here means no auto-hide is scheduled for a dialog that failed to show.
            return;
        }
        if (autoHide) {
            mHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY);
        }
    }

    public void hide() {
        // Cancelling first stops a stale scheduled hide from closing a later show early.
        mHandler.removeCallbacks(mHideRunnable);
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
