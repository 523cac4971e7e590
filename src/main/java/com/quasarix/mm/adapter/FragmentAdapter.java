/*
 * Turns a list of fragments into ViewPager pages, keeping the list exactly as passed, so later
 * changes the caller makes to it are what the adapter reads. Each fragment gets its own item id,
 * and any fragment no longer in the list is reported as gone, so the pager rebuilds pages after
 * notifyDataSetChanged().
 */
package com.quasarix.mm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的Fragment适配器,页面就是列表里的Fragment
 * 列表内容替换后notifyDataSetChanged()即按新列表显示
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	private List<Fragment> mFragments;

	public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/**
	 * 每个Fragment实例一个id,避免同一位置按tag取回旧的Fragment
	 */
	@Override
	public long getItemId(int position) {
		return System.identityHashCode(mFragments.get(position));
	}

	/**
	 * 已不在列表中的Fragment返回POSITION_NONE,ViewPager会移除它并重新实例化
	 */
	@Override
	public int getItemPosition(Object object) {
		// indexOf compares with equals, which for Fragment is reference identity, so a new
		// instance of the same fragment class at this spot still counts as removed.
		int index = mFragments.indexOf(object);
		return index >= 0 ? index : POSITION_NONE;
	}
}
