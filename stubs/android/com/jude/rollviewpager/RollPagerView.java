/* Stand-in for RollViewPager (com.jude.rollviewpager). SKELETON: compiles only. */
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RollPagerView extends RelativeLayout {
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    }
}
