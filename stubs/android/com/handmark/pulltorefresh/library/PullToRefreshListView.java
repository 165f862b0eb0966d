/*
 * Stand-in for the PullToRefresh library's list kind: see PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        // The pull-down indicator sits in the list as its first row, as in the library, so the
        // rows of the adapter start at position 1.
        listView.addHeaderView(new android.widget.FrameLayout(context), null, false);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return Lists.atStart(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return Lists.atEnd(getRefreshableView());
    }

    /** Where an adapter view stands against its first and last rows. */
    static final class Lists {
        static boolean atStart(AbsListView view) {
            return view.getChildCount() == 0
                    || (view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
        }

        static boolean atEnd(AbsListView view) {
            int count = view.getCount();
            if (count == 0 || view.getChildCount() == 0) {
                return true;
            }
            return view.getLastVisiblePosition() >= count - 1
                    && view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight() - view.getPaddingBottom();
        }
    }
}
