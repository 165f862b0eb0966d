/*
 * Turns each category map into a cell with an icon and a name, loading the icon by path, and
 * appends one fixed cell after them.
 */
package com.obvanix.chali.adapter.Home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * The home tab's category grid: one cell per category (name, icon), then one more cell, at
 * position list.size(), for all the categories.
 */
public class HomeGridAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private Context context;

    public HomeGridAdapter(List<Map<String, String>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // One extra for the trailing cell; for example, 7 categories give 8 cells, with the last
        // at position 7.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The trailing cell has no map, so callers get null for position list.size().
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call; convertView is not reused.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_home_grid, parent, false);
        ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        // position == list.size() picks the fixed cell, which uses a local drawable and label
        // instead of a loaded icon.
        if (position == list.size()) {
            tv_name.setText("全部分类");
            iv_icon.setImageResource(R.drawable.cha);
        } else {
            tv_name.setText(list.get(position).get("name"));
            Picasso.with(context).load("http://www.shop.example/files" + list.get(position).get("icon"))
                    .error(R.drawable.loadingerr).into(iv_icon);
        }
        return convertView;
    }
}
