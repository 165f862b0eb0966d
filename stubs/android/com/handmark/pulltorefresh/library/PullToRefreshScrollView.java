/*
 * Stand-in for the PullToRefresh library's scroll kind: see PullToRefreshBase. It also reports
 * its scroll to an OnScrollChangedListener, with a negative top while it is pulled down past the
 * top.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public interface OnScrollChangedListener {
        void onScrollChanged(PullToRefreshScrollView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener onScrollChangedListener;
    private int lastTop;

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                report(t);
            }
        };
    }

    @Override
    protected void onPullChanged(int pull) {
        report(pull > 0 ? -pull : getRefreshableView().getScrollY());
        if (pull == 0) {
            // Let go, the view slides back: its last report finds it at rest.
            report(getRefreshableView().getScrollY());
        }
    }

    private void report(int top) {
        int old = lastTop;
        lastTop = top;
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, 0, top, 0, old);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView view = getRefreshableView();
        return view.getChildCount() == 0
                || view.getScrollY() >= view.getChildAt(0).getHeight() - view.getHeight();
    }
}
