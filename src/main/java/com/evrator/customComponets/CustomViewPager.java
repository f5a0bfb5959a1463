/*
 * A ViewPager whose page-change animation length can be set and whose swiping can be switched off.
 * The constructor swaps the pager's private scroller for a SpeedScroller through reflection, so
 * every scroll takes the duration last set; goToPage derives that duration from how many pages the
 * jump spans. With paging disabled, touches are neither handled nor intercepted, so the page
 * changes only through calls such as goToPage.
 */
package com.evrator.customComponets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
    private SpeedScroller scroller;
    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // troca o scroller interno do ViewPager para controlar a duração da rolagem
        try {
            // Any failure of this lookup is ignored, leaving scroller null and the pager's own
            // scroller in place.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new SpeedScroller(getContext());
            mScroller.set(this, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }


    public void setDuration(int duration) {
        scroller.setFixedDuration(duration);
    }


    public void goToPage(int pagNum) {
        int from = getCurrentItem();

        int dist = from - pagNum;
        if (dist < 0) {
            dist *= -1;
        }

        float influenceDist = 500.0F;
        float minTime = 1700.0F;

        // Duration is 1700 ms plus 500 ms per page of distance: moving from page 1 to page 4 gives
        // dist 3 and 1700 + 1500 = 3200 ms.
        setDuration((int) (minTime + influenceDist * dist));

        setCurrentItem(pagNum);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isPagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isPagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }

    /**
     * Scroller whose scrolls all take the fixed duration, whatever duration the pager asks for.
     */
    public static class SpeedScroller extends android.widget.Scroller {
        private int fixedDuration = 250;

        public SpeedScroller(Context context) {
            super(context);
        }

        public void setFixedDuration(int duration) {
            fixedDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, fixedDuration);
        }
    }


}
