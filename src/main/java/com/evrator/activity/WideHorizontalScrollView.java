/*
 * Horizontal scroll view that, on its first measure pass, records the width it is offered and
 * hands it to its first child so that the child can size its pages to that width.
 */
package com.evrator.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class WideHorizontalScrollView extends HorizontalScrollView {
	private int mScreenWidth;
	
	public WideHorizontalScrollView(Context context) {
		super(context);
	}

	public WideHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WideHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
		// The width is captured only while mScreenWidth is still 0, so later size changes are not
		// forwarded.
		if(mScreenWidth == 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			
			mScreenWidth = width;
			if(this.getChildCount() > 0) {
				// The first child must be a WideLinearLayout, otherwise this cast throws
				// ClassCastException.
				WideLinearLayout child = (WideLinearLayout) this.getChildAt(0);
				child.setScreenWidth(width);        
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
