/* Stand-in for RollViewPager (com.jude.rollviewpager): the tap listener of RollPagerView. */
package com.jude.rollviewpager;

public interface OnItemClickListener {
    void onItemClick(int position);
}
