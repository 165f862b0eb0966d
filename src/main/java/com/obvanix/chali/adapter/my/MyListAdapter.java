package com.obvanix.chali.adapter.my;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// SKELETON: compiles only; its issue gives it its behaviour.
public class MyListAdapter extends BaseAdapter {
    public MyListAdapter(java.util.List<java.util.Map<String, Object>> list, android.content.Context context) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
