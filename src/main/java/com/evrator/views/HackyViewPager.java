package com.evrator.views;

import android.content.Context;
import android.util.AttributeSet;

import com.evrator.customComponets.ViewPagerFixed;

/**
 * The crowd gallery's pager; the same PhotoView-safe pager as ViewPagerFixed.
 */
public class HackyViewPager extends ViewPagerFixed {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
