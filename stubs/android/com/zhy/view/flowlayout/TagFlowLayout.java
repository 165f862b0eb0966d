/* Stand-in for FlowLayout (com.zhy.view.flowlayout). SKELETON: compiles only. */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Set;

public class TagFlowLayout extends FlowLayout {
    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
    }

    public void setOnSelectListener(OnSelectListener listener) {
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
    }
}
