/*
 * Stand-in for RollViewPager (com.jude.rollviewpager), written from the app's calls: a banner that
 * shows its adapter's pages in a ViewPager, turns to the next one by itself every few seconds
 * (back to the first after the last) and reports a tap with the page's position.
 */
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RollPagerView extends RelativeLayout {

    /** How long each page shows before the next, in ms. */
    static final int TURN_EVERY = 3000;

    private final ViewPager pager;
    private final GestureDetector taps;
    private OnItemClickListener listener;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount());
            }
            postDelayed(this, TURN_EVERY);
        }
    };

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        removeCallbacks(turn);
        postDelayed(turn, TURN_EVERY);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        taps.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** A tap on the banner: the listener hears which page was showing. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            listener.onItemClick(pager.getCurrentItem());
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(turn);
        postDelayed(turn, TURN_EVERY);
    }
}
