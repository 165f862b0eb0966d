/* Stand-in for FlowLayout (com.zhy.view.flowlayout). SKELETON: compiles only. */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

public abstract class TagAdapter<T> {
    public TagAdapter(List<T> datas) {
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
