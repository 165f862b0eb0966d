/*
 * Turns the my tab's menu maps into rows of icon and label, reusing rows through a ViewHolder
 * stored in the view tag.
 */
package com.obvanix.chali.adapter.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanix.chali.R;

import java.util.List;
import java.util.Map;

/**
 * The my tab's menu rows: "tu" is the icon's drawable id, "zi" the row's word.
 */
public class MyListAdapter extends BaseAdapter {

    private List<Map<String, Object>> list;
    private Context context;

    public MyListAdapter(List<Map<String, Object>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // New rows look up their two views once; recycled rows take them from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_list, parent, false);
            vh.iv_tu = (ImageView) convertView.findViewById(R.id.iv_tu);
            vh.tv_zi = (TextView) convertView.findViewById(R.id.tv_zi);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // "tu" must hold an Integer resource id and "zi" a String. Other types throw
        // ClassCastException here, and a missing "tu" throws on unboxing null.
        vh.iv_tu.setImageResource((Integer) list.get(position).get("tu"));
        vh.tv_zi.setText((String) list.get(position).get("zi"));
        return convertView;
    }

    /**
     * Caches one row's icon and label views.
     */
    class ViewHolder {
        ImageView iv_tu;
        TextView tv_zi;
    }
}
