/*
 * A horizontal scroll view that keeps all its children in one inner horizontal LinearLayout,
 * created in init, and routes adding, counting and clearing to it. When a CirclePageIndicator has
 * been set, each redraw works out from the scroll position which screen-wide page is showing and
 * moves the indicator to it.
 */
package com.evrator.customComponets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

public class MyHorizontalScroll extends HorizontalScrollView {

    public boolean buildComplete;

    protected LinearLayout ll;
    private CirclePageIndicator cp;

    public MyHorizontalScroll(Context context) {
        super(context);
        init(context);
    }


    public MyHorizontalScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context c) {

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        ll = new LinearLayout(c);
        ll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // super.addView puts the row in as the single direct child a HorizontalScrollView allows,
        // while this class's own addView overrides send later views into the row.
        super.addView(ll);
    }

    public MyHorizontalScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void clear() {
        ll.removeAllViews();
    }

    @Override
    public void addView(View v) {
        ll.addView(v);

    }

    @Override
    public void addView(View v, ViewGroup.LayoutParams params) {
        // Used by the inflater for children declared in XML.
        ll.addView(v, params);
    }

    public View getView(int i) {
        return ll.getChildAt(i);
    }

    public int count() {
        return ll.getChildCount();
    }

    public void setViewPager(CirclePageIndicator cp) {
        this.cp = cp;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (cp != null)
            setPag();
    }

    // atualiza o indicador com a página visível pela posição da rolagem
    private void setPag() {
        Rect r = new Rect();
        getDrawingRect(r);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The page is the visible right edge, less a twentieth of the screen width, divided by the
        // screen width: on a 1080-pixel screen a right edge of 2160 gives 2106 / 1080 = page 1,
        // and negative results are clamped to 0.
        int desvio = (r.right - (metrics.widthPixels / 20));
        int pag = desvio / metrics.widthPixels;
        cp.setCurrentItem(pag < 0 ? 0 : pag);

    }
}
