/*
 * Draws the adapter's items in a vertical strip centred on the current item, each shifted by
 * scrollingOffset, and turns touches into changes of that offset. doScroll moves the offset and
 * the current item together: a drag calls it on each move event, and the animation runnable calls
 * it on each frame of a fling and of the snap that follows, until finishScrolling zeroes the
 * offset. Change listeners fire from changeCurrent, scroll listeners bracket each drag or
 * animation, and click listeners get taps that never became drags.
 */
package com.obvanix.chali.utils.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.obvanix.chali.utils.wheelview.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel that shows a few of its adapter's items around the current one. A drag moves
 * it, a fling spins it, and either settles on an item; the listeners hear of each change of the
 * current item, of the scroll starting and ending, and of a tap on an item.
 */
public class WheelView extends View {

    /**
     * Length in ms of the snap that brings the items to rest and of animated setCurrentItem moves.
     */
    private static final int SETTLE_MS = 250;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    /**
     * Items shown at rest; with the first item's height this fixes the measured height, and one
     * further item is drawn just outside each edge.
     */
    private static final int VISIBLE_ITEMS = 5;
    private int itemHeight;
    /** How far, in px, the items are moved from their rest places; positive means down. */
    private int scrollingOffset;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

    private final SparseArray<View> itemViews = new SparseArray<View>();
    private final LinearLayout itemsParent;
    private final Paint linePaint = new Paint();

    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFling;
    private float downY;
    private float lastY;
    /**
     * dragging is set once a move passes the slop, scrolling while listeners have been told a
     * scroll started, settling while the running animation is the final snap rather than a fling.
     */
    private boolean dragging;
    private boolean scrolling;
    private boolean settling;
    /**
     * Last Scroller position fed to doScroll; every scroll starts the Scroller at 0, so this is
     * reset to 0 before it.
     */
    private int lastScrollerY;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemViews.clear();
            // When the data shrinks below the current index, the wheel jumps to the last item, or
            // to 0 if empty, without telling the change listeners.
            if (viewAdapter != null && currentItem >= viewAdapter.getItemsCount()) {
                currentItem = Math.max(0, viewAdapter.getItemsCount() - 1);
                scrollingOffset = 0;
            }
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // Repeats about every 16 ms; when a fling ends the snap follows, and when the snap
            // ends the scroll is reported finished.
            if (!scroller.isFinished()) {
                handler.postDelayed(this, 16);
            } else if (!settling) {
                settle();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFling = configuration.getScaledMinimumFlingVelocity();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
    }

