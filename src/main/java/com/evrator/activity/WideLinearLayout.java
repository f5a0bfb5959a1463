/*
 * Linear layout that, before normal measuring, forces every child except the first and the last to
 * the width given through setScreenWidth.
 */
package com.evrator.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WideLinearLayout extends LinearLayout {
    	/**
    	 * Remains 0 until WideHorizontalScrollView calls setScreenWidth; until then the inner
    	 * children are given width 0.
    	 */
    	private int mScreenWidth = 0;
    	
    	public WideLinearLayout(Context context) {
    		super(context);
    	}

    	public WideLinearLayout(Context context, AttributeSet attrs) {
    		super(context, attrs);
    	}
    	
    	public void setScreenWidth(int width) {
    		mScreenWidth = width;
    	}
    	
    	@Override 
    	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    		int count = getChildCount();
    		
    		// Inner children take the full screen width
    		for (int i = 1; i < count - 1; i++) {
    			// With 4 children only indexes 1 and 2 are resized; with fewer than 3 children the
    			// loop does not run at all.
    			View currentView = getChildAt(i);
    			ViewGroup.LayoutParams lp = currentView.getLayoutParams();
    			lp.width = mScreenWidth;
    		}
    		
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
    	}	
    }
