/*
 * Supplies a WheelView with TextViews built in code, one per string of a list, and keeps observers
 * in a DataSetObservable so that a wheel can hear of data changes.
 */
package com.obvanix.chali.utils.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of words on a WheelView, one centred line each.
 */
public class WheelTextAdapter implements WheelViewAdapter {

    private final Context context;
    private final List<String> items;
    private final DataSetObservable observable = new DataSetObservable();

    public WheelTextAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public String getItemText(int index) {
        // Reads the list directly, so an index outside 0 to size - 1 throws.
        return items.get(index);
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Reuses a given TextView and only changes its text; anything else gets a freshly built
        // view.
        TextView view = cachedView instanceof TextView ? (TextView) cachedView : (TextView) getEmptyItem(null, parent);
        view.setText(items.get(index));
        return view;
    }

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        // A view passed in is returned as it is, without restyling.
        if (cachedView != null) {
            return cachedView;
        }
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.DKGRAY);
        view.setSingleLine();
        // 10 dp of vertical padding in pixels, 30 px at density 3; with the 16 sp text this fixes
        // the item height that WheelView measures.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
