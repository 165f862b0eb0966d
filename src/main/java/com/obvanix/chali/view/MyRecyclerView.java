/*
 * Adds no behaviour of its own: both constructors pass straight to RecyclerView, so it measures,
 * lays out and scrolls exactly as RecyclerView does.
 */
package com.obvanix.chali.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The home tab's horizontal flash-sale strip.
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