    /**
     * Swapping adapters moves the observer over, ends any scroll and puts the wheel back at item 0
     * with no change event; the item height is measured again from the new data.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        stopScrolling();
        currentItem = 0;
        scrollingOffset = 0;
        itemViews.clear();
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Makes that item current, at once or by scrolling to it. */
    public void setCurrentItem(int index, boolean animated) {
        if (count() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count() - 1));
        if (animated && itemHeight() > 0) {
            stopScrolling();
            startScrolling();
            // Scrolls by the pixels between the target and the current position: from item 2 to
            // item 5 with 40 px items and offset 0 that is -120 px, moving the items up.
            settleBy((currentItem - index) * itemHeight() - scrollingOffset);
            return;
        }
        // Without animation the offset is dropped and the change listeners fire once, from old to
        // new, if the index differs.
        stopScrolling();
        scrollingOffset = 0;
        changeCurrent(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }


    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }


    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }


    private int count() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void changeCurrent(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    private View itemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            view = viewAdapter.getItem(index, null, itemsParent);
            itemViews.put(index, view);
        }
        return view;
    }

    /** The height of one item: that of the first item's view, measured freely. */
    private int itemHeight() {
        // Measured without bounds from item 0 only, so every item is drawn at that height.
        if (itemHeight == 0 && count() > 0) {
            View view = itemView(0);
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = view.getMeasuredHeight();
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five item heights plus padding, so 40 px items give 200 px; only 5 px while nothing is
        // measured, and the parent's spec can cut it.
        int height = Math.max(itemHeight(), 1) * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = itemHeight();
        if (h == 0) {
            return;
        }
        int width = getWidth();
        // top is where the current item starts so that it sits in the vertical middle; item i is
        // drawn (i - current) heights away from it, plus the offset.
        int top = getHeight() / 2 - h / 2;
        // half is 3, so up to seven items are drawn, one more on each side than show at rest, to
        // fill the gap while scrolling.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count()) {
                continue;
            }
            View view = itemView(i);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, h);
            canvas.save();
            canvas.translate(0, top + (i - currentItem) * h + scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, top, width, top, linePaint);
        canvas.drawLine(0, top + h, width, top + h, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when nothing can scroll lets the touch go to other views.
        if (!isEnabled() || count() == 0 || itemHeight() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture; the press also ends any
                // running animation and drops the offset to 0.
                getParent().requestDisallowInterceptTouchEvent(true);
                stopScrolling();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a move past the touch slop counts as a drag; until then the gesture may
                // still be a tap.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    startScrolling();
                }
                if (dragging) {
                    doScroll((int) (event.getY() - lastY));
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Velocity in px per second; above the system fling minimum the Scroller
                    // flings with near-unbounded limits, otherwise the wheel snaps straight away.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFling) {
                        // settling false makes the animation call settle once the fling stops.
                        settling = false;
                        lastScrollerY = 0;
                        scroller.fling(0, 0, 0, (int) velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                        handler.post(animation);
                    } else {
                        settle();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Tap position to item: with a 200 px view, 40 px items, offset 0 and a tap at
                    // y 180, (180 - 100) / 40 = 2, the item two below the current one.
                    int tapped = currentItem + Math.round((event.getY() - getHeight() / 2f - scrollingOffset) / itemHeight());
                    if (tapped >= 0 && tapped < count()) {
                        for (OnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(this, tapped);
                        }
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /** Moves the items by delta px, the current item following the one nearest the middle. */
    private void doScroll(int delta) {
        int h = itemHeight();
        scrollingOffset += delta;
        // Integer division truncates toward zero, so the offset stays within one item height
        // either way: with 40 px items, current 5 and offset 45, steps is 1, item 4 becomes
        // current and 5 px remain.
        int steps = scrollingOffset / h;
        int index = currentItem - steps;
        // At either end the index is clamped and the steps are cut to match.
        if (index < 0) {
            steps = currentItem;
            index = 0;
        } else if (index >= count()) {
            steps = currentItem - count() + 1;
            index = count() - 1;
        }
        scrollingOffset -= steps * h;
        // The first item cannot be pulled down, nor the last pushed up, past its rest place.
        if ((index == 0 && scrollingOffset > 0) || (index == count() - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
        }
        changeCurrent(index);
        invalidate();
    }

    /** Scrolls to the nearest item's rest place. */
    private void settle() {
        int h = itemHeight();
        // Rounds to the nearest slot: with 40 px items an offset of 25 scrolls 15 px on to the
        // neighbouring item, while an offset of 15 scrolls 15 px back.
        int distance = -scrollingOffset;
        if (scrollingOffset > h / 2) {
            distance = h - scrollingOffset;
        } else if (scrollingOffset < -h / 2) {
            distance = -h - scrollingOffset;
        }
        settleBy(distance);
    }

    private void settleBy(int distance) {
        // Marks the animation as the last step, so its end reports finishing instead of snapping
        // again.
        settling = true;
        if (distance == 0) {
            finishScrolling();
            return;
        }
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, distance, SETTLE_MS);
        handler.post(animation);
    }

    /**
     * Listeners hear of a start only once until finishScrolling clears the flag.
     */
    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        scrollingOffset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void stopScrolling() {
        // Drops any pending frame and halts the Scroller; a drag or animation under way ends with
        // its finished report and the offset at 0.
        handler.removeCallbacks(animation);
        scroller.forceFinished(true);
        if (scrolling) {
            finishScrolling();
        }
    }
}
