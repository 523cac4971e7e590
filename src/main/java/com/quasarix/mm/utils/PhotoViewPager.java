/*
 * A pager whose event interception returns false instead of throwing, so the pager does not take
 * that event and the child view keeps receiving the gesture.
 */
package com.quasarix.mm.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览用的ViewPager
 * PhotoView缩放时ViewPager拦截事件会抛出IllegalArgumentException(pointerIndex out of range),这里直接忽略
 */
public class PhotoViewPager extends ViewPager {

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
}
