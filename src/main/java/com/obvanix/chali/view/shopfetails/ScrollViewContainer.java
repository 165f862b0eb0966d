package com.obvanix.chali.view.shopfetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The goods page's container: the goods above, their description and parameters below.
 */
public class ScrollViewContainer extends LinearLayout {

    public ScrollViewContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ScrollViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
