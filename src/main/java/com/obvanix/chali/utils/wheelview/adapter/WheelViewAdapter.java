/*
 * The contract a wheel view uses to read its items: an item count, a view for each index or for an
 * empty slot, given a view it may reuse, and observers for data changes.
 */
package com.obvanix.chali.utils.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View cachedView, ViewGroup parent);

    View getEmptyItem(View cachedView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
