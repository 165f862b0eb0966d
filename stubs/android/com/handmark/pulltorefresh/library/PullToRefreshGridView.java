/*
 * Stand-in for the PullToRefresh library's grid kind: see PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context);
        // Two columns are fixed and the layout's attributes are ignored, unlike the library, whose
        // grid reads them from attrs.
        gridView.setNumColumns(2);
        return gridView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return PullToRefreshListView.Lists.atStart(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return PullToRefreshListView.Lists.atEnd(getRefreshableView());
    }
}
