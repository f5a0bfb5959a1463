/*
 * A horizontal strip of image views, sized as percentages of the screen width, that slides
 * sideways by animating its own translationX. It sits in a FrameLayout and grows that layout's
 * width, which init starts at zero, through addW as images, paddings and x offsets are added.
 * Moves are given in percent of screen width or in whole screens, and an optional listener is
 * called once when the next slide ends. maxHeight records the tallest image so callers can size
 * the container.
 */
package com.evrator.customComponets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MovingBackGround extends LinearLayout {


    private int nextTarget;
    private int wScreen;
    private int maxHeight = 0;
    private ScrollEndListener scrollEndListener;

    public MovingBackGround(Context context) {
        super(context);
        init(context);
    }


    public MovingBackGround(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public void addImage(int resource) {
        // Without a width percentage the image spans the full screen width.
        super.addView(createImage(resource, 100, false));
    }

    // força um novo layout e redesenho
    public void invalidateLinearLayout() {
        requestLayout();
        invalidate();
    }

    public void addImage(int resource, float wInPercentPag) {
        super.addView(createImage(resource, wInPercentPag, false));
    }


    public void addSpace(int resource, float wInPercentPag) {
        super.addView(createImage(resource, wInPercentPag, true));
    }


    /**
     * The percentage is of the screen width, so 10 on a 1080-pixel screen gives 108 pixels; this
     * sets right padding to zero, so call it before setRightPadding.
     */
    public void setLeftPadding(float percent) {
        int w = (int) (percent / 100 * wScreen);
        addW(w);
        setPadding(w, 0, 0, 0);
    }

    public void setRightPadding(float percent) {
        int w = (int) (percent / 100 * wScreen);
        setPadding(getPaddingLeft(), 0, w, 0);
        addW(w);
    }

    @Override
    public void addView(View v) {
        // Reads the view's own layout params width, so v must carry params before being added; the
        // image helpers bypass this with super.addView because createImage already counted their
        // width.
        addW(v.getLayoutParams().width);
        super.addView(v);
    }

    public View getView(int i) {
        return getChildAt(i);
    }

    public void removeImage(int i) {
        View v = getChildAt(i);

        // Only ViewGroup children are emptied, and their width is first pinned to the current
        // measured width so the slot keeps its size once its children are gone.
        if (v instanceof ViewGroup) {

            if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = v.getWidth();
                v.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = v.getWidth();
                v.setLayoutParams(lp);
            }

            ((ViewGroup) v).removeAllViews();

        }
    }

    protected void init(Context c) {
        setLayoutParams(new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);

        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        wScreen = metrics.widthPixels;

    }

    public void customSmoothScrollBy(int diff, int time) {

        // Starting from the current translation makes moves add up: two moves of 540 take the
        // strip from 0 to -540 to -1080.
        float x = getTranslationX();


        // A positive diff moves the strip left, starting from the current translation.
        ObjectAnimator mover = ObjectAnimator.ofFloat(this, "translationX", x, x - diff);
        mover.setDuration(time);
        mover.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The listener fires once and is then cleared, so each registration covers one
                // finished slide.
                if (scrollEndListener != null) {
                    scrollEndListener.onScrollEnd();
                    scrollEndListener = null;
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mover.start();
    }

    public void setScrollEndListener(ScrollEndListener scrollEndListener) {
        this.scrollEndListener = scrollEndListener;
    }

    public void move(int milli) {
        customSmoothScrollBy(wScreen, milli);
    }

    public void move(float percentW, ScrollEndListener listener, int milli) {
        this.scrollEndListener = listener;
        move(percentW, milli);
    }

    public void move(float percentW, int milli) {
        // Percent of screen width: 50 on a 1080-pixel screen slides the strip 540 pixels left.
        nextTarget = (int) (wScreen * (percentW / 100));
        customSmoothScrollBy(nextTarget, milli);
    }

    //Usas para saber qual a altura adequada para esse background
    public int getMaxHeight() {
        return maxHeight;
    }

    private View createImage(int resource, float wInPercentPag, boolean invisible) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resource, opt);

        // Height follows the drawable's aspect ratio, read with inJustDecodeBounds so no bitmap is
        // loaded: a 200x100 image at 50 percent of a 1080-pixel screen becomes 540 by 270.
        int w = (int) (wScreen * (wInPercentPag / 100));
        int h = (int) (w * ((float) opt.outHeight / (float) opt.outWidth));

        // Spaces pass -1 so the view keeps its size but gets no background.
        return createImage(0, 0, w, h, invisible ? -1 : resource);
    }

    public ImageView createImage(int x, int y, int w, int h, int resource) {
        if (maxHeight < h) {
            maxHeight = h;
        }

        ImageView img = new ImageView(getContext());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);

        img.setLayoutParams(lp);
        if (resource != -1) {
            img.setBackgroundResource(resource);
        }

        addW(w);
        return img;
    }


    public void setYBackGround(int y) {

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.topMargin = y;
        setLayoutParams(lp);
    }

    public void setXBackGround(int x) {

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = x;
        setLayoutParams(lp);

        // The absolute offset is added, so a margin of -100 or 100 widens the strip by 100 either
        // way.
        addW(x <= 0 ? -x : x);

    }

    public void addW(int w) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width += w;
        setLayoutParams(lp);
    }

    public void addImage(int w, int h, int resource) {
        super.addView(createImage(0, 0, w, h, resource));
    }

    public void addImage(int x, int y, int w, int h, int resource) {
        // A zero-length animation shifts the strip right by x before the image is appended.
        customSmoothScrollBy(-x, 0);
        super.addView(createImage(0, 0, w, h, resource));

    }

    public interface ScrollEndListener {

        void onScrollEnd();
    }


}
