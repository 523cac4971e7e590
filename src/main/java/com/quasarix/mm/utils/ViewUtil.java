/*
 * Static size helpers for an Activity's screen, window and views. Screen sizes come from a new
 * DisplayMetrics of the default display. Window sizes come from the decor view's visible frame,
 * which is empty before layout, so they fall back to screen figures. View sizes subtract padding
 * from the laid-out size or from an unconstrained measure.
 */
package com.quasarix.mm.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 屏幕、控件尺寸工具方法
 */
public class ViewUtil {

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** 屏幕宽(px) */
	public static int getScreenWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	/** 屏幕高(px) */
	public static int getScreenHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	/** 窗口可见区域宽,还没布局时取屏幕宽 */
	public static int getWindowWidth(Activity activity) {
		int width = getWindowFrame(activity).width();
		return width > 0 ? width : getScreenWidth(activity);
	}

	/** 窗口可见区域高(不含状态栏),还没布局时取屏幕高减状态栏高 */
	public static int getWindowHeight(Activity activity) {
		int height = getWindowFrame(activity).height();
		// Before layout, with a 1920 px screen and a 72 px status bar, this gives 1848.
		return height > 0 ? height : getScreenHeight(activity) - getStatusHeight(activity);
	}

	private static Rect getWindowFrame(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect;
	}

	/** 状态栏高度,取不到时为0 */
	public static int getStatusHeight(Activity activity) {
		// Looks up the framework dimension by name; getIdentifier returns 0 when it is not found,
		// which is why only positive ids are read.
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			return activity.getResources().getDimensionPixelSize(resId);
		}
		return 0;
	}

	/** dp转px */
	public static int getRealLength(Activity activity, int dp) {
		// Density 3.0 turns 16 dp into 48 px; density 1.5 turns 5 dp into 7.5, which rounds to 8.
		return Math.round(dp * getMetrics(activity).density);
	}

	/** 控件内容区的宽(不含padding):已布局取布局宽,还没布局时测量 */
	public static int getViewWidth(Activity activity, View view) {
		// View.isLaidOut exists only from API 19.
		int width = view.isLaidOut() ? view.getWidth() : measure(view).getMeasuredWidth();
		return width - view.getPaddingLeft() - view.getPaddingRight();
	}

	/** 控件内容区的高(不含padding):已布局取布局高,还没布局时测量 */
	public static int getViewHeight(Activity activity, View view) {
		int height = view.isLaidOut() ? view.getHeight() : measure(view).getMeasuredHeight();
		return height - view.getPaddingTop() - view.getPaddingBottom();
	}

	private static View measure(View view) {
		// UNSPECIFIED lets the view report its preferred size with no parent limit, which can
		// differ from the size it later gets in layout.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view;
	}
}
