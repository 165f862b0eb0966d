/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), written from the
 * app's calls: a layout that holds one scrollable view and turns a pull past its top or bottom
 * into the pull-down or pull-up refresh that the mode allows.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** How far, in px, a pull must go before it starts a refresh. */
    static final int PULL_DISTANCE = 60;

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    /** Positive while pulled down past the top, negative while pulled up past the bottom. */
    private int pull;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Shows the refresh and runs it as a pull from the start would, or from the end when the mode has no start. */
    public final void setRefreshing(boolean doScroll) {
        startRefresh(mode.allowsStart() || !mode.allowsEnd());
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        refreshing = false;
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        if (listener == null) {
            return;
        }
        if (fromStart) {
            listener.onPullDownToRefresh(this);
        } else {
            listener.onPullUpToRefresh(this);
        }
    }

    /** Children that a layout puts inside go into the scrollable view, as with a ScrollView. */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        if (child == refreshableView) {
            super.addView(child, index, params);
        } else {
            ((android.view.ViewGroup) refreshableView).addView(child, index, params);
        }
    }

    /** Called while the pull changes; the scroll kind reports it. */
    protected void onPullChanged(int pull) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && !refreshing) {
            float dy = event.getY() - downY;
            return (dy > 0 && mode.allowsStart() && isReadyForPullStart())
                    || (dy < 0 && mode.allowsEnd() && isReadyForPullEnd());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int dy = (int) (event.getY() - downY);
                pull = (dy > 0 && mode.allowsStart()) || (dy < 0 && mode.allowsEnd()) ? dy : 0;
                onPullChanged(pull);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int done = pull;
                pull = 0;
                onPullChanged(0);
                if (!refreshing && event.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(done) >= PULL_DISTANCE) {
                    startRefresh(done > 0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
