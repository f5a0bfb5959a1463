package com.evrator.views;

import android.content.Context;
import android.util.AttributeSet;

import com.evrator.customComponets.CustomViewPager;

/**
 * Pager that moves only through setCurrentItem: swiping is off from the start.
 */
public class NonSwipeableViewPager extends CustomViewPager {

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPagingEnabled(false);
	}
}
