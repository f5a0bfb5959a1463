// Stand-in for the PopoverView library class (package com.daniel.lupianez.casares, customised in
// the app's original build), which no package registry serves. Written from the app's callers
// only: PDFReaderAct, ShelfFragment and the views.*PopoverView subclasses.
package com.daniel.lupianez.casares;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A full-size overlay added to a parent ViewGroup that shows a content view, sized by
 * setContentSizeForViewInPopover, next to an origin rect (below it when there is room, otherwise
 * above), kept inside the parent. Arrows are not drawn. Touches outside the content never reach
 * the views below; they dismiss the popover, so its delegate saves what it shows.
 */
public class PopoverView extends RelativeLayout {

	public interface PopoverViewDelegate {
		void popoverViewWillShow(PopoverView view);
		void popoverViewDidShow(PopoverView view);
		void popoverViewWillDismiss(PopoverView view);
		void popoverViewDidDismiss(PopoverView view);
	}

	/** Delay before popoverViewDidDismiss after an animated dismiss. */
	private static final int ANIMATION_DURATION = 300;

	private PopoverViewDelegate delegate;
	/** The wrapper holding the content view; it is what gets positioned. */
	private RelativeLayout popoverView;
	private Point contentSize = new Point(0, 0);
	private Rect currentRect;

	public PopoverView(Context context, int layoutId) {
		super(context);
		initPopoverView(LayoutInflater.from(context).inflate(layoutId, null));
	}

	public PopoverView(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs);
		initPopoverView(LayoutInflater.from(context).inflate(layoutId, null));
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyle, int layoutId) {
		super(context, attrs, defStyle);
		initPopoverView(LayoutInflater.from(context).inflate(layoutId, null));
	}

	public PopoverView(Context context, View popoverView) {
		super(context);
		initPopoverView(popoverView);
	}

	public PopoverView(Context context, AttributeSet attrs, View popoverView) {
		super(context, attrs);
		initPopoverView(popoverView);
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyle, View popoverView) {
		super(context, attrs, defStyle);
		initPopoverView(popoverView);
	}

	private void initPopoverView(View content) {
		popoverView = new RelativeLayout(getContext());
		// Clickable so that taps on the content's empty areas do not count as outside touches.
		popoverView.setClickable(true);
		popoverView.addView(content, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	/** Size of the content in pixels. */
	public void setContentSizeForViewInPopover(Point contentSize) {
		this.contentSize = contentSize;
	}

	/** The wrapper of the content view (a RelativeLayout). */
	public View getPopoverView() {
		return popoverView;
	}

	/** The origin rect of the last show call, in window coordinates. */
	public Rect getCurrentRect() {
		return currentRect;
	}

	/** The view's rect in window coordinates. */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}

	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated) {
		showPopoverFromRectInViewGroup(group, originRect, arrowDirections, animated, true);
	}

	/**
	 * originRect is in window coordinates. arrowDirections and the last flag are accepted and not
	 * used: no arrow is drawn and the placement depends only on the room around the rect.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated, boolean flag) {
		this.currentRect = originRect;

		int[] groupLocation = new int[2];
		group.getLocationInWindow(groupLocation);
		Rect rect = new Rect(originRect);
		rect.offset(-groupLocation[0], -groupLocation[1]);

		int width = contentSize.x;
		int height = contentSize.y;
		int groupWidth = group.getWidth();
		int groupHeight = group.getHeight();
		// Before the parent's first layout its size is 0 and nothing is clamped.
		if (groupWidth > 0) {
			width = Math.min(width, groupWidth);
		}
		if (groupHeight > 0) {
			height = Math.min(height, groupHeight);
		}

		int left = rect.centerX() - width / 2;
		int top;
		if (groupHeight <= 0 || rect.bottom + height <= groupHeight) {
			top = rect.bottom;
		} else {
			top = rect.top - height;
		}
		if (groupWidth > 0) {
			left = Math.min(left, groupWidth - width);
		}
		if (groupHeight > 0) {
			top = Math.min(top, groupHeight - height);
		}
		left = Math.max(left, 0);
		top = Math.max(top, 0);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		removeView(popoverView);
		addView(popoverView, params);

		if (delegate != null) {
			delegate.popoverViewWillShow(this);
		}
		group.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (delegate != null) {
			delegate.popoverViewDidShow(this);
		}
	}

	/**
	 * Calls popoverViewWillDismiss, removes the popover from its parent, then calls
	 * popoverViewDidDismiss: 300 ms later when animated, otherwise at once. Does nothing when the
	 * popover is not shown.
	 */
	public void dissmissPopover(boolean animated) {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent == null) {
			return;
		}
		if (delegate != null) {
			delegate.popoverViewWillDismiss(this);
		}
		parent.removeView(this);
		if (animated) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (delegate != null) {
						delegate.popoverViewDidDismiss(PopoverView.this);
					}
				}
			}, ANIMATION_DURATION);
		} else if (delegate != null) {
			delegate.popoverViewDidDismiss(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached only for touches outside the content, which stay in the overlay.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dissmissPopover(true);
		}
		return true;
	}
}
